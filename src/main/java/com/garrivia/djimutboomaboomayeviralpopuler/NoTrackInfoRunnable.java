/*
 * Runs on the outer object to close the loading dialog, stop the loader and open the track-info
 * dialog using only the item's title and path.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

final class NoTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1613986988_d543fc2bb7 outer;
  final AudioItem item;

  NoTrackInfoRunnable(Audioplayer_1613986988_d543fc2bb7 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING);
    outer.stopTrackInfoLoader();
    // Same outcome as TrackInfoLoadCallback with a null track.
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackPath = item.path;
    // updateTrackInfo runs before trackInfoReady is set, in the same order as
    // TrackInfoLoadCallback.
    outer.updateTrackInfo();
    outer.trackInfoReady = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
