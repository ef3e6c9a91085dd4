package com.taltarex.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The parts of Android's host that Robolectric leaves to the test: a bound service of the app is
 * created and hands over its binder, and the launcher activity comes from the manifest.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates RunService and answers each bindService for it with its binder. */
    static RunService runService() {
        RunService service = Robolectric.buildService(RunService.class).create().get();
        Intent intent = new Intent(app(), RunService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), RunService.class), service.onBind(intent));
        return service;
    }

    /** Starts the activity that the manifest names for MAIN/LAUNCHER and lets its looper run. */
    static Activity launch() throws Exception {
        runService();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // the start-up database task runs on a thread of its own and holds the database lock
        long end = System.currentTimeMillis() + 60000;
        while (((OpenScreen) activity).dbTask.getStatus() != AsyncTask.Status.FINISHED
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
