/*
 * Stand-in for the reader SDK: the antennas of a four-antenna reader, numbered 1 to 4.
 */
package com.rscja.deviceapi.enums;

public enum AntennaEnum {
    ANT1(1), ANT2(2), ANT3(3), ANT4(4);

    private final int value;

    AntennaEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The antenna with that number, or null when the reader has none. */
    public static AntennaEnum getValue(int value) {
        for (AntennaEnum antenna : values()) {
            if (antenna.value == value) {
                return antenna;
            }
        }
        return null;
    }
}
