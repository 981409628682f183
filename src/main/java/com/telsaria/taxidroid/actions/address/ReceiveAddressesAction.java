/*
 * Boxed Doubles, so the coordinates stay null until setCoordinates is called; subclasses read them
 * when the action runs.
 */
package com.telsaria.taxidroid.actions.address;

import com.telsaria.taxidroid.actions.WsAction;

/**
 * Fetches the addresses at a point, set with setCoordinates before each run.
 */
public abstract class ReceiveAddressesAction<T> extends WsAction<T[]> {
    protected Double latitude;

    protected Double longitude;

    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
