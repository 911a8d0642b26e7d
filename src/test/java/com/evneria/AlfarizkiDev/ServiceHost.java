package com.evneria.AlfarizkiDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric leaves to tests: the services the app starts are run as
 * Android runs them, and local broadcasts are caught.
 */
final class ServiceHost {

    /**
     * LocalBroadcastManager is a process singleton that would outlive the test's application.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // This lets intents that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts are delivered from the main looper, so intents only appear here
                // after it idles.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Each started intent goes to onStartCommand of its service's one running instance; then the
     * IntentServices' worker loopers and the main looper run, until nothing more is started.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
        for (boolean started = true; started; ) {
            // Runs posts made before the first start, and those from the previous round's worker
            // loopers.
            shadowOf(Looper.getMainLooper()).idle();
            started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    // One instance per class name is created and reused across all rounds.
                    running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                }
                // Every intent is delivered with flags 0 and startId 1.
                running.get(name).withIntent(intent).startCommand(0, 1);
            }
            for (ServiceController<? extends Service> service : running.values()) {
                // Draining each service's worker looper lets queued onHandleIntent calls run; that
                // work may start more services, so the outer loop repeats.
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            }
        }
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        // Runs what onDestroy posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For work on threads of the app's own: runs the main looper until the condition holds.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 500 tries of 10 ms, about 5 s; on timeout it returns without
        // failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
