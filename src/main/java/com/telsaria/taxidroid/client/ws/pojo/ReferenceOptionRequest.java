/*
 * Request body asking for reference option values tied to a master value and entity.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import java.util.UUID;

public class ReferenceOptionRequest {
    public String masterValue;
    public UUID entityId;
}
