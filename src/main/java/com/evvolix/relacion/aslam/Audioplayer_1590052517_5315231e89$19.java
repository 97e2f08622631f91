package com.evvolix.relacion.aslam;

import android.widget.Toast;

final class Audioplayer_1590052517_5315231e89$19 implements Runnable {
	final Audioplayer_1590052517_5315231e89 this$0;

	Audioplayer_1590052517_5315231e89$19(Audioplayer_1590052517_5315231e89 owner) {
		this.this$0 = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
