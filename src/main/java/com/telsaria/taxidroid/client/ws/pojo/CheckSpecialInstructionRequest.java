/*
 * Request body sending a list of special instructions for a check by the server.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.SpecialInstruction;

import java.util.List;

public class CheckSpecialInstructionRequest {
    public List<SpecialInstruction> instructions;
}
