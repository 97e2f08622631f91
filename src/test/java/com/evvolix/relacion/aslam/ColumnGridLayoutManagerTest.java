/*
 * Checks how ColumnGridLayoutManager sets its span count from the width its RecyclerView gets.
 * Each test lays out one grid in a fresh activity, at a width that is a multiple of the screen's
 * width, and reads the span count. The screen is either the wide one given by the test's
 * qualifiers or Robolectric's default.
 */
package com.evvolix.relacion.aslam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a grid of the given columns and share of the screen's width; gives its span count. */
    private int spanCountOfAGrid(int columns, double screens) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, columns);
        view.setLayoutManager(manager);
        int width = (int) (screens * DisplayUtils.getScreenWidth(activity));
        activity.setContentView(view, new FrameLayout.LayoutParams(width, 400));
        // setContentView only schedules layout, so the looper has to run before the width and span
        // count can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the view really got the requested width, so the span count below reflects it.
        assertEquals(width, view.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp")
    public void onAWideScreenColumnsKeepTheirFullScreenWidth() {
        // Two columns per screen width over two screen widths gives 2 × 2 = 4 spans.
        assertEquals(4, spanCountOfAGrid(2, 2));
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp")
    public void onAWideScreenANarrowerGridTakesFewerColumns() {
        // Four columns per screen over half a screen gives 4 × 0.5 = 2 spans.
        assertEquals(2, spanCountOfAGrid(4, 0.5));
    }

    @Test
    public void onAPhoneTheSpanCountStays() {
        // Under the default configuration, twice the screen's width still yields the two columns
        // asked for.
        assertEquals(2, spanCountOfAGrid(2, 2));
    }
}
