/*
 * Checks that the track list's grid has four columns when the list is 2160 px wide, and still has
 * four after the list is detached and attached again.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** The comment's example: a screen of 2160 x 1080 px, so reference width 1080, default 2. */
    @Test
    @Config(qualifiers = "w720dp-h360dp-xxhdpi")
    public void listTwiceTheReferenceWidthGetsFourColumns() {
        // xxhdpi is 3 px per dp, so the 720 dp wide configuration gives a 2160 px list; twice the
        // 1080 px reference width doubles the default 2 columns to 4.
        RecyclerView list = AudioPlayerScreenTest.start(Audioplayer_1613947480_213194ac7c.class).findViewById(R.id.track_list);
        assertEquals(2160, list.getWidth());
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing the list and adding it back to the same parent reattaches it, and the span
        // count must still be 4 afterwards.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
