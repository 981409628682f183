/*
 * Gives each login field type a fixed integer id through IdEnum, independent of declaration order.
 */
package com.telsaria.taxidroid.client.ws.pojo.enums;

import com.telsaria.taxidroid.entity.enums.IdEnum;

public enum LoginFieldType implements IdEnum {
    ACCOUNT(10),
    PIN(20),
    CALLER(30),
    ACCOUNT_PASSWORD(40);
    
    private int id;
    
    LoginFieldType(int id) {
        this.id = id;
    }
    
    public int getId() {
        return id;
    }
}
