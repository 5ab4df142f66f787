/*
 * Opens a store page for the id held in one string resource, choosing the Amazon, Samsung or
 * Google Play route from the device.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1613987384_37e4f8ec90 {
    public void runIntent(Context appContext) {
        String id = appContext.getApplicationContext().getResources().getString(R.string.Googleplay_1613987384_37e4f8ec90_sublink);
        if (MarketLauncher.isAmazon()) {
            String appId = MarketLauncher.toAmazonId(id);
            // An id that gives no Amazon app id shows a toast instead of opening anything.
            if (appId.length() == 0) {
                Toast.makeText(appContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            } else
                MarketLauncher.openMarket(appContext, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
        } else if (MarketLauncher.isSamsung()) {
            id = MarketLauncher.resolveSamsungLink(appContext, id);
            // A null or empty Samsung link does nothing at all, with no toast.
            if (id != null && !id.equals("")) {
                MarketLauncher.openMarket(appContext, id, id);
            }
        } else {
            MarketLauncher.openMarket(appContext, "market://" + id,
                    ((id.startsWith("details?") || id.startsWith("developer?")) ? "http://play.google.com/store/apps/" :
                            (id.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + id);
        }
    }
}
