package nl.talvetec.apps;

final class Audio439965$17 implements TrackInfoListener {
    final /* synthetic */ Audio439965 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio439965$17(Audio439965 audio439965, AudioItem item) {
        this.this$0 = audio439965;
        this.val$item = item;
    }

    @Override // nl.talvetec.apps.TrackInfoListener
    public void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        if(trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // Shoutcast text is always cleared here, so stale stream text never appears with this
        // item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updatePlayerUi();
        // Set after updateWidgets and before showDialog(2), so the dialog opens in track info
        // mode.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateShuffleIndicator(this.this$0.getShuffleMode());
        this.this$0.updateRepeatIndicator(this.this$0.getRepeatMode());
        this.this$0.showDialog(2);
    }
}
