package nl.talvetec.apps;

import android.widget.Toast;

final class Audio439964$19 implements Runnable {
    final /* synthetic */ Audio439964 this$0;

    Audio439964$19(Audio439964 audio439964) {
        this.this$0 = audio439964;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
