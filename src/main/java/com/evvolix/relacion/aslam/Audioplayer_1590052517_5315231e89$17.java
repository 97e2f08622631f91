package com.evvolix.relacion.aslam;

final class Audioplayer_1590052517_5315231e89$17 implements TrackDetailsListener {
	final Audioplayer_1590052517_5315231e89 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1590052517_5315231e89$17(Audioplayer_1590052517_5315231e89 owner, AudioItem audioItem) {
		this.this$0 = owner;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackInfo trackInfo) {
		// Dismisses dialog 3 before dialog 2 is shown with the track details.
		this.this$0.removeDialog(3);
		Audioplayer_1590052517_5315231e89.access$5300(this.this$0);
		this.this$0.trackTitle = this.val$audioItem.title;
		// Without track info, empty strings replace any artist, album and genre left over from an
		// earlier track.
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		// The comment is always cleared; the description always comes from the audio item.
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		Audioplayer_1590052517_5315231e89.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		Audioplayer_1590052517_5315231e89.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
