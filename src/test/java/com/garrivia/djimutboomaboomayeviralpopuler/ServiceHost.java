package com.garrivia.djimutboomaboomayeviralpopuler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves out: it records the services an app
 * starts without running them. This runs them as Android does: one instance per service class,
 * created on its first start; onStartCommand on the main thread (an IntentService then handles
 * the intent on its own worker thread); onDestroy once the service has stopped itself.
 */
final class ServiceHost {
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    private static Application application;
    private static int startId;

    private ServiceHost() {
    }

    /**
     * Delivers one started-service intent to its service.
     */
    static Service deliver(Intent intent) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            lastStartIds.clear();
        }
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            running.put(cls, service);
        }
        ShadowService shadow = shadowOf(service);
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        int stopSelfId = shadow.getStopSelfId();
        lastStartIds.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
        // stopSelf() without a start id stops the service at once
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
            destroy(service);
        }
        return service;
    }

    /**
     * Runs the main looper, every recorded service start and the IntentService workers until
     * nothing more happens.
     */
    static void runAll() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = app.getNextStartedService();
            if (next != null) {
                deliver(next);
                continue;
            }
            for (Service service : new ArrayList<>(running.values())) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    if (shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                        destroy(service);
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (app.peekNextStartedService() == null) {
                return;
            }
        }
    }

    private static void destroy(Service service) {
        running.remove(service.getClass());
        lastStartIds.remove(service);
        service.onDestroy();
    }
}
