/*
 * Stand-in for the reader SDK: whether one antenna takes part in inventory.
 */
package com.rscja.deviceapi.entity;

import com.rscja.deviceapi.enums.AntennaEnum;

public class AntennaState {
    private final AntennaEnum antennaName;
    private final boolean enable;

    public AntennaState(AntennaEnum antennaName, boolean enable) {
        this.antennaName = antennaName;
        this.enable = enable;
    }

    public AntennaEnum getAntennaName() {
        return antennaName;
    }

    public boolean isEnable() {
        return enable;
    }
}
