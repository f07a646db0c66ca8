/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * the XML attributes once into final fields: a set of fit flags, an optional ancestor id, and
 * width and height ratios. onMeasure starts from the space the measure specs offer, minus padding.
 * If an ancestor id and a ratio other than 1.0 are set, it caps that space at a fraction of the
 * ancestor's size. Depending on the flags, it then scales the drawable into that space and passes
 * the resulting specs to ImageView's own measuring. Without a drawable or a usable intrinsic size,
 * it measures as a plain ImageView.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean   fitWidth;
    private final boolean   fitHeight;
    /**
     * Id of the ancestor whose size caps this view, or View.NO_ID when there is none.
     */
    private final int       parentId;
    /**
     * Fraction of the ancestor's width, and of its height on the next field, used as the cap. When
     * both stay at 1.0 the ancestor is not looked up at all, even if an id is set.
     */
    private final double    widthRatio;
    private final double    heightRatio;

    public AspectRatioImageView( final Context context, final AttributeSet attrs )
    {
        // Passes defStyle 0, so only the attributes and the theme supply values.
        this( context, attrs, 0 );
    }

    public AspectRatioImageView( final Context context, final AttributeSet attrs, final int defStyle )
    {
        super( context, attrs, defStyle );

        final TypedArray    attrsArray        = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
        // The default 0 sets neither flag, so onMeasure falls through to ImageView's own
        // measuring.
        final int           typeMask          = attrsArray.getInt( R.styleable.AspectRatioImageView_aspectFit, 0x0 );

        // The fit type is a set of flags: 1 fits the width, 2 fits the height.
        fitWidth    = ( typeMask & 1 ) == 1;
        fitHeight   = ( typeMask & 2 ) == 2;

        // View.NO_ID means no ancestor cap, and onMeasure then skips the ancestor search.
        parentId      = attrsArray.getResourceId( R.styleable.AspectRatioImageView_aspectParent, View.NO_ID );
        widthRatio    = attrsArray.getFloat(      R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f );
        heightRatio   = attrsArray.getFloat(      R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f );

        // Every value has to be read before recycling, because the TypedArray goes back to a
        // shared pool.
        attrsArray.recycle();
    }

    /**
     * Overriden from ImageView. Will resize to the drawable's dimensions, with a constraint on at
     * least one dimension keeping its aspect ratio. The size is limited by the available space and
     * any padding.
     * @param int widthMeasureSpec
     * @param int heightMeasureSpec
     */

    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
    {
        final int widthMode         = MeasureSpec.getMode(        widthMeasureSpec );
        final int heightMode        = MeasureSpec.getMode(        heightMeasureSpec );

        final int widthSpecSize     = MeasureSpec.getSize(        widthMeasureSpec );
        final int heightSpecSize    = MeasureSpec.getSize(        heightMeasureSpec );

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding   = getPaddingTop() + getPaddingBottom();

        // These are content sizes: for example, a 300 px spec with 16 px padding on each side
        // gives 268. Padding larger than the spec makes the value negative.
        double  width       = MeasureSpec.getSize( widthMeasureSpec ) - horizontalPadding;
        double  height      = MeasureSpec.getSize( heightMeasureSpec ) - verticalPadding;
        View    parentView;

        if ( this.parentId != View.NO_ID )
        {
            if ( this.widthRatio != 1.0 || this.heightRatio != 1.0 )
            {
                // Walks up from the direct parent and stops at the first view with the matching
                // id. If no ancestor matches, width and height keep their spec-based values.
                parentView = (View) this.getParent();

                while ( parentView != null )
                {
                	if ( parentView.getId() == parentId )
                	{
                		final ViewGroup.LayoutParams    layoutParams = parentView.getLayoutParams();

                		if ( layoutParams != null )
                		{	
                			// A positive explicit layout size wins. match_parent and wrap_content
                			// are negative constants, so for them the ancestor's last measured
                			// size is used.
                			final double    parentWidth  = layoutParams.width  > 0 ? layoutParams.width  : parentView.getMeasuredWidth();
                			final double    parentHeight = layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight();

                			double    parentMax;
                			double    parentUsed;

                			// Example: an ancestor 400 px wide, a ratio of 0.5 and 32 px of
                			// padding give a cap of 168, so a content width of 268 drops to 168.
                			// The cap only ever lowers the size, and a non-positive cap is
                			// ignored.
                			parentMax   = parentWidth * this.widthRatio;
                			parentUsed  = parentMax - horizontalPadding;

                			if ( parentUsed > 0.0 && width > parentUsed )
                			{   
                				width = parentUsed;
                			}

                			parentMax   = parentHeight * this.heightRatio;
                			parentUsed  = parentMax - verticalPadding;

                			if ( parentUsed > 0.0 && height > parentUsed )
                			{   
                				height = parentUsed;
                			}
                		}

                    	// The walk ends at the matching ancestor even when it has no layout params
                    	// and nothing was capped.
                    	break;    
                	}

                	parentView = (View) parentView.getParent();
                }
            }
        }

        final Drawable  drawable = getDrawable();
        double          intrinsicWidth;

        if ( drawable != null )
        {
            double                      intrinsicHeight;
            double                      aspectRatio;

            // Unless a dimension is fitted below, its original measure spec is passed on unchanged.
            int                         lastWidthMode   = widthMode;
            int                         lastHeightMode  = heightMode;

            int                         lastWidth       = widthSpecSize;
            int                         lastHeight      = heightSpecSize;
            boolean                     fitComputed     = false;

            // With both flags set, the smaller scale keeps the drawable inside both limits.
            // Example: 200x300 of space and a 100x50 drawable give min(2, 6) = 2, so the content
            // is 200x100, and padding is added afterwards.
            if ( this.fitWidth && this.fitHeight )
            {
                intrinsicWidth  = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report a non-positive value, and then the
                // view is measured unchanged.
                if ( intrinsicWidth > 0.0 && intrinsicHeight > 0.0 )
                {
                    aspectRatio = Math.min( Math.abs( width / intrinsicWidth ),
                                            Math.abs( height / intrinsicHeight ) );

                    lastWidth       = (int) ( intrinsicWidth * aspectRatio + 0.5 );
                    lastHeight      = (int) ( intrinsicHeight * aspectRatio + 0.5 );

                    lastWidthMode   = MeasureSpec.EXACTLY;
                    lastHeightMode  = MeasureSpec.EXACTLY;

                    lastWidth       += horizontalPadding;
                    lastHeight      += verticalPadding;

                    fitComputed     = true;
                }
            }
            else if ( this.fitWidth )
            {
                intrinsicWidth = drawable.getIntrinsicWidth();

                if ( intrinsicWidth > 0.0 )
                {
                    // The width keeps its own spec, and only the height becomes exact. Example: a
                    // 268 px width and a 100x50 drawable give a 134 px height plus the vertical
                    // padding.
                    lastWidthMode  = widthMode;
                    lastHeightMode = MeasureSpec.EXACTLY;

                    intrinsicHeight = drawable.getIntrinsicHeight();
                    lastHeight      = (int) ( width * intrinsicHeight / intrinsicWidth + 0.5 );
                    lastHeight      += getPaddingTop() + getPaddingBottom();

                    fitComputed = true;
                }
            }
            else if ( this.fitHeight )
            {
                intrinsicHeight = drawable.getIntrinsicHeight();

                if ( intrinsicHeight > 0.0 )
                {
                    // Mirrors the width case: the height keeps its spec, and the width becomes
                    // exact from height * intrinsicWidth / intrinsicHeight, rounded, plus the
                    // horizontal padding.
                    lastWidthMode   = MeasureSpec.EXACTLY;

                    intrinsicWidth  = drawable.getIntrinsicWidth();
                    lastWidth       = (int) ( height * intrinsicWidth / intrinsicHeight + 0.5 );
                    lastWidth       += getPaddingLeft() + getPaddingRight();

                    fitComputed = true;
                }
            }

            if ( fitComputed )
            {
                // The sizes here include padding, because ImageView measures the whole view.
                super.onMeasure( MeasureSpec.makeMeasureSpec( lastWidth, lastWidthMode ),
                                 MeasureSpec.makeMeasureSpec( lastHeight, lastHeightMode ) );
            }
            else
            {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        }
        else
        {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }

}
