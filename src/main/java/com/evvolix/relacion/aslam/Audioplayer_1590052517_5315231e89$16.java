package com.evvolix.relacion.aslam;

final class Audioplayer_1590052517_5315231e89$16 implements TrackInfoFetcher.ResultListener {
	final Audioplayer_1590052517_5315231e89 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1590052517_5315231e89$16(Audioplayer_1590052517_5315231e89 owner, AudioItem audioItem) {
		this.this$0 = owner;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackInfo result) {
		// Passes the result and the captured item back to the owning activity.
		Audioplayer_1590052517_5315231e89.access$3300(this.this$0, this.val$audioItem, result);
	}

	@Override
	public final void onStatus(String message, int status) {
		// Only statuses -3 and -1 record the message; any other status is ignored.
		if (status == -3) {
			this.this$0.errorMessage = message;
		} else if (status == -1) {
			this.this$0.errorMessage = message;
		}
	}
}
