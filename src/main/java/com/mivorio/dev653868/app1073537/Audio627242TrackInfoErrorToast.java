package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627242TrackInfoErrorToast
    implements Runnable
{

    final Audio627242 this$0;

    Audio627242TrackInfoErrorToast(Audio627242 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
