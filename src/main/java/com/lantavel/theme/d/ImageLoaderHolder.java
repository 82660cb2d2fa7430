package com.lantavel.theme.d;

import com.tormerio.app.framework.AppFramework;
import com.picture.loader.core.PictureLoader;
import com.picture.loader.core.PictureLoaderConfig;
import com.picture.loader.core.PictureOptions;

/**
 * Configures the shared PictureLoader once, with memory and disk caching on by default.
 */
public class ImageLoaderHolder {
    private static ImageLoaderHolder instance;

    private ImageLoaderHolder() {
        PictureOptions defaultOptions = new PictureOptions.Builder().enableMemoryCache(true).enableDiskCache(true).build();

        PictureLoaderConfig config = new PictureLoaderConfig.Builder(AppFramework.getContext()).defaultOptions(defaultOptions).build();

        PictureLoader.getInstance().init(config);
    }

    /**
     * Double-checked creation runs the init of PictureLoader at most once per process; callers
     * always get the shared PictureLoader, not this holder.
     */
    public static PictureLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderHolder.class) {
                if (instance == null) {
                    instance = new ImageLoaderHolder();
                }
            }
        }
        return PictureLoader.getInstance();
    }
}
