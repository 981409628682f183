/*
 * Gives each position source a fixed integer id through IdEnum, spaced by hundreds from UNKNOWN at
 * 0.
 */
package com.telsaria.taxidroid.entity.enums;

public enum PositionSource implements IdEnum {
    UNKNOWN(0),
    GPS(100),
    WIFI(200),
    MOBILE_NETWORK(300);
    
    private int id;
    
    PositionSource(int id) {
        this.id = id;
    }
    
    @Override    
    public int getId() {
        return id;
    }
}
