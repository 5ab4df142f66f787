/*
 * Drives two audio player screens under Robolectric and checks their track list, the info dialog
 * that tapping a row opens, and the toast shown when a track cannot be read. Each test starts a
 * screen through start, then reads its list with listed or taps a row with tap. It compares what
 * the screen shows with resource arrays or with metadata registered on
 * ShadowMediaMetadataRetriever for the track's path. Metadata and exceptions are registered before
 * the screen starts, so they are in place before any tap reads them.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {
    /**
     * A and B are path stems: appending a row number and ".mp3", as in B + "1.mp3", gives the path
     * string that tags and exceptions are keyed by, which is also the path screen B shows on its
     * Path line.
     */
    private static final String A = "https://example.com/audio/a/track_0", B = "https://example.com/audio/b/track_0";

    /** Starts the screen as Android does and runs the services it starts. */
    static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // list is laid out before listed reads its children; runAll then runs what the screen
        // started before the test inspects it.
        T activity = Robolectric.buildActivity(screen).setup().get();
        ServiceHost.runAll();
        return activity;
    }

    /** The titles that the screen's list shows. */
    static List<String> listed(Activity screen) {
        // Only the row views currently attached to the RecyclerView are read, so titles scrolled
        // out of view are not included, and each row view must be a TextView or the cast fails.
        RecyclerView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void listsArraysThenSavedPlaylist(Class<? extends Activity> screen, int titlesId,
            Function<ContextWrapper, PlaylistStatus> status) {
        // The first start must list the titles array as it is; the second start must list the same
        // titles and report a FRESH status, read with the activity as its context.
        Activity first = start(screen);
        List<String> titles = Arrays.asList(first.getResources().getStringArray(titlesId));
        assertEquals(titles, listed(first));
        Activity again = start(screen);
        assertEquals(titles, listed(again));
        assertEquals(PlaylistStatus.FRESH, status.apply(again));
    }

    @Test
    public void eachScreenListsItsArraysThenItsSavedPlaylist() {
        listsArraysThenSavedPlaylist(Audioplayer_1613947480_213194ac7c.class,
                R.array.Audioplayer_1613947480_213194ac7c_titles, Audioplayer_1613947480_213194ac7c_PlaylistManager::readStatus);
        listsArraysThenSavedPlaylist(Audioplayer_1613986988_d543fc2bb7.class,
                R.array.Audioplayer_1613986988_d543fc2bb7_titles, Audioplayer_1613986988_d543fc2bb7_PlaylistManager::readStatus);
    }

    /**
     * Taps the track and waits until the loader's result removes progress dialog 3; returns the
     * text of info dialog 2, or null if there is none.
     */
    private static String tap(Activity screen, int index) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.track_list);
        list.getChildAt(index).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // Polls at most 1000 times, 10 ms apart (about 10 s), while dialog 3 is still a
        // ProgressDialog; idling the main looper each round delivers the result the loader posts
        // back, which is what removes that dialog.
        for (int i = 0; i < 1000 && shadow.getDialogById(3) instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the loop ran out with the progress dialog still shown.
        assertNull(shadow.getDialogById(3));
        Dialog info = shadow.getDialogById(2);
        // The info dialog is cast to AlertDialog to read its message; a null dialog 2 means the
        // tap opened no info dialog.
        return info == null ? null : shadowOf((AlertDialog) info).getMessage().toString();
    }

    private static void addTags(String path) {
        // Registers four tags for this exact path string; a track path given no tags reads back
        // blanks, as the next test expects.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
    }

    @Test
    public void trackWithTagsShowsThemInInfoDialog() throws InterruptedException {
        addTags(A + "1.mp3");
        addTags(B + "1.mp3");
        // Both screens show Title and Comment lines, but the first adds Year and Description and
        // the second Genre and Path; Comment stays blank because no comment tag is registered.
        assertEquals("Title: Track 1A\nArtist: Artist\nAlbum: Album\nYear: 2021\nComment: \nDescription: Placeholder track 1\n",
                tap(start(Audioplayer_1613947480_213194ac7c.class), 0));
        assertEquals("Title: Track 1B\nArtist: Artist\nAlbum: Album\nGenre: Pop\nComment: \nPath: " + B + "1.mp3\n",
                tap(start(Audioplayer_1613986988_d543fc2bb7.class), 0));
    }

    @Test
    public void trackWithoutTagsShowsBlanksAfterATaggedOne() throws InterruptedException {
        addTags(A + "1.mp3");
        addTags(B + "1.mp3");
        Activity a = start(Audioplayer_1613947480_213194ac7c.class);
        // Tapping the tagged first row beforehand means blank fields for the second row show that
        // no value from the previous track carries over into the next dialog.
        tap(a, 0);
        assertEquals("Title: Track 2A\nArtist: \nAlbum: \nYear: \nComment: \nDescription: Placeholder track 2\n", tap(a, 1));
        Activity b = start(Audioplayer_1613986988_d543fc2bb7.class);
        tap(b, 0);
        assertEquals("Title: Track 2B\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + B + "2.mp3\n", tap(b, 1));
    }

    @Test
    public void unreadableTrackShowsToastAndNoInfoDialog() throws InterruptedException {
        // Each screen's third row (index 2) gets a different exception type; both must end with no
        // info dialog and with the message kept in that screen's own error field.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(A + "3.mp3"), new IllegalArgumentException("no A"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(B + "3.mp3"), new RuntimeException("no B"));
        Audioplayer_1613947480_213194ac7c a = start(Audioplayer_1613947480_213194ac7c.class);
        assertNull(tap(a, 2));
        assertEquals("no A", a.trackInfoError);
        Audioplayer_1613986988_d543fc2bb7 b = start(Audioplayer_1613986988_d543fc2bb7.class);
        assertNull(tap(b, 2));
        assertEquals("no B", b.loadErrorMessage);
        // One toast per screen, two in all; only the latest one's text is compared with the string
        // resource.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
