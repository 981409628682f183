/*
 * One login field with its key, label, current value and a validity flag.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.ws.pojo.enums.LoginFieldType;

public class LoginField {
    public LoginFieldType key;
    public String label;
    public String currentValue;
    /**
     * Primitive boolean, so it reads false when the reply omits it.
     */
    public boolean valid;
}
