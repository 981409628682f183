/*
 * Turns JSON date values into Date objects. An Integer value is read as epoch milliseconds, and
 * any other value goes to flexjson's standard date handling. One shared instance comes from
 * getInstance.
 */
package com.telsaria.taxidroid.ws;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.factories.DateObjectFactory;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Factory that instantiate date value from milliseconds or passes to parent method
 */
public class DateFactory extends DateObjectFactory {
    private static volatile DateFactory instance = null;

    public static ObjectFactory getInstance() {
        // Double-checked locking: the volatile field lets callers skip the lock once the instance
        // exists, and the second check stops two threads from both creating one.
        if (instance == null){
            synchronized (DateFactory.class){
                if (instance == null)
                    instance = new DateFactory();
            }
        }
        return instance;
    }

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, @SuppressWarnings("rawtypes") Class targetClass) {
        // Only an Integer qualifies, so a Long value, such as a timestamp too large for an int,
        // goes to the parent instead.
        if (value instanceof Integer) {
            return new Date(((Integer) value).longValue());
        } else
            return super.instantiate(context, value, targetType, targetClass);
    }
}
