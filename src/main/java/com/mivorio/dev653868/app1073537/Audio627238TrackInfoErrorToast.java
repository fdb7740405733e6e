package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627238TrackInfoErrorToast implements Runnable {
    final Audio627238 this$0;
    Audio627238TrackInfoErrorToast(Audio627238 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
