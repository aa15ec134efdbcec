/*
 * Takes a track info lookup result for one item on an Audio439965 screen. It removes dialog 3,
 * fills the activity's track info fields from the item and, when it is not null, from the result,
 * then redraws the player and shows dialog 2.
 */
package nl.talvetec.apps;

final class Audio439965TrackInfoListener implements TrackInfoListener {
    final Audio439965 activity;
    final AudioItem item;

    Audio439965TrackInfoListener(Audio439965 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings replace the tags when the lookup gave nothing, so none of an earlier
            // item remain.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updatePlayerUi();
        // Set after updatePlayerUi and before showDialog(2), so the dialog opens in track info
        // mode.
        activity.showingTrackInfo = true;
        // The shuffle and repeat indicators are redrawn from the activity's current modes.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        activity.showDialog(2);
    }
}
