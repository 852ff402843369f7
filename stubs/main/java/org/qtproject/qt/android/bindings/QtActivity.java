package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's QtActivity, which no registry here serves: a plain Activity, so that the app's
 * activities compile and start without Qt's native program.
 */
public class QtActivity extends Activity
{
}
