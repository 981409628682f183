/*
 * Maps a class to a registered subclass so code can ask for a base type and get the replacement:
 * add records the pair, get returns the subclass or the class itself when none is registered, and
 * getInstance builds an object of that result through its no-argument constructor.
 */
package com.telsaria.taxidroid.app;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClassExtendersProvider {
    private static final String LOG_TAG = ClassExtendersProvider.class.getSimpleName();

    private Map<Class<?>, Class<?>> extenders = Collections.synchronizedMap(new HashMap<Class<?>, Class<?>>());

    public <T> void add(Class<T> clazz, Class<? extends T> extClazz) {
        Logger.d(LOG_TAG, "add extender " + clazz + " -> " + extClazz);
        // A second add for the same class replaces the earlier extender.
        extenders.put(clazz, extClazz);
    }

    public <T> Class<? extends T> get(Class<T> clazz) {
        Class<?> c;
        if (extenders != null && extenders.containsKey(clazz)) {
            c = extenders.get(clazz);
            Logger.d(LOG_TAG, "return extender " + clazz + " -> " + c);
        } else {
            c = clazz;
        }
        return (Class<? extends T>) c;
    }

    public <T> T getInstance(Class<T> clazz) {
        try {
            return this.get(clazz).newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
