package nl.talvetec.apps;

final class Audio439965$18 implements Runnable {
    final /* synthetic */ Audio439965 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio439965$18(Audio439965 audio439965, AudioItem item) {
        this.this$0 = audio439965;
        this.val$item = item;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.updateShuffleIndicator(this.this$0.getShuffleMode());
        this.this$0.updateRepeatIndicator(this.this$0.getRepeatMode());
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updatePlayerUi();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
