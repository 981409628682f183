/*
 * Pairs a special instruction's type id, name and value with its field definition.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;
import java.util.UUID;

public class SpecialInstruction implements Serializable {

	public UUID typeId;
	public String name;
	public String value;
	public SpecialInstructionField field;
}
