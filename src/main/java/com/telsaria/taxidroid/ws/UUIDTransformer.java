/*
 * Serializes a UUID as its quoted string form, so the JSON holds a string value. getInstance
 * lazily builds one shared instance under a class lock.
 */
package com.telsaria.taxidroid.ws;

import flexjson.transformer.AbstractTransformer;
import flexjson.transformer.Transformer;

import java.util.UUID;

public class UUIDTransformer extends AbstractTransformer {
    private static volatile UUIDTransformer instance = null;

    public static Transformer getInstance() {
        if (instance == null)
            synchronized (UUIDTransformer.class){
                if (instance == null)
                    instance = new UUIDTransformer();
            }

            return instance;
    }

    public void transform(Object object) {
        getContext().writeQuoted(((UUID) object).toString());
    }
}
