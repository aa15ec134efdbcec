package nl.talvetec.apps;

/**
 * Listener for a track info lookup on the given item. Only the bad page and unreachable errors keep the returned
 * HTML; other error codes are ignored.
 */
final class Audio439965StreamInfoListener implements CacheTrackInfoTask.Listener {
    final Audio439965 activity;
    final AudioItem item;

    Audio439965StreamInfoListener(Audio439965 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String url, int code) {
        if((code == CacheTrackInfoTask.ERROR_BAD_PAGE) || (code == CacheTrackInfoTask.ERROR_UNREACHABLE)) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public void onMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
}
