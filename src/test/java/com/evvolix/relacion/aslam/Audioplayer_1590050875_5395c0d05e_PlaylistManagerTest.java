/*
 * Binds the shared playlist-manager tests of PlaylistManagerTestBase to
 * Audioplayer_1590050875_5395c0d05e_PlaylistManager, run under Robolectric. The base builds its
 * intents and broadcast filters from prefix() and reads results through status and queries. Every
 * override except manager() and handle forwards to one static call of the manager. manager() names
 * the class, and handle casts a service built from that class and calls its onHandleIntent.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1590050875_5395c0d05e_PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override
    Class<? extends IntentService> manager() {
        return Audioplayer_1590050875_5395c0d05e_PlaylistManager.class;
    }

    /**
     * The base appends "action." and "broadcast." to this prefix. It also drops the prefix's last
     * character to name the preferences file, so the prefix must end in exactly one separator.
     */
    @Override
    String prefix() {
        return Audioplayer_1590050875_5395c0d05e_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(Context context, String filename) {
        return Audioplayer_1590050875_5395c0d05e_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audioplayer_1590050875_5395c0d05e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrent() {
        return Audioplayer_1590050875_5395c0d05e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        return Audioplayer_1590050875_5395c0d05e_PlaylistManager.readStatus(context);
    }

    /**
     * The order is fixed by the base's status test. For EXPANDING it expects all three true, for
     * LOADING only the middle one, and for SAVING only the last.
     */
    @Override
    boolean[] queries(ContextWrapper context) {
        return new boolean[]{Audioplayer_1590050875_5395c0d05e_PlaylistManager.isExpanding(context),
                Audioplayer_1590050875_5395c0d05e_PlaylistManager.isLoadingOrExpanding(context),
                Audioplayer_1590050875_5395c0d05e_PlaylistManager.isSavingOrExpanding(context)};
    }

    /**
     * The cast holds because the base only passes services it built from manager().
     */
    @Override
    void handle(IntentService service, Intent intent) {
        ((Audioplayer_1590050875_5395c0d05e_PlaylistManager) service).onHandleIntent(intent);
    }
}
