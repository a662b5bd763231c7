/*
 * Stand-in for TrackedActivity of the old Google Analytics "easytracking" SDK, which no Maven
 * registry serves. It is a plain Activity and tracks nothing.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
