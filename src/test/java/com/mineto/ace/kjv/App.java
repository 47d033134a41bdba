/*
 * Robolectric helpers shared by the tests. launch builds ActivityWelcome and returns the intent it
 * started. startReader first makes AsyncTasks run inline, then builds ActivityMain from that
 * intent and drains the main looper, so a test sees a loaded screen. next checks the last started
 * intent and replays it into a new activity, and actionMode reads a private field by reflection.
 */
package com.mineto.ace.kjv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

/**
 * Test helper: starts screens the way the app does and runs their background work to the end.
 */
public final class App {

    private App() {
    }

    /** AsyncTasks run at once on the calling thread; their results wait on the main looper. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    }

    public static void idle() {
        // Runs all main-looper work that is due now, such as posted callbacks and task results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences("kjv_preferences", Context.MODE_PRIVATE);
    }

    /** Starts ActivityWelcome (with the given extras, or none) and returns the intent it sends. */
    public static Intent launch(Intent extras) {
        // The given intent is reused and retargeted, so the caller's Intent is changed.
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(context(), ActivityWelcome.class);
        Activity welcome = Robolectric.buildActivity(ActivityWelcome.class, intent).setup().get();
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next intent or null.
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** The reader opened from the app's start, its book loaded. */
    public static ActivityController<ActivityMain> startReader(Intent extras) {
        // Must come before the build so that the reader's tasks run inline.
        runTasksInline();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, launch(extras)).setup();
        idle();
        return controller;
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compares class names from the component; a null intent or a different screen fails the
        // test and shows the intent.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    public static ListView readerList(ActivityMain main) {
        return main.findViewById(R.id.contentList);
    }

    /**
     * The action mode that selecting rows opened, which the screen keeps in its field actionMode.
     * Its items sit in the overflow, where no view can be tapped.
     */
    public static ActionMode actionMode(Activity activity) {
        try {
            // getDeclaredField looks only at the runtime class, so the field must be declared
            // there and not inherited.
            java.lang.reflect.Field field = activity.getClass().getDeclaredField("actionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the list's row at the given adapter position. */
    public static String row(ListView list, int position) {
        return String.valueOf(list.getAdapter().getItem(position));
    }
}
