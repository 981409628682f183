/*
 * Contract for enums that expose a stable integer id through getId().
 */
package com.telsaria.taxidroid.entity.enums;

public interface IdEnum {
    int getId();
}
