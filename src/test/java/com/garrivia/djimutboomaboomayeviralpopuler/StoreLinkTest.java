/*
 * Checks under Robolectric which store link runIntent opens for the app's own package. A store is
 * faked by registering an activity that handles VIEW intents for one URI scheme, and the result is
 * read from the data of the next started activity. With no matching handler the web details page
 * is expected; once a handler exists, the scheme link is expected with NEW_TASK set. Other tests
 * change the reported manufacturer to expect another link, or swap in a developer-page sublink
 * that should start nothing and show a toast.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String PACKAGE = "com.garrivia.djimutboomaboomayeviralpopuler";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a fake activity so the package manager can resolve ACTION_VIEW with the DEFAULT
     * category for URIs of this scheme; for example, "market" gives component
     * store.market/store.market.Main.
     */
    private void installStore(String scheme) {
        ComponentName store = new ComponentName("store." + scheme, "store." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /**
     * Pops the next started activity, so each call consumes one start; null means nothing was
     * started.
     */
    private Uri opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void opensTheStoreAppOrItsWebPage() {
        new Googleplay_1613987384_37e4f8ec90().runIntent(app);
        // No store is installed yet, so the web link is expected.
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE), opened());

        installStore("market");
        new Googleplay_1613987384_37e4f8ec90().runIntent(app);
        // Read directly rather than through opened() because the flags are checked too.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), intent.getData());
        // Masking tests only the NEW_TASK bit, so other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void amazonDeviceOpensAmazonStoreOrToastsForADeveloperLink() {
        ShadowBuild.setManufacturer("Amazon");
        installStore("amzn");
        new Googleplay_1613987384_37e4f8ec90().runIntent(app);
        assertEquals(Uri.parse("amzn://apps/" + PACKAGE), opened());

        // Only the sublink id gets the developer-page string; every other id defers to the real
        // resources.
        Resources developerLink = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1613987384_37e4f8ec90_sublink ? "developer?id=Garrivia" : super.getString(id);
            }
        };
        // Returning itself from getApplicationContext keeps the swapped resources visible through
        // that call as well.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return developerLink;
            }
        };
        new Googleplay_1613987384_37e4f8ec90().runIntent(context);
        // Under this manufacturer a developer link is expected to start no activity and to show
        // the unable-to-open toast.
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungDeviceOpensSamsungStore() {
        ShadowBuild.setManufacturer("samsung");
        // No handler is installed here, yet the samsungapps link is still expected.
        new Googleplay_1613987384_37e4f8ec90().runIntent(app);
        assertEquals(Uri.parse("samsungapps://ProductDetail/" + PACKAGE), opened());
    }
}
