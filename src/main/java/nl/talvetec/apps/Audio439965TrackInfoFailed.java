/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package nl.talvetec.apps;

import android.widget.Toast;

final class Audio439965TrackInfoFailed implements Runnable {
    final Audio439965 activity;

    Audio439965TrackInfoFailed(Audio439965 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
