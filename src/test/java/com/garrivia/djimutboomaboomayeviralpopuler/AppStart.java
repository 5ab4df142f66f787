package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host here: starts each launcher activity as Android does, runs the
 * services it starts, and prints each screen's title and the tracks it lists.
 * Run alone: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(cls, new Intent(launcher).setClass(app, cls)).setup().get();
            ServiceHost.runAll();
            System.out.println(screen.getTitle());
            for (String title : AudioPlayerScreenTest.listed(screen)) {
                System.out.println("  " + title);
            }
        }
    }
}
