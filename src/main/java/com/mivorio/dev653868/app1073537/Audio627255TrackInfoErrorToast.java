/*
 * Ends an Audio627255 track-info lookup as a failure. It calls removeDialog and shows a toast, so
 * it has to run on the main thread.
 */
package com.mivorio.dev653868.app1073537;

import android.widget.Toast;

final class Audio627255TrackInfoErrorToast implements Runnable {
  final Audio627255 outer;
  
  Audio627255TrackInfoErrorToast(Audio627255 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed and a toast reports the failure. No info dialog is shown.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
