/*
 * Maps a numeric JSON value to the enum constant with that id by calling IdEnumUtils.getById with
 * the target class. One shared instance is built lazily under a class lock.
 */
package com.telsaria.taxidroid.ws;

import com.telsaria.taxidroid.app.utils.IdEnumUtils;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

public class IdEnumFactory implements ObjectFactory {
    private static volatile IdEnumFactory instance = null;

    public static ObjectFactory getInstance() {
        if (instance == null)
            synchronized (IdEnumFactory.class){
                if (instance == null)
                    instance = new IdEnumFactory();
            }
        return instance;
    }

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, @SuppressWarnings("rawtypes") Class targetClass) {
        // The value must be an Integer, so a string or any other JSON type fails here with
        // ClassCastException.
        return IdEnumUtils.getById(targetClass, (Integer) value);
    }
}
