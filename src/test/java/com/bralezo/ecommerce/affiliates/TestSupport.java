package com.bralezo.ecommerce.affiliates;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.standin.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in on this machine, a clean app state per test, and a
 * bounded wait that keeps the main looper running.
 */
public final class TestSupport
{
    private static BackendStandIn backend;
    private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

    /**
     * Starts the backend stand-in once on 127.0.0.1 (any free port), points the app at it through
     * the backend.url and storage.url system properties, brings it back up and forgets what it
     * received.
     */
    public static BackendStandIn backend() throws Exception
    {
        if (backend == null)
        {
            backend = BackendStandIn.start(0);
        }
        System.setProperty("backend.url", backend.backendUrl());
        System.setProperty("storage.url", backend.storageUrl());
        backend.setDown(false);
        backend.clearReceived();
        return backend;
    }

    /**
     * Has the backend stand-in serve the sample config with each text replaced by the one after
     * it, until the standin.config property is cleared.
     */
    public static void serveConfig(String... replacements) throws Exception
    {
        String config = new String(Files.readAllBytes(Paths.get("stubs/backend/config_v1.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.config", file.getPath());
    }

    /**
     * Forgets the singletons the app keeps between screens (UserData with its retry timer, the
     * lesson counter), as a fresh process would.
     */
    public static void resetApp() throws Exception
    {
        Field instance = UserData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        UserData old = (UserData) instance.get(null);
        if (old != null)
        {
            Field timer = UserData.class.getDeclaredField("retrieveLessonsTimer");
            timer.setAccessible(true);
            if (timer.get(old) != null) ((Timer) timer.get(old)).cancel();
        }
        instance.set(null, null);
        Field count = Lesson.class.getDeclaredField("lessonCount");
        count.setAccessible(true);
        count.set(null, 0);
    }

    /**
     * Runs the main looper until the condition holds, for at most timeoutMillis; answers whether
     * it held.
     */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** A profile that is complete and already posted, as a returning user has it. */
    public static final String COMPLETE_PROFILE = "{\"name\":\"Ana\",\"mail\":\"ana@example.com\",\"conditions\":true,\"posted\":true}";

    /**
     * Starts the main screen as a returning user (with this saved profile unless null) and waits
     * until the lesson config has reached the screen (the offer banner shows).
     */
    public static MainActivity startMain(String profile) throws Exception
    {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (profile != null) prefs.putString("user_profile", profile);
        prefs.putBoolean("firstSession", false).commit();
        final MainActivity activity = launch(MainActivity.class, null);
        assertTrue(waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return activity.findViewById(R.id.main_banner).getVisibility() == View.VISIBLE;
            }
        }, 10000));
        return activity;
    }

    /** The screen the main activity shows now. */
    public static Fragment current(MainActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Starts an activity as Android would; closeActivities closes it. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Closes the activities launched in this test, so that their screens' timers stop with it. */
    public static void closeActivities()
    {
        for (ActivityController<?> controller : launched)
        {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        launched.clear();
    }

    /** Whether the analytics stand-in logged this event. */
    public static boolean eventSent(String name)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            if (item.msg.startsWith("logEvent " + name + " ")) return true;
        }
        return false;
    }
}
