/*
 * Describes the input field behind a special instruction: its parameter type, name, preference
 * value, mandatory and exists flags, and allowed values.
 */
package com.telsaria.taxidroid.client.pojo;

import com.telsaria.taxidroid.client.pojo.enums.InstructionParameterType;

import java.io.Serializable;
import java.util.UUID;

public class SpecialInstructionField implements Serializable {

    public UUID id;
    public InstructionParameterType parameterType;
    public String name;
    public String preferenceValue;
    public boolean parameterMandatory;
    public boolean parameterExists;
    public String[] values;
}
