package nl.talvetec.apps;

final class Audio439964$18 implements Runnable {
    final /* synthetic */ Audio439964 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio439964$18(Audio439964 audio439964, AudioItem item) {
        this.this$0 = audio439964;
        this.val$item = item;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.updateModeIcons();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaybackUi();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
