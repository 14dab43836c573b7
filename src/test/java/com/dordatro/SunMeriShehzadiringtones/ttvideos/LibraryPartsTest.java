/*
 * Robolectric tests of two UI pieces. The first is ColumnGridLayoutManager's column count before
 * its RecyclerView is laid out, after layout, and after the view is attached again. The second is
 * how CustomCheckboxPreference builds its view, both with a title and with a layout that has no
 * title view. Each test builds its views directly in a plain Activity or the application context
 * and reads the results off the views.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two library parts: ColumnGridLayoutManager and CustomCheckboxPreference, through the
 * stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /** A 1080 x 2160 px display: reference width 1080, a target column of 1080 / 3 = 360 px. */
    @Test
    @Config(qualifiers = "w360dp-h720dp-xxhdpi")
    public void columnGridKeepsCountUntilLaidOutThenNearsReferenceColumn() {
        // xxhdpi is 3 pixels per dp, so w360dp gives the 1080 px reference width.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // Lets the content view attach before the RecyclerView is added.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = new RecyclerView(activity);
        // 2160 px wide, twice the reference width.
        frame.addView(recycler, new FrameLayout.LayoutParams(2160, 100));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);

        recycler.setLayoutManager(manager);
        // Not laid out yet, so the width is 0 and the count stays at the constructor's 3.
        assertEquals(0, recycler.getWidth());
        assertEquals(3, manager.getSpanCount());

        // After layout the count is 2160 / 360 = 6 columns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2160, recycler.getWidth());
        assertEquals(6, manager.getSpanCount());

        frame.removeView(recycler);
        frame.addView(recycler); // attached again: the count is worked out from the base of 3 again
        // Still 6, since the width is unchanged at 2160.
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWrapsAndRowWithoutTitleBinds() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Play the next track when one ends");

        TextView title = preference.getView(null, parent).findViewById(android.R.id.title);
        assertEquals("Play the next track when one ends", title.getText().toString());
        // The title is expected to wrap over several lines instead of being cut to one.
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);

        CustomCheckboxPreference bare = new CustomCheckboxPreference(context);
        // audio_list_row has no android.R.id.title, and getView is still expected to return the
        // row.
        bare.setLayoutResource(R.layout.audio_list_row);
        View row = bare.getView(null, parent);
        assertNull(row.findViewById(android.R.id.title));
    }
}
