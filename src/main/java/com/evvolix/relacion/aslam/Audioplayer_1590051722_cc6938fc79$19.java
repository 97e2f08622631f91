package com.evvolix.relacion.aslam;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
final class Audioplayer_1590051722_cc6938fc79$19 implements Runnable
{
    final Audioplayer_1590051722_cc6938fc79 owner;
    
    Audioplayer_1590051722_cc6938fc79$19(final Audioplayer_1590051722_cc6938fc79 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
