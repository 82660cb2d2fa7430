package com.lantavel.theme.d;

import com.tormerio.app.framework.AppFramework;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Configures the shared ImageLoader once, with memory and disk caching on by default.
 */
public class ImageLoaderHolder {
    private static volatile ImageLoaderHolder instance;

    private ImageLoaderHolder() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(AppFramework.getContext()).defaultDisplayImageOptions(defaultOptions).build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Double-checked creation runs the init of ImageLoader at most once per process; callers
     * always get the shared ImageLoader, not this holder.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderHolder.class) {
                if (instance == null) {
                    instance = new ImageLoaderHolder();
                }
            }
        }
        return ImageLoader.getInstance();
    }
}
