/*
 * Picks a grid column count from the width of the attached RecyclerView. Attaching stores a weak
 * reference to the view and runs computeSpanCount. If the view has no width yet, a one-shot global
 * layout listener reruns that computation after layout. Span count changes made through
 * setSpanCount are mirrored into the spanCount field that later computations start from. Detaching
 * clears the reference, so computations then return their input unchanged.
 */
package com.fensanex.saad_lamjarred;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, when auto columns are on, raises the span count to the one whose
 * column width best matches the default grid width divided by the count it was created with.
 */
public class ColumnGridLayoutManager
        extends GridLayoutManager
{
    /**
     * Weak so the manager does not keep a detached view alive; it is empty until
     * onAttachedToWindow runs.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirror of the current span count, kept by setSpanCount as the starting point for the next
     * computation.
     */
    protected int spanCount;
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null)
        {
            return spanCount;
        }
        // Width is zero before the first layout, so the search is deferred to a listener and the
        // current count is kept for now.
        if(recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.isAutoColumnsEnabled(context))
        {
            int dividendWidth = recyclerView.getWidth();
            int divisor = spanCount;
            // The target is divided by the count the manager was created with, so a later call
            // keeps the same target and does not raise the count again.
            int desiredColumnWidth = ThemeUtils.getDefaultGridWidth(context) / defaultSpanCount;
            int bestSpanCount = spanCount;
            int minDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;
            // Tries counts from spanCount up to spanCount + 8, so the result never drops below the
            // input, keeping the closest one and stopping once the difference grows. Example:
            // width 1080, desired 300, start 2 gives 540 (240), 360 (60), 270 (30), then 216 (84,
            // larger than 30, so stop), and 4 wins.
            for (int i = 0; i < 9; i++)
            {
                int biggerDivisor = divisor + i;
                int columnWidth = dividendWidth / biggerDivisor;
                int difference = Math.abs(columnWidth - desiredColumnWidth);
                if (difference < minDifference)
                {
                    minDifference = difference;
                    bestSpanCount = biggerDivisor;
                }
                else if (difference > lastDifference)
                {
                    break;
                }
                lastDifference = difference;
            }
            spanCount = bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The view is known from here on, so the count can be fitted to its width.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // Without a view, later computations return their input unchanged until the next attach.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    final protected class LayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        final public void onGlobalLayout()
        {
            RecyclerView view = recyclerView;
            // Removing itself first makes the listener run only once; SDK levels below Jelly Bean
            // only offer the deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // Starts from the outer manager's current spanCount, now that the view has a width.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
