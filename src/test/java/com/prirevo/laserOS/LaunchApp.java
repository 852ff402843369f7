package com.prirevo.laserOS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app as Android's launcher does, from the manifest's MAIN/LAUNCHER entry,
 * and prints what came up. `mvn test -Dtest=LaunchApp` runs it; its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
    /** Resolves this package's launch intent and takes its activity through create, start and resume. */
    public static Activity launch() throws ClassNotFoundException
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void start() throws Exception
    {
        Activity activity = launch();
        System.out.println("Started " + activity.getClass().getName() + " of " + activity.getPackageName());
    }
}
