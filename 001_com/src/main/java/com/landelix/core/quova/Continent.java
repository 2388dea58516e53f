/*
 * Translates between continent constants, their free-text names and one-byte codes. parse accepts
 * names with spaces and any letter case. fromByte and toByte share the codes 1 to 8 in declaration
 * order, so a byte written by toByte reads back as the same constant.
 */
package com.landelix.core.quova;

public enum Continent {
    AFRICA,
    ANTARTICA,
    ASIA,
    AUSTRALIA,
    EUROPE,
    NORTH_AMERICA,
    OCEANIA,
    SOUTH_AMERICA;

    public static Continent parse(String s) {
        // Turns "north america" into NORTH_AMERICA. A null argument throws NullPointerException
        // here, while an unmatched name is caught below and gives null.
        s = s.replace(' ', '_').toUpperCase();
        try {
            return valueOf(s);
        } catch(IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Any byte outside 1 to 8, including 0, maps to null.
     */
    public static Continent fromByte(byte b) {
        switch(b) {
            case 1:
                return AFRICA;
            case 2:
                return ANTARTICA;
            case 3:
                return ASIA;
            case 4:
                return AUSTRALIA;
            case 5:
                return EUROPE;
            case 6:
                return NORTH_AMERICA;
            case 7:
                return OCEANIA;
            case 8:
                return SOUTH_AMERICA;
            default:
                return null;
        }
    }

    public byte toByte() {
        switch(this) {
            case AFRICA:
                return 1;
            case ANTARTICA:
                return 2;
            case ASIA:
                return 3;
            case AUSTRALIA:
                return 4;
            case EUROPE:
                return 5;
            case NORTH_AMERICA:
                return 6;
            case OCEANIA:
                return 7;
            case SOUTH_AMERICA:
                return 8;
            default:
                return (byte) 0;
        }
    }
}
