/*
 * Runnable that closes the getting-track-info dialog and opens the track info dialog for item,
 * showing only the item's title and description, with artist, album, year and stream text left
 * empty.
 */
package nl.talvetec.apps;

final class Audio439964ShowItemInfo implements Runnable {
    final Audio439964 activity;
    final AudioItem item;

    Audio439964ShowItemInfo(Audio439964 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio439964.DIALOG_GETTING_TRACKINFO);
        activity.updateModeIcons();
        activity.trackInfoTitle = item.title;
        // Cleared to empty strings so no tags of an earlier track stay shown with this item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaybackUi();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio439964.DIALOG_TRACKINFO);
    }
}
