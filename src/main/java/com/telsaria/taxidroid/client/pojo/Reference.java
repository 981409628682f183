/*
 * Defines one reference a job can carry: its value plus input rules such as the mandatory flag,
 * option list, optionsBuff map, default option, pattern, list-only restriction and tooltip.
 */
package com.telsaria.taxidroid.client.pojo;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

public class Reference implements Serializable {
	private static final long serialVersionUID = 3537121598605549524L;

	public UUID id;
	public UUID dependOn;
	public String name;
	public String value;
	public Boolean mandatory;
	public String[] options;
	public Map<String, String[]> optionsBuff;
	public String defaultOption;
	public String pattern;
	public Boolean mustBeInList;
	public Boolean showOptions;
	public String tooltip;
}
