/*
 * A checkbox preference that keeps its checked state in SignedStorage under the preference key, so
 * a tampered value reads back as the default and SignedStorage.setUp must run before it loads.
 */
package com.pellevex.license;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class SignedCheckBoxPreference extends CheckBoxPreference {

    public SignedCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignedCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return SignedStorage.getSignedBoolean(getKey(), defaultReturnValue);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        return SignedStorage.putSignedBoolean(getKey(), value);
    }
}
