package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's compat activity, which no reachable registry serves.
 * The app only extends it, so a plain Activity is all it needs to be.
 */
public class c extends Activity {
}
