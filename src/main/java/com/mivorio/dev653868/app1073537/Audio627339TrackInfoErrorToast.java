/*
 * Holds one Audio627339 and drops its dialog 3 before the toast appears; both calls touch the UI,
 * so run belongs on the main thread.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio627339TrackInfoErrorToast implements Runnable {
  final Audio627339 outer;

  Audio627339TrackInfoErrorToast(final Audio627339 activity) {
    this.outer = activity;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
