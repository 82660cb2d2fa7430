/*
 * RecyclerView adapter that lays out a theme list as one banner header followed by rows of two
 * theme cards. Position 0 uses view type 0, which wires the header carousel (ThemePagerAdapter
 * plus PagerIndicator) and two buttons whose clicks go to the listener or to sharing. Every later
 * position p uses type 1 and shows the themes at indices 2(p-1) and 2(p-1)+1. Card clicks log
 * analytics and open the store page for the theme's package.
 */
package com.lantavel.theme.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.store.StoreHelper;
import com.lantavel.theme.MainActivity;
import com.lantavel.theme.c.BannerItem;
import com.lantavel.theme.c.RecommendTheme;
import com.lantavel.theme.d.AnalyticsTracker;
import com.lantavel.theme.d.DensityUtils;
import com.lantavel.theme.d.EventLogger;
import com.lantavel.theme.d.ImageLoaderHolder;
import com.lantavel.theme.d.ShareUtils;
import com.lantavel.theme.darkknight.R;
import com.lantavel.theme.view.PagerIndicator;

import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter {

    private List<RecommendTheme> themes;

    private ThemeAdapterListener listener;

    private Activity activity;

    private View pagerContainer;
    private ViewPager viewPager;
    private PagerIndicator pagerIndicator;
    private ThemePagerAdapter pagerAdapter;

    private List<BannerItem> headerThemes;

    /**
     * Shared by all cards: corners rounded by 2dp, images cached in memory and on disk. dpToPx can
     * run in this field initializer because it is static and uses no instance state.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(dpToPx(2))).cacheInMemory(true)
            .cacheOnDisk(true).build();

    /**
     * When true, the header's left button is relabelled with the locker text, and its click then
     * goes to onLockerClick instead of sharing.
     */
    private boolean lockerMode;

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ThemeViewHolder) holder, position);
    }

    public ThemeAdapter(List<RecommendTheme> themes, ThemeAdapterListener listener, Activity activity, boolean lockerMode) {
        super();
        this.themes = themes;
        this.listener = listener;
        this.activity = activity;
        this.lockerMode = lockerMode;
    }

    /**
     * Only swaps the list reference and makes no notify call, so the RecyclerView does not redraw
     * until the caller notifies it.
     */
    public void setThemes(List<RecommendTheme> themes) {
        this.themes = themes;
    }

    public void setListener(ThemeAdapterListener listener) {
        this.listener = listener;
    }

    public interface ThemeAdapterListener {
        void onRightButtonClick();

        void onLockerClick();
    }

    /**
     * viewType 0 inflates the header, and any other value inflates a two-card row and sizes both
     * cards.
     */
    public ThemeViewHolder createHolder(ViewGroup parent, int viewType) {

        ThemeViewHolder holder;
        if (viewType == 0) {
            final View view = View.inflate(parent.getContext(), R.layout.theme_recycler_view_header, null);
            holder = new ThemeViewHolder(view, viewType);
        } else {
            final View view = View.inflate(parent.getContext(), R.layout.theme_recyclerview_item, null);
            holder = new ThemeViewHolder(view, viewType);
            ViewGroup.LayoutParams params1 = holder.themeContainer1.getLayoutParams();
            ViewGroup.LayoutParams params2 = holder.themeContainer2.getLayoutParams();
            // Each card takes half the screen width left after three horizontal margins (left,
            // middle, right), plus DensityUtils.dpToPx(4). For example, a 1080px width with a 48px
            // margin gives (1080 - 144) / 2 = 468 plus that offset, and the height is 0.88 of the
            // width.
            params1.width = (AppFramework.getContext().getResources().getDisplayMetrics().widthPixels - 3 * AppFramework.getContext().getResources().getDimensionPixelOffset(R.dimen.theme_activity_horizontal_margin)) / 2
                    + DensityUtils.dpToPx(4);
            params1.height = (int) (params1.width * 0.88);
            params2.width = params1.width;
            params2.height = params1.height;
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        if (themes != null) {
            // One header plus one row per pair of themes, plus one more row for an odd leftover.
            // For example, 5 themes give 1 + 1 + 2 = 4 items and 4 themes give 1 + 0 + 2 = 3. An
            // empty list still yields 1 (the header alone), and null yields 0.
            return 1 + themes.size() % 2 + themes.size() / 2;
        } else {
            return 0;
        }
    }

    /**
     * The header branch stores its views in fields, which updatePagerSize then reads, so it must
     * run before that call.
     */
    public void bindHolder(ThemeViewHolder holder, int position) {
        if (holder.viewType == 0) {
            pagerContainer = holder.itemView.findViewById(R.id.view_pager_container);
            viewPager = holder.itemView.findViewById(R.id.view_pager);
            pagerIndicator = holder.itemView.findViewById(R.id.pagerIndicator);
            final Button leftButton = holder.itemView.findViewById(R.id.theme_detail_left_btn);
            if (lockerMode) {
                leftButton.setText(AppFramework.getContext().getString(R.string.theme_card_set_locker));
            }
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's current label decides the action: the locker label routes to
                    // the listener, and any other label shares the theme.
                    if (TextUtils.equals(leftButton.getText(), AppFramework.getContext().getString(R.string.theme_card_set_locker))) {
                        if (listener != null) {
                            listener.onLockerClick();
                        }
                        return;
                    }
                    ShareUtils.shareTheme(activity, null);
                }
            });
            // On every header bind, the banners are reloaded, a new pager adapter is created, and
            // the indicator is re-attached and restarted for it.
            headerThemes = BannerItem.loadBanners();

            pagerAdapter = new ThemePagerAdapter(AppFramework.getContext(), headerThemes);
            viewPager.setAdapter(pagerAdapter);

            pagerIndicator.setViewPager(viewPager);
            pagerIndicator.refresh();
            pagerIndicator.start();
            holder.itemView.findViewById(R.id.theme_detail_right_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRightButtonClick();
                    }
                }
            });

            updatePagerSize();
        } else {
            // Row p (p >= 1) starts at theme index 2(p-1). Row 1 shows indices 0 and 1, and row 2
            // shows 2 and 3.
            final RecommendTheme theme = themes.get((position - 1) * 2);
            ImageLoaderHolder.getInstance().displayImage(theme.previewUrl, holder.themeImage1, imageOptions);
            holder.themeContainer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openRecommendTheme(theme);

                }
            });
            holder.themeName1.setText(theme.showName);
            holder.moreMenu1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareUtils.showThemeMenu(view, theme, activity);
                }
            });

            // The second slot is filled only if the list has an element after the first. With 5
            // themes, row 3 shows index 4 alone and hides the second card. This also matters for
            // recycled holders that still show an earlier row's second theme.
            if (themes.size() > (position - 1) * 2 + 1) {
                final RecommendTheme theme2 = themes.get((position - 1) * 2 + 1);
                ImageLoaderHolder.getInstance().displayImage(theme2.previewUrl, holder.themeImage2, imageOptions);
                holder.themeName2.setText(theme2.showName);
                holder.moreMenu2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShareUtils.showThemeMenu(view, theme2, activity);
                    }
                });
                holder.themeContainer2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openRecommendTheme(theme2);
                    }
                });
                holder.themeContainer2.setVisibility(View.VISIBLE);
            } else {
                holder.themeContainer2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the click with both the analytics tracker and the event logger, each keyed by
     * package name, then opens the store for that package.
     */
    private void openRecommendTheme(RecommendTheme theme) {
        AnalyticsTracker.sendScreenEvent(MainActivity.class.getSimpleName(), "RecommendTheme_clicked", theme.packageName);
        EventLogger.logEvent("RecommendTheme_clicked", "packageName", theme.packageName);
        StoreHelper.openStore(theme.packageName);
    }

    private void updatePagerSize() {
        int screenwidth = AppFramework.getContext().getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams layoutParams = pagerContainer.getLayoutParams();
        layoutParams.width = screenwidth;
        // Keeps the banner at a 1080:850 aspect ratio across the full screen width. For example,
        // 720px wide gives 720 * 850 / 1080 = 566px tall.
        layoutParams.height = (int) (AppFramework.getContext().getResources().getDisplayMetrics().widthPixels * 850 * 1.0f / 1080);
    }

    /**
     * Uses the system display density, so no Context is needed, and adding 0.5 before truncation
     * rounds to the nearest pixel. For example, 2dp at density 2.75 gives 5.5 + 0.5 = 6.
     */
    public static int dpToPx(float dp) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Only viewType 1 looks up the card views. For the header all card fields stay null, and
     * bindHolder reaches the header views through itemView instead.
     */
    class ThemeViewHolder extends RecyclerView.ViewHolder {

        private int viewType;
        private CardView themeContainer1, themeContainer2;
        private ImageView themeImage1, themeImage2;
        private TextView themeName1, themeName2;
        private View moreMenu1, moreMenu2;

        public ThemeViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            if (viewType == 1) {
                themeImage1 = view.findViewById(R.id.theme_image1);
                themeImage2 = view.findViewById(R.id.theme_image2);
                themeContainer1 = view.findViewById(R.id.theme_container1);
                themeContainer2 = view.findViewById(R.id.theme_container2);
                themeName1 = view.findViewById(R.id.theme_name1);
                themeName2 = view.findViewById(R.id.theme_name2);
                moreMenu1 = view.findViewById(R.id.more_menu_image1);
                moreMenu2 = view.findViewById(R.id.more_menu_image2);
            }
        }
    }

    /**
     * Only position 0 is the header. These values must match the 0/1 checks in createHolder and
     * ThemeViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }
}
