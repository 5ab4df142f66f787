package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens an app store's page: the store app where one is installed, else its web address.
 */
final class MarketLauncher {
    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLauncher() {
    }

    static boolean isAmazon() {
        return "amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @param id a store sub-link such as "details?id=com.example.app"
     * @return the package it names, or "" for any other sub-link
     */
    static String toAmazonId(String id) {
        if (id == null || !id.startsWith(DETAILS_PREFIX)) return "";
        String appId = id.substring(DETAILS_PREFIX.length());
        int end = appId.indexOf('&');
        return end >= 0 ? appId.substring(0, end) : appId;
    }

    /**
     * @return the Samsung store's link to the package that a details sub-link names, or null
     */
    static String resolveSamsungLink(Context context, String id) {
        String appId = toAmazonId(id);
        return appId.length() > 0 ? "samsungapps://ProductDetail/" + appId : null;
    }

    /**
     * Views uri, or webUrl where no installed app can view uri.
     */
    static void openMarket(Context context, String uri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(webUrl));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
