/*
 * A LinearLayout that fades itself out on hide() and then becomes GONE. The fade is loaded once in
 * the constructor from the fade animation resource. Its duration comes from the fadeDuration
 * attribute, or 300 ms when that is absent. The animation's listener sets GONE and clears the
 * hidden flag when the fade ends. Visibility is saved and restored with the view state, so a
 * hidden panel stays hidden after a state restore.
 */
package com.fensanex.saad_lamjarred;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = styles.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        styles.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        animation.setDuration(duration);
        // animationListener is declared further down, but a field initializer runs before the
        // constructor body, so it is already assigned here.
        animation.setAnimationListener(animationListener);
    }

    /**
     * Fades the panel out; it becomes GONE when the fade ends.
     */
    public void hide() {
        // The flag stops a second call from restarting the fade while one is running; the end
        // listener clears it again.
        if (!hidden) {
            hidden = true;
            startAnimation(animation);
        }
    }

    /**
     * At the end of the animation the panel becomes GONE, so it no longer takes up layout space,
     * and can fade again once it is shown.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
            hidden = false;
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    /**
     * Carries the panel's visibility alongside the superclass state, and CREATOR is what Parcel
     * uses to rebuild it.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the write order in writeToParcel: superclass state first, then
            // visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.visibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setVisibility(ss.visibility);
    }

}
