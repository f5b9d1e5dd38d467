/*
 * Stand-in for the reader SDK: the power of one antenna, in dBm.
 */
package com.rscja.deviceapi.entity;

import com.rscja.deviceapi.enums.AntennaEnum;

public class AntennaPowerEntity {
    private final AntennaEnum ant;
    private final int power;

    public AntennaPowerEntity(AntennaEnum ant, int power) {
        this.ant = ant;
        this.power = power;
    }

    public AntennaEnum getAnt() {
        return ant;
    }

    public int getPower() {
        return power;
    }
}
