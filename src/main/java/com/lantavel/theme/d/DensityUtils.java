/*
 * Converts dp to pixels by screen density, rounding: 3dp at density 1.5 gives 5px.
 */
package com.lantavel.theme.d;

import com.tormerio.app.framework.AppFramework;

public class DensityUtils {
    public static int dpToPx(float dp) {
        float scale = AppFramework.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
