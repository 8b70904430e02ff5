/*
 * A LinearLayout that paints a drawable over the areas covered by system window insets.
 * fitSystemWindows stores the insets, enables drawing only when a drawable was configured, and
 * schedules a redraw. draw then paints top, bottom, left and right bands after the children, so
 * the scrim covers them.
 */
package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The <code>ScrimInsetsLinearLayout</code> draws a scrim over the system window insets.
 */

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for every band so that draw creates no Rect per frame.
     */
    private Rect tempBounds = new Rect();
    @SuppressWarnings("FieldCanBeLocal")
    private OnInsetsCallback insetsCallback;

    //--------------------------------------
    // C O N S T R U C T O R S
    //--------------------------------------

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the same ScrimInsetsFrameLayout attribute set as the frame variant, so both
        // layouts take insetForeground.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    //--------------------------------------
    // L I F E C Y C L E   M E T H O D S
    //--------------------------------------

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: a 720 x 1280 view with insets top 48, bottom 96, left 0 and right 0 gets bands
        // (0,0,720,48) and (0,1184,720,1280). The side bands span 48 to 1184, between the top and
        // bottom bands so corners are not painted twice, and here they are zero wide.
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is stored, so later changes to the passed Rect do not move the bands.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets consumed. Because super is not called, the default
        // padding for them is not applied.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            // Lets the drawable ask this view to redraw when it changes; the callback is cleared
            // on detach so the drawable keeps no reference to a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    //-----------------------
    // P U B L I C
    //-----------------------

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
