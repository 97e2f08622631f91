/*
 * Adapts the shared playlist-manager tests to Audioplayer_1590051722_cc6938fc79_PlaylistManager,
 * whose calls have their own names, such as getPackagePrefix, getStatus and isBusy. The base
 * drives everything else. It starts the manager with intents named from the prefix, counts the
 * broadcasts it sends, and checks the persisted status through these calls. handle reaches the
 * instance method onHandleIntent, and the remaining overrides reach static methods.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1590051722_cc6938fc79_PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override
    Class<? extends IntentService> manager() {
        return Audioplayer_1590051722_cc6938fc79_PlaylistManager.class;
    }

    /**
     * The base derives both the action names and the preferences file name from this prefix, so it
     * must end in one trailing separator.
     */
    @Override
    String prefix() {
        return Audioplayer_1590051722_cc6938fc79_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent loadIntent(Context context, String filename) {
        return Audioplayer_1590051722_cc6938fc79_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audioplayer_1590051722_cc6938fc79_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrent() {
        return Audioplayer_1590051722_cc6938fc79_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        return Audioplayer_1590051722_cc6938fc79_PlaylistManager.getStatus(context);
    }

    /**
     * isBusy sits in the middle slot, so the base requires it to be true for EXPANDING and LOADING
     * and false for SAVING and for no stored status.
     */
    @Override
    boolean[] queries(ContextWrapper context) {
        return new boolean[]{Audioplayer_1590051722_cc6938fc79_PlaylistManager.isExpanding(context),
                Audioplayer_1590051722_cc6938fc79_PlaylistManager.isBusy(context),
                Audioplayer_1590051722_cc6938fc79_PlaylistManager.isSavingOrExpanding(context)};
    }

    /**
     * The base uses this instead of handleIntent when one instance must keep a CANCEL across later
     * intents.
     */
    @Override
    void handle(IntentService service, Intent intent) {
        ((Audioplayer_1590051722_cc6938fc79_PlaylistManager) service).onHandleIntent(intent);
    }
}
