/*
 * Names a bookable service by its UUID and a description.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;
import java.util.UUID;

public class JobService implements Serializable {
    private static final long serialVersionUID = 6714377922689515454L;

    public UUID id;
    public String description;

    /**
     * Returns the description, so anything that renders this object as text shows it.
     */
    @Override
    public String toString() {
        return description;
    }
}
