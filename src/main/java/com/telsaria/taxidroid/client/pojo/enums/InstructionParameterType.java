/*
 * Lists the data types an instruction parameter can take, each bound to a fixed numeric id spaced
 * by tens, which getId returns instead of the ordinal.
 */
package com.telsaria.taxidroid.client.pojo.enums;

import com.telsaria.taxidroid.entity.enums.IdEnum;

public enum InstructionParameterType implements IdEnum{

    STRING(10),
    INTEGER(20),
    FLOAT(30),
    BOOLEAN(40),
    DATE(50),
    ENUM(60);

    private int id;

    private InstructionParameterType(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
