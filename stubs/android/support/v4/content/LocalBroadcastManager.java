/*
 * Stand-in for the support-library class android.support.v4.content.LocalBroadcastManager (the
 * real library is not served by any registry here). Only the members this project calls.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Delivers broadcasts inside this process: each intent goes to every registered receiver whose
 * IntentFilter matches it, posted to the main thread. Receivers may be registered and broadcasts
 * sent from any thread.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final ArrayList<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(appContext.getMainLooper());
    }

    /** Returns the manager of the context's application, creating it on first use. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Replaced when the application context changes, which drops all registrations; the
        // library keeps its first instance for the whole process.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Removes every registration of the receiver; broadcasts already posted to it are dropped. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().receiver == receiver) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Posts the intent to the main thread for every receiver whose filter matches its action,
     * type, data and categories.
     *
     * @return true when at least one receiver matched
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final ArrayList<Registration> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(registration);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration target : targets) {
                    boolean registered;
                    synchronized (registrations) {
                        registered = registrations.contains(target);
                    }
                    if (registered) {
                        target.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
