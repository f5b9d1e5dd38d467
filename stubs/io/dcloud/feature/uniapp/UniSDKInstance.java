/*
 * Stand-in for the uni-app runtime's page instance: the host hands each module one, and the
 * modules ask it only for the Android Context.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
