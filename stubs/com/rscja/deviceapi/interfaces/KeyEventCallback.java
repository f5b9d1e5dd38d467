/*
 * Stand-in for the reader SDK: told when the reader's trigger key goes down and up.
 */
package com.rscja.deviceapi.interfaces;

public interface KeyEventCallback {
    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);
}
