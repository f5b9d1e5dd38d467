/*
 * Stand-in for the reader SDK: told of every change of a reader's connection state.
 */
package com.rscja.deviceapi.interfaces;

public interface ConnectionStatusCallback<T> {
    void getStatus(ConnectionStatus connectionStatus, T device);
}
