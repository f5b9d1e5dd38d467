/*
 * Stand-in for the reader SDK: the A4 four-antenna reader, opened by init, with a buzzer and a
 * LED.
 */
package com.rscja.deviceapi;

import android.util.Log;

public class RFIDWithUHFA4 extends RFIDWithUHFBase {
    public void buzzer() {
        if (connected()) {
            Log.i("RFIDWithUHFA4", "buzzer");
        }
    }

    public void led() {
        if (connected()) {
            Log.i("RFIDWithUHFA4", "led");
        }
    }
}
