/*
 * Runnable that refreshes the shuffle and repeat indicators, removes dialog 3 and opens dialog 2
 * for item, showing its title and description with artist, album, year and stream text empty.
 */
package nl.talvetec.apps;

final class Audio439965ShowItemInfo implements Runnable {
    final Audio439965 activity;
    final AudioItem item;

    Audio439965ShowItemInfo(Audio439965 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        activity.trackInfoTitle = item.title;
        // Cleared to empty strings so no tags of an earlier track stay in the player UI.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updatePlayerUi();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
