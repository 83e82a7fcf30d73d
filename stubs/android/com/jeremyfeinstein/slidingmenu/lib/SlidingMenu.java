/*
 * Stand-in for the SlidingMenu library, which no registry serves: the members that the app calls.
 * The menu lies behind the activity's content; toggle() slides the content aside to show it, with
 * a shadow along the content's edge and the menu fading in.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    /**
     * Only these three constants exist here; the library also has RIGHT, LEFT_RIGHT,
     * SLIDING_WINDOW, TOUCHMODE_MARGIN and TOUCHMODE_FULLSCREEN.
     */
    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final View shadow;
    private int behindOffset;
    private float fadeDegree;
    private float openness;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        shadow = new View(context);
        TypedArray background = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        above.setBackground(background.getDrawable(0));
        background.recycle();
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOpenness(0);
    }

    /** Only LEFT is known: the menu lies on the left. */
    public void setMode(int mode) {
    }

    /** Only TOUCHMODE_NONE is known: the menu opens and closes through toggle() alone. */
    public void setTouchModeAbove(int touchModeAbove) {
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        shadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /** The width of content that stays in sight while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
    }

    /** How far the menu is faded when closed: 0 no fade, 1 wholly. */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
        setOpenness(openness);
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored: the content's children are always moved, as with SLIDING_CONTENT,
        // while the library's SLIDING_WINDOW moves the whole window, title bar included.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public void toggle() {
        ValueAnimator animator = ValueAnimator.ofFloat(openness, openness == 1 ? 0 : 1);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenness((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOpenness(float openness) {
        this.openness = openness;
        float slide = openness * (getWidth() - behindOffset);
        above.setTranslationX(slide);
        shadow.setTranslationX(slide - shadow.getLayoutParams().width);
        behind.setVisibility(openness > 0 ? VISIBLE : INVISIBLE);
        shadow.setVisibility(openness > 0 ? VISIBLE : INVISIBLE);
        behind.setAlpha(1 - fadeDegree * (1 - openness));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setOpenness(openness);
    }
}
