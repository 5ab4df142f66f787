package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * Listener for a load operation for an {@link AudioItem}.
 */
final class TrackLoadListener implements LoadTrackInfoTask.LoadListener {
	final AudioItem item;
	final Audioplayer_1613986988_d543fc2bb7 outer;
		TrackLoadListener(final Audioplayer_1613986988_d543fc2bb7 outer, final AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		@Override
		public final void onLoadResult(LoadResult info) {
			// Passes the item along with the result, so outer knows which item the result belongs
			// to.
			outer.onTrackInfoLoaded(item, info);
		}
		@Override
		public final void onError(String message, int code) {
		    // Only reading and source errors store the message. Any other code is dropped.
		    if (code == LoadTrackInfoTask.ERROR_READING) {
		      outer.loadErrorMessage = message;
		    } else if (code == LoadTrackInfoTask.ERROR_SOURCE) {
		      outer.loadErrorMessage = message;
		    }
		}
	}
