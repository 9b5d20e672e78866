/*
 * A test creates one AppHost, lets the app act, then calls settle until started services and
 * posted work are exhausted. The same service instance answers both binding and starting, because
 * bindable and settle both go through service, which keeps one instance per class. IntentServices
 * are the exception: each started intent gets a fresh instance that is created, handled and
 * destroyed at once.
 */
package com.mivorio.dev453956.app976468;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the Android host's part under Robolectric: binds the app's bound services to the intents it
 * binds them with, delivers the intents the app starts services with (an IntentService runs its
 * work at once), runs AsyncTasks in place and idles the main looper. Each new host starts with no
 * local broadcast receivers left from earlier tests.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by binding and starting.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    AppHost() {
        // Runs before any service is created below, so whatever those services register goes to
        // the fresh manager.
        freshBroadcasts();
        // Runs AsyncTask work on the calling thread, so results are ready once the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    /**
     * Robolectric resets the framework between tests but not the support LocalBroadcastManager, a
     * static singleton that keeps the receivers of earlier tests' services and screens; dropping it
     * makes the next getInstance start empty.
     */
    static void freshBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // The field is static, so the target object is null.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric binds by intent, so each intent the app binds this service with is registered. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        for (String action : actions) {
            // The intent must equal the one the app binds with, so each action needs its own
            // registration.
            Intent intent = new Intent("com.mivorio.dev453956.app976468." + action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    service(cls).onBind(intent));
        }
    }

    /** The running instance of a started or bound service, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        // Created and onCreate'd on first use, never started through the controller.
        return (S) running.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Delivers started services' intents and idles the main looper until nothing is left. */
    @SuppressWarnings("unchecked")
    void settle() {
        for (int startId = 1; ; startId++) {
            // Idling first runs posted work that may start more services; idling before the null
            // check also delivers whatever the last service posted.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    // A fresh IntentService per intent, handled synchronously on the test thread
                    // and destroyed afterwards.
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
                } else {
                    // Ordinary services get the shared instance and start ids that count up from
                    // 1. The loop only ends when no more intents are started.
                    service(cls).onStartCommand(intent, 0, startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
