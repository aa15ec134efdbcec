/*
 * Handles the result of a track info lookup for one item on an Audio439964 screen. It removes the
 * DIALOG_GETTING_TRACKINFO dialog and fills the activity's track info fields: the title and
 * description come from the item, the other tags from the result. It then redraws the player and
 * shows the track info dialog.
 */
package nl.talvetec.apps;

final class Audio439964TrackInfoListener implements TrackInfoListener {
    final Audio439964 activity;
    final AudioItem item;

    Audio439964TrackInfoListener(Audio439964 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio439964.DIALOG_GETTING_TRACKINFO);
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result clears the tags, so none of an earlier item stay on screen.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaybackUi();
        // Set after refreshPlaybackUi and before the dialog is shown, so the dialog opens in track
        // info mode.
        activity.showingTrackInfo = true;
        activity.updateModeIcons();
        activity.showDialog(Audio439964.DIALOG_TRACKINFO);
    }
}
