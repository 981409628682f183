/*
 * Turns date strings in server replies into Date objects, using the dd/MM/yyyy HH:mm pattern in
 * the device's current default time zone.
 */
package com.telsaria.taxidroid.client.ws;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.factories.DateObjectFactory;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.TimeZone;

public class DateFactory extends DateObjectFactory {

    private static volatile DateFactory instance;

    /**
     * Lazily created shared instance; the volatile field lets double-checked locking publish it
     * fully built.
     */
    public static ObjectFactory getInstance(){
        if (instance == null){
            synchronized (DateFactory.class){
                if (instance == null){
                    instance = new DateFactory();
                }
            }
        }
        return instance;
    }

    @Override
	public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {
        try {
            // A fresh DateTransformer gives each call its own SimpleDateFormat, which is not
            // thread-safe. A string that does not match the pattern raises a RuntimeException.
            DateTransformer dateTransformer = new DateTransformer();
            dateTransformer.format.setTimeZone(TimeZone.getDefault());
            return dateTransformer.format.parse((String) value);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
