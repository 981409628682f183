/*
 * Holds shared client session state: the session id, the current job, server settings, device info
 * and the services, payment types, references and instructions on offer. ClientModule binds it as
 * an eager singleton, so every injection point shares one instance. As a HashMap it also stores
 * any extra values by string key.
 */
package com.telsaria.taxidroid.client.app;

import com.telsaria.taxidroid.client.pojo.DeviceInfo;
import com.telsaria.taxidroid.client.pojo.Job;
import com.telsaria.taxidroid.client.pojo.JobService;
import com.telsaria.taxidroid.client.pojo.Reference;
import com.telsaria.taxidroid.client.pojo.SpecialInstructionField;
import com.telsaria.taxidroid.client.pojo.enums.PaymentType;
import com.telsaria.taxidroid.client.ws.pojo.SystemSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * {@code HashMap<String, Object>} - key value store
 */
public class ClientContext extends HashMap<String, Object> {

    /**
     * Declared because HashMap is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public String sessionId = null;

    public Job currentJob = null;
    public SystemSettings settings;
    public DeviceInfo deviceInfo;
    public JobService[] availableServices;

    public PaymentType[] availablePaymentTypes;
    public Reference[] availableReferences;
    public Map<UUID, SpecialInstructionField[]> availableInstructions;
}
