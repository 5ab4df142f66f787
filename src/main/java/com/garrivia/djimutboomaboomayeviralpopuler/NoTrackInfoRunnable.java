package com.garrivia.djimutboomaboomayeviralpopuler;

final class NoTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1613986988_d543fc2bb7 outer;
  final AudioItem item;

  NoTrackInfoRunnable(Audioplayer_1613986988_d543fc2bb7 paramOuter, AudioItem paramAudioItem)
  {
    outer = paramOuter;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1613986988_d543fc2bb7.access$5300(outer);
    // Same outcome as TrackInfoLoadCallback with a null track, except that access$5500 runs here
    // before the fields are set.
    Audioplayer_1613986988_d543fc2bb7.access$5500(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackPath = item.path;
    Audioplayer_1613986988_d543fc2bb7.access$5100(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
