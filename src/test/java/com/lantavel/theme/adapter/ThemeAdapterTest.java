/*
 * Checks ThemeAdapter's row arithmetic and binding: one top row plus one row per pair of themes,
 * with the second card hidden on an odd last row.
 */
package com.lantavel.theme.adapter;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantavel.theme.c.RecommendTheme;
import com.lantavel.theme.darkknight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeAdapterTest {

    @Test
    public void pairsThemesInRows() {
        List<RecommendTheme> themes = new ArrayList<>();
        // Before setThemes the count is 0, unlike the 1 an empty list gives.
        ThemeAdapter a = new ThemeAdapter(null, null, null, false);
        assertEquals(0, a.getItemCount());
        a.setThemes(themes);
        for (int n = 0; n < 5; n++) {
            // The count is 1 + ceil(n/2), written with integer division: 0 themes give 1, 1 or 2
            // give 2, 3 or 4 give 3, and 5 give 4. The adapter keeps this same list object, so
            // themes added later count without another setThemes.
            assertEquals(1 + (n + 1) / 2, a.getItemCount());
            themes.add(new RecommendTheme("p" + n, null, "t" + n));
        }
        assertEquals(4, a.getItemCount());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Row r shows themes 2r-2 and 2r-1, so row 3 holds only t4 and hides its second container.
        // Rebinding the same holder to row 2 shows t3 there and makes the container visible again.
        RecyclerView.ViewHolder row = a.createViewHolder(parent, a.getItemViewType(3));
        a.bindViewHolder(row, 3);
        assertEquals("t4", ((TextView) row.itemView.findViewById(R.id.theme_name1)).getText().toString());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.theme_container2).getVisibility());
        a.bindViewHolder(row, 2);
        assertEquals("t3", ((TextView) row.itemView.findViewById(R.id.theme_name2)).getText().toString());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.theme_container2).getVisibility());
    }
}
