/*
 * Serializes an IdEnum as its id alone, written unquoted, so a numeric id appears as a JSON
 * number. getInstance lazily builds one shared instance under a class lock.
 */
package com.telsaria.taxidroid.ws;

import com.telsaria.taxidroid.entity.enums.IdEnum;

import flexjson.transformer.AbstractTransformer;
import flexjson.transformer.Transformer;

public class IdEnumTransformer extends AbstractTransformer {
    private static volatile IdEnumTransformer instance = null;

    public static Transformer getInstance() {
        if (instance == null)
            synchronized (IdEnumTransformer.class){
                if (instance == null)
                    instance = new IdEnumTransformer();
            }
            return instance;
    }

    public void transform(Object object) {
        getContext().write(String.valueOf(((IdEnum) object).getId()));
    }
}
