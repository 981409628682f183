/*
 * Flexjson factory that turns a JSON value back into a UUID by parsing its string form; one shared
 * instance is created on first use.
 */
package com.telsaria.taxidroid.ws;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * Rebuilds a UUID from the string form that UUIDTransformer writes.
 */
public class UUIDFactory implements ObjectFactory {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile UUIDFactory instance = null;

    public static ObjectFactory getInstance() {
        if (instance == null)
            synchronized (UUIDFactory.class){
                if (instance == null)
                    instance = new UUIDFactory();
            }
        return instance;
    }

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, @SuppressWarnings("rawtypes") Class targetClass) {
        // Null stays null; a string not in UUID form makes UUID.fromString throw
        // IllegalArgumentException.
        return value == null ? null : UUID.fromString(value.toString());
    }
}
