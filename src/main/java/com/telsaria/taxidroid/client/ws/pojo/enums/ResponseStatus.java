/*
 * Maps each response status constant to a fixed integer id through IdEnum, so a status is
 * identified by its number rather than by its ordinal or name. The ids step by ten from OK at 0 up
 * to 320, and two constants sit below zero.
 */
package com.telsaria.taxidroid.client.ws.pojo.enums;

import com.telsaria.taxidroid.entity.enums.IdEnum;

public enum ResponseStatus implements IdEnum {
	/**
	 * These are the only negative ids, set apart from the run of ids that starts at OK.
	 */
	CREDIT_CARDS_NOT_ALLOWED(-10),
	CASH_NOT_ALLOWED(-9),
	
    OK(0),
    INVALID_REQUEST(10),
    FILL_REQUIRED_DETAILS(20),
    JOB_ALREADY_CANCELLED(30),
    JOB_NOT_CANCELLABLE(40),
    REFERENCE_VALIDATION_FAILED(50),
    PAYMENT_TYPE_NOT_SUPPORTED(60),
    CREDIT_CARD_PAYMENT_FAILED(70),
    SERVICE_RESTRICTION_FAILED(80),
    FULLY_BOOKED(90),
    SMARTPHONE_VALIDATION_FAILED(100),
    TOO_EARLY_FOR_PREBOOK(110),
    TOO_LATE_FOR_PREBOOK(120),
    PRICE_HAS_CHANGED(130),
    ADDRESS_SEARCH_FAILED(140),
    PREBOOK_NOT_AVAILABLE(150),
    PRICE_CALCULATION_ERROR(160),
    JOB_ALREADY_PROCESSED(170),
    ACCOUNT_ON_HOLD(180),
    PIN_ON_HOLD(190),
    PICKUP_CIRCUIT_LOCKED(200),
    FIELDS_VALIDATION_FAILED(210),
    REGISTRATION_FAILED(220),
    USER_ALREADY_EXISTS(230),
    ACTIVATION_CODE_EXPIRED(240),
    USER_INFO_NOT_FOUND(250),
    WRONG_ACTIVATION_CODE(260),
    WRONG_PASSWORD(270),
    USER_NOT_ACTIVE(280),
    INDIVIDUAL_ON_HOLD(290),
    LOGIN_EMAIL_FAILED(300),
    RECOVERING_IN_PROGRESS(310),
    INSTRUCTION_VALIDATION_FAILED(320);
    
    private int id;
    
    ResponseStatus(int id) {
        this.id = id;
    }
    
    public int getId() {
        return id;
    }
    
}
