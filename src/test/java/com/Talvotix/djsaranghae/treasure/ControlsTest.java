/*
 * Checks ColumnGridLayoutManager and CustomCheckboxPreference inside real view trees. columns()
 * places RecyclerViews of fixed pixel widths on one screen, gives each a layout manager asking for
 * 3 columns, idles the main looper so layout runs, and then reads the span counts. The count
 * changes only after layout. In landscape it becomes the count whose column width comes nearest a
 * third of the display width; in portrait it stays as given. The preference test renders one
 * long-titled checkbox row in a list and clicks it.
 */
package com.Talvotix.djsaranghae.treasure;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two controls, each in a view tree of a screen. In landscape the display is 1920 pixels wide
 * (640dp at xxhdpi).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Lays out RecyclerViews of the given widths in pixels, each asking for 3 columns; returns the counts. */
    private int[] columns(int... widths) {
        FrameLayout screen = new FrameLayout(activity);
        RecyclerView[] lists = new RecyclerView[widths.length];
        for (int i = 0; i < widths.length; i++) {
            lists[i] = new RecyclerView(activity);
            // Only the width matters here; the height of 100 px is arbitrary.
            screen.addView(lists[i], new ViewGroup.LayoutParams(widths[i], 100));
        }
        // Attaching the lists to the activity's window is what lets a layout pass reach them.
        activity.setContentView(screen);
        int[] counts = new int[widths.length];
        for (int i = 0; i < widths.length; i++) {
            lists[i].setLayoutManager(new ColumnGridLayoutManager(activity, 3));
            // Not laid out yet: the given count stays
            assertEquals(3, ((ColumnGridLayoutManager) lists[i].getLayoutManager()).getSpanCount());
        }
        // Idling runs the pending layout, and that is when the layout manager may replace the span
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < widths.length; i++) {
            // Confirms the requested width really applied, since the resulting count is derived
            // from it.
            assertEquals(widths[i], lists[i].getWidth());
            counts[i] = ((ColumnGridLayoutManager) lists[i].getLayoutManager()).getSpanCount();
        }
        return counts;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void inLandscapeTheColumnsComeNearestTheDisplayWidthOverTheCount() {
        // Target 1920 / 3 = 640: 1800 / 3 = 600 is nearest; 4000 / 6 = 666 beats 4000 / 7 = 571
        int[] counts = columns(1800, 4000);
        assertEquals(3, counts[0]);
        assertEquals(6, counts[1]);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void inPortraitTheGivenCountStays() {
        // 4000 px would give 6 columns in landscape, but in portrait the requested 3 stays.
        assertEquals(3, columns(4000)[0]);
    }

    @Test
    // Text is measured with real fonts, so a long title needs more than one line
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkboxPreferenceWrapsItsTitleAndTogglesOnClick() {
        // The preference screen and its adapter inflate their rows from the preference theme,
        // which this overlay supplies.
        ContextThemeWrapper themed = new ContextThemeWrapper(activity,
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(themed).createPreferenceScreen(themed);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(themed);
        preference.setKey("download_over_mobile_data");
        preference.setTitle("Download tracks over mobile data as well as over Wi-Fi, which may cost money");
        screen.addPreference(preference);
        RecyclerView list = new RecyclerView(themed);
        list.setLayoutManager(new LinearLayoutManager(themed));
        list.setAdapter(new PreferenceGroupAdapter(screen));
        // A 480 px wide list leaves the long title too narrow for one line.
        activity.setContentView(list, new ViewGroup.LayoutParams(480, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();

        // The only row is the one for the checkbox preference.
        View row = list.getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertTrue(title.getLineCount() > 1);
        assertFalse(preference.isChecked());
        // Clicking the whole row, not only the checkbox, flips the checked state; a second click
        // turns it back.
        row.performClick();
        assertTrue(preference.isChecked());
        row.performClick();
        assertFalse(preference.isChecked());
    }
}
