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

    /** Lays out a grid of 2 columns twice as wide as the screen and gives its span count. */
    private int spanCountOfADoubleWideGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        int width = 2 * DisplayUtils.getScreenWidth(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(width, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, view.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp")
    public void onAWideScreenColumnsKeepTheirFullScreenWidth() {
        assertEquals(4, spanCountOfADoubleWideGrid());
    }

    @Test
    public void onAPhoneTheSpanCountStays() {
        assertEquals(2, spanCountOfADoubleWideGrid());
    }
}
