package nl.talvetec.apps;

/**
 * Listener for a track info lookup on the given item. Only error codes -3 and -1 keep the returned
 * HTML; other error codes are ignored.
 */
final class Audio439964$16 implements CacheTrackInfoTask.Listener {
    final /* synthetic */ Audio439964 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio439964$16(Audio439964 audio439964, AudioItem item) {
        this.this$0 = audio439964;
        this.val$item = item;
    }

    @Override // nl.talvetec.apps.CacheTrackInfoTask.Listener
    public void onError(String html, int code) {
        if((code == -3) || (code == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override // nl.talvetec.apps.CacheTrackInfoTask.Listener
    public void onMetadata(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
}
