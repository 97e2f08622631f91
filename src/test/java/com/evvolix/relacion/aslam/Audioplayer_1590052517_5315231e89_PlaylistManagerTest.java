/*
 * Runs the shared playlist-manager tests against Audioplayer_1590052517_5315231e89_PlaylistManager
 * through its calls getPrefix, newLoadIntent, setCurrent, getCurrent and readStatus. The base
 * class sends the intents, reads the broadcasts and checks the stored status, and this class only
 * routes each abstract hook to the matching manager call.
 */
package com.evvolix.relacion.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1590052517_5315231e89_PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override
    Class<? extends IntentService> manager() {
        return Audioplayer_1590052517_5315231e89_PlaylistManager.class;
    }

    /**
     * The base drops this prefix's last character to find the preferences file, and appends
     * "action." or "broadcast." to it for intent actions.
     */
    @Override
    String prefix() {
        return Audioplayer_1590052517_5315231e89_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(Context context, String filename) {
        return Audioplayer_1590052517_5315231e89_PlaylistManager.newLoadIntent(context, filename);
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audioplayer_1590052517_5315231e89_PlaylistManager.setCurrent(playlist);
    }

    @Override
    Playlist getCurrent() {
        return Audioplayer_1590052517_5315231e89_PlaylistManager.getCurrent();
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        return Audioplayer_1590052517_5315231e89_PlaylistManager.readStatus(context);
    }

    /**
     * The base expects all three to be true while EXPANDING. That means isLoading and isSaving
     * must also count expanding, while for LOADING only isLoading is true and for SAVING only
     * isSaving.
     */
    @Override
    boolean[] queries(ContextWrapper context) {
        return new boolean[]{Audioplayer_1590052517_5315231e89_PlaylistManager.isExpanding(context),
                Audioplayer_1590052517_5315231e89_PlaylistManager.isLoading(context),
                Audioplayer_1590052517_5315231e89_PlaylistManager.isSaving(context)};
    }

    /**
     * Lets the cancel test feed several intents to one instance, so a CANCEL given to it carries
     * over to them.
     */
    @Override
    void handle(IntentService service, Intent intent) {
        ((Audioplayer_1590052517_5315231e89_PlaylistManager) service).onHandleIntent(intent);
    }
}
