/*
 * Empty subclass of the Qt Android activity that LaserOsActivity extends; it adds no behaviour.
 */
package com.prirevo.laserOS;

import org.qtproject.qt.android.bindings.QtActivity;

public class LdQtActivity extends QtActivity
{
}
