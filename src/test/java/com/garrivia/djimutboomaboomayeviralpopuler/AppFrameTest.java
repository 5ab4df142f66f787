/*
 * Robolectric checks of app-wide setup: Glide reads the app's module from the manifest, a
 * DetachingRecyclerView lets go of its adapter once removed from its parent, and a
 * CustomCheckboxPreference lets its title span any number of lines.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideFindsTheModuleThroughTheManifest() {
        Glide glide = Glide.get(context);
        // The module is seen only through its effect: the decodeFormat field of the Glide
        // singleton, read by reflection.
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void detachedRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // The list is attached to a set-up activity first, so the removal below is a real detach
        // from a window.
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removal from the parent alone, with no setAdapter(null) call, leaves the list without an
        // adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to wrap over several lines");
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        // Forcing single-line mode first lets the assertion below show that binding undid it.
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // Integer.MAX_VALUE as max lines means the title has no line limit.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        // a layout without a title view is left alone
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
