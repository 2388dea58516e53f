/*
 * Names connection kinds, from specific link technologies to three unknown tiers, with no
 * behaviour.
 */
package com.landelix.core.quova;

public enum ConnectionType {
    OCX,
    TX,
    CONSUMER_SATELLITE,
    FRAMERELAY,
    DSL,
    CABLE,
    ISDN,
    DIALUP,
    FIXED_WIRELESS,
    MOBILE_WIRELESS,
    UNKNOWN_LOW,
    UNKNOWN_MEDIUM,
    UNKNOWN_HIGH
}
