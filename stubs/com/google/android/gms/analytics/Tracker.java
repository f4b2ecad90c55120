// Stand-in for the analytics library's tracker, which cannot be had: a hit is "sent" by
// logging it (tag "Analytics").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("Analytics", "hit " + hit);
    }
}
