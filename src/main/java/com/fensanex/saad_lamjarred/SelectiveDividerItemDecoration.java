/*
 * Adds list spacing and draws a drawable divider before items whose view holder opts in.
 * getItemOffsets reserves room at each such item's leading edge: the top when vertical, the left
 * when horizontal. That room is the divider's intrinsic size plus spacing, and onDraw paints the
 * divider into the start of it. Both methods therefore use the same test, a layout position above
 * 0 and isItemDividable true. The first content item also gets leading edge padding, and the last
 * item gets trailing edge padding.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider = null;
	private int orientation;
	private boolean dividesByDefault = false;
	private boolean hasHeader = false;
	private int spacing = 0;
	private int edgePadding = 0;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// The divider is the theme's listDivider drawable, read before the orientation is checked.
		TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = array.getDrawable(0);
		array.recycle();

		if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		} else {
			this.orientation = orientation;
		}

		// Always set here, so the first content item is taken to be at position 1 and position 0
		// is treated as a header.
		hasHeader = true;

		// Spacing and edge padding start out equal, both taken from the material_padding
		// dimension.
		spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgePadding = spacing;
	}

	/**
	 * Holders that implement DividableItem decide for themselves; any other holder gets
	 * dividesByDefault, which is declared false.
	 */
	private boolean isItemDividable(View view, RecyclerView parent) {
		RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);

		if (vh instanceof DividableItem) {
			return ((DividableItem)vh).isDividable();
		} else {
			return dividesByDefault;
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		int start = 0;
		int end = 0;

		// Only the first content item gets leading padding and only the last gets trailing
		// padding. An item that is both, such as position 1 of a two-item list, gets both.
		if (position == (hasHeader ? 1 : 0)) {
			start += edgePadding;
		}
		if (position == (parent.getAdapter().getItemCount() - 1)) {
			end += edgePadding;
		}

		// Example, vertical, with spacing and edge padding both P and divider height H, in a
		// five-item list: dividable position 1 gets top H + 2P, and dividable position 4 gets top
		// H + P and bottom P. Position 0 never gets a divider.
		if (position > 0 && isItemDividable(view, parent)) {
			start += spacing;

			if (orientation == RecyclerView.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
			} else {
				outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
			}
		} else {
			if (orientation == RecyclerView.VERTICAL) {
				outRect.set(0, start, 0, end);
			} else {
				outRect.set(start, 0, end, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Loops over attached children, not adapter positions. Like getItemOffsets, it draws before
		// every dividable child past position 0.
		if (orientation == RecyclerView.VERTICAL) {
			// The divider spans the parent's width inside its left and right padding.
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();

			final int intrinsicHeight = divider.getIntrinsicHeight();

			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);

				if (parent.getChildLayoutPosition(child) > 0 && isItemDividable(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					// Adding 0.5 before the cast rounds a positive translation to the nearest
					// pixel, so the divider follows a child while it is translated.
					final int transY = (int) (child.getTranslationY() + 0.5f);
					// Draws into the top of the space that getItemOffsets reserved in front of
					// the child: its decorated top, less its margin.
					final int top = parent.getLayoutManager().getDecoratedTop(child) - params.topMargin + transY;
					final int bottom = top + intrinsicHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();

			final int intrinsicWidth = divider.getIntrinsicWidth();

			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);

				if (parent.getChildLayoutPosition(child) > 0 && isItemDividable(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					final int transX = (int) (child.getTranslationX() + 0.5f);
					// Same placement as the vertical case turned sideways: the divider starts at
					// the child's decorated left minus its left margin.
					final int left = parent.getLayoutManager().getDecoratedLeft(child) - params.leftMargin + transX;
					final int right = left + intrinsicWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
	 * View holders implement this to choose, per item, whether a divider and its spacing precede
	 * them.
	 */
	public interface DividableItem {
		boolean isDividable();
	}

}
