package com.evvolix.relacion.aslam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The app's start under Robolectric, left out of the test run: each player is launched as the
 * launcher would, the services it starts run as the host would, and the titles its grid shows are
 * printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        for (Class<? extends PlayerActivity> player : Arrays.asList(
                Audioplayer_1590051722_cc6938fc79.class, Audioplayer_1590052517_5315231e89.class)) {
            Host host = new Host();
            PlayerActivity activity = Robolectric.buildActivity(player).setup().get();
            host.runStartedServices();
            // Runs tasks queued on the main looper, so work posted while the services ran reaches
            // the grid before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView grid = activity.findViewById(R.id.tracks);
            System.out.println(activity.getTitle() + " (" + player.getSimpleName() + ") shows:");
            // Counts only laid-out rows, not every adapter item; a child that is not a TextView
            // makes the cast throw.
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }
        }
    }
}
