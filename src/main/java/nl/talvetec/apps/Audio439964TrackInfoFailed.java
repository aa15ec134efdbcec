/*
 * Runnable that closes the getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info message.
 */
package nl.talvetec.apps;

import android.widget.Toast;

final class Audio439964TrackInfoFailed implements Runnable {
    final Audio439964 activity;

    Audio439964TrackInfoFailed(Audio439964 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio439964.DIALOG_GETTING_TRACKINFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
