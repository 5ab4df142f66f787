package com.garrivia.djimutboomaboomayeviralpopuler;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1613986988_d543fc2bb7 outer;

  TrackInfoErrorRunnable(Audioplayer_1613986988_d543fc2bb7 paramOuter)
  {
    outer = paramOuter;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, 
      R.string.unable_to_get_track_info, 1).show();
  }
}
