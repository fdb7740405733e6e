/*
 * Runnable holding one Audio627314. run closes dialog 3 and then shows the
 * unable-to-get-track-info string as a long toast; it keeps no other state.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev653868.app1073537:
//            Audio627314

final class Audio627314TrackInfoErrorToast
    implements Runnable
{

    Audio627314TrackInfoErrorToast(Audio627314 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The toast shows after dialog 3 is removed.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio627314 owner;
}
