/*
 * Runnable that, when run, dismisses the owner's dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627224TrackInfoErrorToast
  implements Runnable
{

  final Audio627224 owner;

  Audio627224TrackInfoErrorToast(Audio627224 owner)
  {
    super();
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
