/*
 * PagerAdapter that shows each BannerItem as an inflated layout whose image comes from the item's
 * resourceId. The page view itself is the key object, so isViewFromObject compares identity and
 * destroyItem removes that same view.
 */
package com.lantavel.theme.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantavel.theme.c.BannerItem;
import com.lantavel.theme.darkknight.R;

import java.util.List;

public class ThemePagerAdapter extends PagerAdapter {
    private final Context context;
    private List<BannerItem> themes;

    public ThemePagerAdapter(Context context, List<BannerItem> themes) {
        this.context = context;
        this.themes = themes;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = View.inflate(context, R.layout.theme_viewpager_item, null);
        // There is no bounds or null check. The list must be non-null, and getCount reports its
        // size, which keeps ViewPager positions in range.
        BannerItem theme = themes.get(position);

        final ImageView imageView = imageLayout.findViewById(R.id.item_fragment_image);
        imageView.setImageResource(theme.resourceId);
        container.addView(imageLayout);
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return themes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
