/*
 * Closes the loading dialog on the outer object and shows the unable_to_get_track_info string as a
 * long toast, leaving all track fields unchanged.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1613986988_d543fc2bb7 outer;

  TrackInfoErrorRunnable(Audioplayer_1613986988_d543fc2bb7 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING);
    Toast.makeText(outer, 
      R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
