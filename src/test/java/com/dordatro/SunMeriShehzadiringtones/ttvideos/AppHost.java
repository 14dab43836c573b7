package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in tests and in StartApp: the real bound services get their binders
 * registered, and started-service intents are delivered to the services as the system would.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, as the system keeps, so later intents reach the same
     * service.
     */
    public final Map<Class<?>, Service> running = new HashMap<>();
    public SoundboardService player;
    public AudioCacheService cache;
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    public AppHost() {
        // Created up front and kept running, so every bind and start reaches these two instances.
        player = Robolectric.buildService(SoundboardService.class).create().get();
        running.put(SoundboardService.class, player);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class, cache);
        // The player answers every bind but the cache's, which names the cache service alone.
        ComponentName playerName = new ComponentName(app, SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(playerName, player.onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.onBind(cacheIntent));
        // Recorded so that deliver skips these intents when Robolectric lists them as started.
        bindIntents.add(new Intent.FilterComparison(cacheIntent));
        // Must match the activity's bind intent. FilterComparison compares action, data, type,
        // component and categories, not extras.
        bindIntents.add(new Intent.FilterComparison(new Intent(
                "com.dordatro.SunMeriShehzadiringtones.ttvideos.soundboard.action.START", null, app, SoundboardService.class)));
    }

    public Audioplayer_1600676064_3a35e56246 launch() {
        ActivityController<Audioplayer_1600676064_3a35e56246> controller =
                Robolectric.buildActivity(Audioplayer_1600676064_3a35e56246.class).setup();
        // Settling after setup runs the services the activity started while it was created.
        settle();
        return controller.get();
    }

    /** The row views of the activity's list, in order. */
    public static List<View> rows(Audioplayer_1600676064_3a35e56246 activity) {
        // Only the rows the layout has created are listed.
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            views.add(rows.getChildAt(i));
        }
        return views;
    }

    /** Runs posted work and delivers started services until nothing is left. */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        // The 100-round cap stops services that keep starting one another. When the cap is
        // reached, settle returns without error.
        for (int round = 0; round < 100; round++) {
            // Posted work may start services, so it runs before each check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /** Delivers one started intent: to the running instance, or to a new one. */
    public void deliver(Intent intent) {
        // Robolectric lists the activity's bind intents among the started ones; a bind starts nothing.
        if (bindIntents.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        try {
            // Only explicit intents can be delivered; the class comes from the component.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = running.get(serviceClass);
            if (service != null) {
                // Each delivery gets a new start id, as from the system.
                service.onStartCommand(intent, 0, ++startId);
                return;
            }
            service = (Service) Robolectric.buildService(serviceClass.asSubclass(Service.class), intent)
                    .create().startCommand(0, ++startId).get();
            if (service instanceof IntentService) {
                // The worker thread stops the service once the intent is handled.
                long end = System.currentTimeMillis() + 10000;
                while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(5);
                }
                // Destroyed even when the wait timed out.
                service.onDestroy();
            } else {
                // Other services keep running and get later intents.
                running.put(serviceClass, service);
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            // An unknown class or an interrupted wait fails the test.
            throw new IllegalStateException(e);
        }
    }
}
