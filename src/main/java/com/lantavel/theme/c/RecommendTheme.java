/*
 * Builds the list of other themes to recommend from the config list at
 * Application/RecommendThemes, where each entry is a string map carrying themePkName,
 * mediumPreviewUrl and showName.
 */
package com.lantavel.theme.c;

import com.tormerio.commons.config.ConfigManager;
import com.lantavel.theme.ThemeApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommendTheme {

    public String packageName;
    public String previewUrl;
    public String showName;

    public RecommendTheme(String packageName, String previewUrl, String showName) {
        this.packageName = packageName;
        this.previewUrl = previewUrl;
        this.showName = showName;
    }

    @SuppressWarnings("unchecked")
    public static List<RecommendTheme> loadRecommendThemes() {
        List<RecommendTheme> themes = new ArrayList<RecommendTheme>();
        try {
            List<Map<String, String>> themeMaps = (List<Map<String, String>>) ConfigManager.getList("Application", "RecommendThemes");
            for (Map<String, String> themeMap : themeMaps) {
                // The running app's own package is skipped, so a theme never recommends itself.
                if (!ThemeApplication.getContext().getPackageName().equals(themeMap.get("themePkName"))) {
                    RecommendTheme recommendTheme = new RecommendTheme(themeMap.get("themePkName"), themeMap.get("mediumPreviewUrl"), themeMap.get("showName"));
                    themes.add(recommendTheme);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing list or a wrongly shaped entry, is only printed;
            // themes parsed before it are still returned, so the result may be empty or partial.
            e.printStackTrace();
        }

        return themes;
    }
}
