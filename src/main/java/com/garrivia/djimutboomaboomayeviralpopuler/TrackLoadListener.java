package com.garrivia.djimutboomaboomayeviralpopuler;

/**
 * Listener for a load operation for an {@link AudioItem}.
 */
final class TrackLoadListener implements LoadTrackInfoTask.LoadListener {
	final AudioItem item; final Audioplayer_1613986988_d543fc2bb7 outer;
		TrackLoadListener(final com.garrivia.djimutboomaboomayeviralpopuler.Audioplayer_1613986988_d543fc2bb7 arg0, final AudioItem createdItem) {
			super(); outer = arg0;
			item = createdItem;
		}
		@Override
		public final void onLoadResult(LoadResult info) {
			// Passes the item along with the result, so outer knows which item the result belongs
			// to.
			outer.onTrackInfoLoaded(item, info);
		}
		@Override
		public final void onError(String message, int code) {
		    // Only codes -3 and -1 store the message. Any other code is dropped.
		    if ((code == -3)) {
		      outer.loadErrorMessage = message;
		    } else if (code == -1) {
		      outer.loadErrorMessage = message;
		    }
		}
	}
