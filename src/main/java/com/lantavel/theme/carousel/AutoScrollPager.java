/*
 * Drives automatic paging of a ViewPager. The constructor records the adapter's count, observes
 * its data changes and jumps to page 1. While autoScrolling is true and there is more than one
 * page, a Handler advances one page every intervalMillis, wrapping to 0 after the last page. A
 * touch move stops the timer, and lifting the finger restarts it. Page-change callbacks are
 * forwarded to an optional listener.
 */
package com.lantavel.theme.carousel;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class AutoScrollPager implements ViewPager.OnPageChangeListener {

    private int itemCount;

    private ViewPager.OnPageChangeListener pageListener;

    private DataChangeListener dataListener;

    private DataSetObserver dataObserver = new DataSetObserver() {

        public void onChanged() {
            int newCount = viewPager.getAdapter().getCount();

            // Keep the current position valid after the item count changes
            if (viewPager.getCurrentItem() == 0 && itemCount >= 0 && itemCount <= 1 && newCount > itemCount) {
                // On page 0, when the previous count of 0 or 1 grows, the pager moves to page 1.
                // When the current index equals the previous count and the count shrinks, it moves
                // to index newCount.
                scrollToDelayed(1);
            } else if (viewPager.getCurrentItem() == itemCount && newCount < itemCount) {
                scrollToDelayed(newCount);
            }
            // Updated only after the checks above, because both of them compare against the
            // previous count.
            itemCount = newCount;

            if (dataListener != null) {
                dataListener.onDataChanged();
            }

            // Re-arms the timer, so a drop to one page stops automatic paging and growth past one
            // page resumes it, provided autoScrolling is set.
            scheduleNext();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();

            if (dataListener != null) {
                dataListener.onDataInvalidated();
            }
        }
    };

    private ViewPager viewPager;

    private Handler handler;

    private boolean autoScrolling = false;

    private long intervalMillis = 3000;

    /**
     * Throws if the pager has no adapter, because the count and the observer both need it. It
     * starts on page 1 without animation, and automatic paging stays off until startAutoScroll.
     */
    public AutoScrollPager(ViewPager viewPager) {
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("Viewpager does not have adapter instance");
        }

        this.viewPager = viewPager;
        itemCount = this.viewPager.getAdapter().getCount();
        this.viewPager.getAdapter().registerDataSetObserver(dataObserver);
        this.viewPager.setCurrentItem(1, false);

        initialize();
    }

    public void setPageListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    /**
     * Treats page 0 as an extra leading page: index 3 maps to 2, while 0 and 1 both map to 0.
     */
    public int getRealPosition() {
        return viewPager.getCurrentItem() >= 1 ? viewPager.getCurrentItem() - 1 : viewPager.getCurrentItem();
    }

    public void setDataListener(DataChangeListener listener) {
        this.dataListener = listener;
    }

    public void onPageSelected(int position) {
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }

    public void onPageScrollStateChanged(int state) {
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }

    public void onPageScrolled(int position, float offset, int offsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    /**
     * Posted with zero delay so that the jump runs after the current data-change callback returns
     * rather than inside it.
     */
    private void scrollToDelayed(final int position) {
        viewPager.postDelayed(new Runnable() {

            public void run() {
                viewPager.setCurrentItem(position, false);
            }
        }, 0L);
    }

    private void initialize() {
        handler = new AutoScrollHandler(this);
        // The listener returns false, so the ViewPager still receives every touch and handles
        // swipes itself.
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        startAutoScroll();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        stopAutoScroll();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Automatically scroll the viewpager
     */
    public void startAutoScroll() {
        autoScrolling = true;
        scheduleNext();
    }

    /**
     * Stop auto scrolling viewpager
     */
    public void stopAutoScroll() {
        autoScrolling = false;
        // Removes only pending what=0 messages, which are the ticks that scheduleNext sends.
        handler.removeMessages(0);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Clears any pending tick before posting a new one, so repeated calls leave at most one tick
     * queued.
     */
    private void scheduleNext() {
        if (handler != null) {
            handler.removeMessages(0);

            if (autoScrolling && viewPager.getAdapter().getCount() > 1) {
                handler.sendEmptyMessageDelayed(0, intervalMillis);
            }
        }
    }

    private class AutoScrollHandler extends Handler {

        private final WeakReference<AutoScrollPager> owner;

        public AutoScrollHandler(AutoScrollPager autoScroller) {
            owner = new WeakReference<>(autoScroller);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                AutoScrollPager autoScrollPager = owner.get();
                final int count = autoScrollPager.getViewPager().getAdapter().getCount();
                // Advances by one and wraps with modulo: with 4 pages, page 3 goes to (3 + 1) % 4
                // = 0. It then schedules the next tick.
                int nextPos = (autoScrollPager.getViewPager().getCurrentItem() + 1) % count;
                autoScrollPager.getViewPager().setCurrentItem(nextPos, true);
                autoScrollPager.scheduleNext();
            }
        }
    }

    public interface DataChangeListener {

        void onDataChanged();

        void onDataInvalidated();
    }
}
