package com.lantavel.theme.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.lantavel.theme.carousel.AutoScrollPager;

/**
 * One dot per pager page, the current page's dot larger and opaque. start() hands the pager to an
 * AutoScrollPager and follows its page callbacks.
 */
public class PagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Unselected dots are half-transparent white (alpha 0x80).
     */
    private static final int DOT_COLOR = 0x80FFFFFF;
    private static final int SELECTED_DOT_COLOR = 0xFFFFFFFF;

    private ViewPager viewPager;
    private AutoScrollPager autoScrollPager;

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Rebuilds the dots from the adapter's current count.
     */
    public void refresh() {
        // Old dots are cleared first, so a refresh with no pager or no adapter leaves none.
        removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // A new dot has no size or background until select() gives it both.
            addView(new View(getContext()));
        }
        // Without this call the new dots would stay zero-sized and invisible.
        select(viewPager.getCurrentItem());
    }

    /**
     * Starts auto-scrolling. The AutoScrollPager moves the pager to page 1 and is registered on the
     * pager here, since its constructor does not register itself; a previous one is stopped first.
     */
    public void start() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        // The previous auto-scroller is stopped and unregistered; otherwise two would keep paging
        // the same pager.
        if (autoScrollPager != null) {
            autoScrollPager.stopAutoScroll();
            autoScrollPager.getViewPager().removeOnPageChangeListener(autoScrollPager);
        }
        autoScrollPager = new AutoScrollPager(viewPager);
        // The dots follow page changes through the auto-scroller's callbacks, not through a
        // listener on the pager itself.
        autoScrollPager.setPageListener(this);
        viewPager.addOnPageChangeListener(autoScrollPager);
        // Marks the current page before scrolling starts, so the right dot shows straight away.
        select(viewPager.getCurrentItem());
        autoScrollPager.startAutoScroll();
    }

    private void select(int position) {
        // Every dot's layout params and background are rebuilt on each call. At density 3 the
        // selected dot is 24 px, the others 18 px, each with 9 px margins.
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside 0..count-1 leaves every dot unselected.
            boolean selected = i == position;
            int size = (int) ((selected ? 8 : 6) * density + 0.5f);
            int margin = (int) (3 * density + 0.5f);
            LayoutParams params = new LayoutParams(size, size);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(margin, 0, margin, 0);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(selected ? SELECTED_DOT_COLOR : DOT_COLOR);
            View child = getChildAt(i);
            child.setLayoutParams(params);
            child.setBackground(dot);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes paging after the view is re-attached, but only if start() has run before.
        if (autoScrollPager != null) {
            autoScrollPager.startAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Its handler would otherwise keep paging a header that is off screen or destroyed.
        if (autoScrollPager != null) {
            autoScrollPager.stopAutoScroll();
        }
        // Paging stops before the view finishes detaching.
        super.onDetachedFromWindow();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
