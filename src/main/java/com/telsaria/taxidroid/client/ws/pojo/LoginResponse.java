/*
 * Reply to any login. On OK, ClientWsManager copies sessionId into the context. The instructions
 * map is rebuilt with UUID keys and SpecialInstructionField elements through configDeserializer.
 */
package com.telsaria.taxidroid.client.ws.pojo;

import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.pojo.Reference;
import com.telsaria.taxidroid.client.pojo.SpecialInstructionField;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;

import java.util.Map;
import java.util.UUID;

public class LoginResponse extends BaseResponse{
    public UUID sessionId;
    public JobService[] services;
    public PaymentType[] paymentTypes;
    public Reference[] references;
    public SystemSettings settings;
    public LoginField[] loginFields;
    public Map<UUID, SpecialInstructionField[]> instructions;
}
