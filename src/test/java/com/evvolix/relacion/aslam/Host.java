package com.evvolix.relacion.aslam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which records the services started without
 * running them: AudioCacheService is created and bound, and each service intent started is run in
 * its service as the host would.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One cache service for the whole test; its binder is registered below so the app's
     * bindService reaches it.
     */
    final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * A single downloader gets both the CANCEL and later downloads, so a cancel reaches the
     * instance that runs them.
     */
    final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, null).create().get();

    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheController.get().onBind(null));
    }

    /** Waits for work on other threads, running what it posts to the main thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries of 10 ms, about 5 seconds, before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs each service started since, until none is left. */
    void runStartedServices() throws Exception {
        while (true) {
            // Idle first so services started from posted main-thread work are recorded before
            // polling.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Only explicit intents are expected; one without a component has no class to run.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                cacheController.get().onStartCommand(intent, 0, 1);
            } else if (type == FileDownloader.class) {
                // The host hands a CANCEL to onStartCommand at once; downloads reach the worker.
                if (intent.getAction() != null) {
                    downloader.onStartCommand(intent, 0, 1);
                } else {
                    downloader.onHandleIntent(intent);
                }
            } else {
                // Any other service gets a fresh instance per intent, as an IntentService would.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            }
        }
    }
}
