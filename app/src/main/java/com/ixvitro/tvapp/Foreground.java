package com.ixvitro.tvapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app goes to the foreground (its first activity starts) or to the
 * background (its last started activity stops), from the activity lifecycle callbacks. The app has
 * no Application class, so the first get() registers the callbacks.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public interface Binding {
        void unbind();
    }

    private static Foreground instance;
    private static Application registeredWith;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    // Only activities started since the callbacks were registered: one stopping that was started before is not counted.
    private final Set<Activity> startedActivities = new HashSet<>();

    public static Foreground get(Application application) {
        if (instance == null || registeredWith != application) {
            instance = new Foreground();
            registeredWith = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public Binding addListener(final Listener listener) {
        listeners.add(listener);
        return new Binding() {
            @Override
            public void unbind() {
                listeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean first = startedActivities.isEmpty();
        if (startedActivities.add(activity) && first)
            for (Listener listener : listeners)
                listener.onBecameForeground();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities.remove(activity) && startedActivities.isEmpty())
            for (Listener listener : listeners)
                listener.onBecameBackground();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
