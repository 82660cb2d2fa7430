/*
 * Turns the app's banner_images resource array into a list of BannerItem entries, each pairing a
 * generated name with a drawable resource id, read through the framework context.
 */
package com.lantavel.theme.c;

import android.content.res.TypedArray;

import com.tormerio.app.framework.AppFramework;
import com.lantavel.theme.darkknight.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BannerItem implements Serializable {

    public String name;
    public int resourceId;

    public BannerItem(String name, int resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public static List<BannerItem> loadBanners() {
        List<BannerItem> banners = new ArrayList<BannerItem>();
        TypedArray bannerImages = AppFramework.getContext().getResources().obtainTypedArray(R.array.banner_images);
        for (int i = 0; i < bannerImages.length(); i++) {
            // Names run banner0, banner1 and so on; an entry that is not a resource gets id -1.
            banners.add(new BannerItem("banner" + i, bannerImages.getResourceId(i, -1)));
        }
        bannerImages.recycle();
        return banners;
    }
}
