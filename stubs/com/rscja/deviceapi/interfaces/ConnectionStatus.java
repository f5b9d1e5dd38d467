/*
 * Stand-in for the reader SDK: a reader's connection state, with the code a page sees.
 */
package com.rscja.deviceapi.interfaces;

public enum ConnectionStatus {
    DISCONNECTED(0), CONNECTED(1), CONNECTING(2);

    private final int value;

    ConnectionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
