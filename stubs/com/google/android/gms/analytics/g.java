// Stand-in for the analytics library, which cannot be had: the activity start and stop
// reports are logged (tag "Analytics") instead of being sent.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class g {
    private static final g instance = new g();

    public static g a(Context context) {
        return instance;
    }

    /** Activity start. */
    public void a(Activity activity) {
        Log.i("Analytics", "start " + activity.getClass().getName());
    }

    /** Activity stop. */
    public void c(Activity activity) {
        Log.i("Analytics", "stop " + activity.getClass().getName());
    }
}
