/*
 * A flexjson ObjectFactory, shared as one lazily created instance, that builds every requested
 * object as an OzoPriceRequest bean, whatever target type flexjson passes in.
 */
package com.telsaria.taxidroid.client.ozo.ws;

import com.telsaria.taxidroid.client.ozo.ws.pojo.OzoPriceRequest;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.factories.BeanObjectFactory;

import java.lang.reflect.Type;

public class OzoPriceRequestFactory implements ObjectFactory {
    private static volatile OzoPriceRequestFactory instance;

    public static ObjectFactory getInstance() {
        if (instance == null) { // singleton
            synchronized (OzoPriceRequestFactory.class) { // for thread safe
                if (instance == null) {
                    instance = new OzoPriceRequestFactory();
                }
            }
        }
        return instance;
    }

    @Override
    public Object instantiate(ObjectBinder binder, Object value, Type targetType, Class targetClass) {
        // A new BeanObjectFactory is made on each call and given OzoPriceRequest and its generic
        // superclass as the type, ignoring targetType and targetClass.
        return new BeanObjectFactory().instantiate(binder, value, OzoPriceRequest.class.getGenericSuperclass(), OzoPriceRequest.class);
    }
}
