/*
 * Drives the app from its launcher activity under Robolectric with native graphics. It starts
 * BackendStandIn on a free port and points the backend.url and storage.url properties at it. It
 * then idles the main looper in 100 ms steps for up to 15 s, clicking the first Button of each
 * newly shown dialog, until the app starts its next activity, which it starts in turn. It waits up
 * to 15 s for UserData to load the lessons. Each screen is drawn into a PNG file numbered in the
 * order it was saved.
 */
package com.bralezo.standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Button;

import com.bralezo.ecommerce.affiliates.model.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part (Android, here Robolectric) and no more. It starts the backend
 * stand-in, launches the launcher activity the manifest names, closes the splash ad as a user
 * would, follows the app to its next activity and saves a PNG of each screen under target/screens/.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    private int screens = 0;

    @Test
    public void start() throws Exception
    {
        BackendStandIn backend = BackendStandIn.start(0);
        System.setProperty("backend.url", backend.backendUrl());
        System.setProperty("storage.url", backend.storageUrl());
        Say("backend stand-in at " + backend.baseUrl());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Start(launch);

        Dialog splash = null;
        Intent next = null;
        long end = System.currentTimeMillis() + 15000;
        while (next == null && System.currentTimeMillis() < end)
        {
            Idle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != splash && dialog.isShowing())
            {
                splash = dialog;
                Save("splash-ad", dialog.getWindow().getDecorView());
                Say("splash ad shown; the user closes it");
                FindButton(dialog.getWindow().getDecorView()).performClick();
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null)
        {
            throw new AssertionError("the launch screen started no activity");
        }

        activity = Start(next);
        long loaded = System.currentTimeMillis() + 15000;
        while (!UserData.Instance().RetrieveLessonsCompleted() && System.currentTimeMillis() < loaded)
        {
            Idle(100);
        }
        Idle(300);
        Say("lesson config loaded: " + UserData.Instance().RetrieveLessonsCompleted() + ", "
                + UserData.Instance().GetLessonsCount() + " lessons");
        Save(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        backend.stop();
    }

    private Activity Start(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Say("started " + type.getName());
        Idle(200);
        View blinking = activity.findViewById(com.bralezo.adlib.R.id.Loading);
        if (blinking != null)
        {
            WaitUntilShown(activity.getWindow().getDecorView(), blinking);
        }
        Save(type.getSimpleName(), activity.getWindow().getDecorView());
        return activity;
    }

    private static void Idle(long millis) throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets frames pass until the blinking view is in its shown phase, as a user sees it. */
    private static void WaitUntilShown(View window, View blinking)
    {
        Transformation now = new Transformation();
        for (int frame = 0; frame < 100; frame++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            blinking.getAnimation().getTransformation(FrameTime(window), now);
            if (now.getAlpha() > 0.9f) return;
        }
        throw new AssertionError("the blinking view never showed");
    }

    /** What a frame does before it draws: the window's views draw at the clock's time. */
    private static long FrameTime(View window)
    {
        long time = SystemClock.uptimeMillis();
        ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", time);
        return time;
    }

    private static View FindButton(View view)
    {
        if (view instanceof Button) return view;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = FindButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void Save(String name, View view) throws Exception
    {
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++screens, name));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Say("screen saved: " + file.getPath());
    }

    private static void Say(String line)
    {
        System.out.println("[start] " + line);
    }
}
