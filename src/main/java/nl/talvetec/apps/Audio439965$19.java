package nl.talvetec.apps;

import android.widget.Toast;

final class Audio439965$19 implements Runnable {
    final /* synthetic */ Audio439965 this$0;

    Audio439965$19(Audio439965 audio439965) {
        this.this$0 = audio439965;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
