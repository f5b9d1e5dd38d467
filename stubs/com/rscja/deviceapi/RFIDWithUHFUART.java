/*
 * Stand-in for the reader SDK: the handheld's built-in UHF reader, powered on by init.
 */
package com.rscja.deviceapi;

public class RFIDWithUHFUART extends RFIDWithUHFBase {
    public boolean isPowerOn() {
        return connected();
    }
}
