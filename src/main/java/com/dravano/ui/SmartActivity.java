/*
 * Empty abstract base that SplashScreen extends, adding nothing to MirageActivity.
 */
package com.dravano.ui;

import com.priberio.mirage.app.MirageActivity;

public abstract class SmartActivity extends MirageActivity
{
}
