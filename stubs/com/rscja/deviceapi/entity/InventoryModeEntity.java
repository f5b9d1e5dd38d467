/*
 * Stand-in for the reader SDK: what an inventory reports of each tag. Mode 0 EPC, 1 EPC and TID,
 * 2 EPC, TID and userLength USER words from userOffset.
 */
package com.rscja.deviceapi.entity;

public class InventoryModeEntity {
    private final int mode;
    private final int userOffset;
    private final int userLength;

    public InventoryModeEntity(int mode, int userOffset, int userLength) {
        this.mode = mode;
        this.userOffset = userOffset;
        this.userLength = userLength;
    }

    public int getMode() {
        return mode;
    }

    public int getUserOffset() {
        return userOffset;
    }

    public int getUserLength() {
        return userLength;
    }
}
