/*
 * Base for serializable entities identified by an id of type T, with equality and toString built
 * on that id; subclasses supply the id and decide how two ids compare.
 */
package com.telsaria.taxidroid.entity;

import java.io.Serializable;

public abstract class BaseEntity<T> implements Serializable {

    private static final long serialVersionUID = -3452728165576519508L;

    public BaseEntity() {
    }

    public abstract T getId();

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!getClass().isAssignableFrom(obj.getClass())){
            return false;
        }
        BaseEntity<T> another = (BaseEntity) obj;
        // A null id on either side makes the result unequal, even when an entity is compared with
        // itself.
        if (another.getId() == null || getId() == null) {
            return false;
        }
        return equals(getId(), another.getId());
    }

    public abstract boolean equals(T id, T anotherId);

    @Override
    public String toString() {
        return getClass().getName() + '@' + getId();
    }
}
