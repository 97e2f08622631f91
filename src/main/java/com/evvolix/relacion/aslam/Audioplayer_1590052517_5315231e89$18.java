package com.evvolix.relacion.aslam;

final class Audioplayer_1590052517_5315231e89$18 implements Runnable {
	final Audioplayer_1590052517_5315231e89 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1590052517_5315231e89$18(Audioplayer_1590052517_5315231e89 owner, AudioItem audioItem) {
		this.this$0 = owner;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1590052517_5315231e89.access$5300(this.this$0);
		// Here access$5500 runs before the fields are set, unlike the callback with track info,
		// where it runs after.
		Audioplayer_1590052517_5315231e89.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		Audioplayer_1590052517_5315231e89.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
	}
}
