/*
 * Singleton that holds one ORMLite open helper for the application and builds on it DAO lookup,
 * transactions, and reflective cascading of query, create and delete across entity references.
 * initHelper has to run before the first getOpenHelper call so the helper class is known. The
 * cascade methods walk an entity's public fields, treating fields typed as BaseEntity as single
 * references and Collection fields as holders of child entities. A list of entities already
 * handled, compared by id through BaseEntity.equals, keeps an entity from being handled twice.
 * Failures inside the cascades, SQLException included, surface as RuntimeException.
 */
package com.telsaria.taxidroid.orm;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.telsaria.taxidroid.app.ClassExtendersProvider;
import com.telsaria.taxidroid.entity.BaseEntity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@Singleton
public class DatabaseManager<D> extends OpenHelperManager {

    @Inject
    protected Application application;

    @Inject
    protected ClassExtendersProvider extendersProvider;

    @Inject
    protected SharedPreferences sharedPreferences;

    private Class<? extends OrmLiteSqliteOpenHelper> helperClazz;

    /**
     * volatile, so the double-checked lazy load in getOpenHelper publishes a fully built helper to
     * other threads.
     */
    private volatile OrmLiteSqliteOpenHelper helper = null;

    public void initHelper(OrmLiteSqliteOpenHelper helper) {
        // Registers the helper with OpenHelperManager first; helperClazz is what getOpenHelper
        // passes back later when it loads lazily.
        setHelper(helper);
        helperClazz = helper.getClass();
    }

    public OrmLiteSqliteOpenHelper getOpenHelper() {
        if (helper == null) {
            synchronized (this) {
                if (helper == null) {
                    // The result is cached, so later calls skip the lock.
                    helper = getHelper(application, helperClazz);
                }
            }
        }
        return helper;
    }

    public <T extends BaseEntity<D>> Dao<T, D> getDao(Class<T> clazz) throws SQLException {
        // The DAO is looked up for the class that extendersProvider returns for clazz, not for
        // clazz itself.
        return getOpenHelper().getDao(extendersProvider.get(clazz));
    }

    public <T> T callInTransaction(Callable<T> callable) throws SQLException {
        // ORMLite commits when the callable returns and rolls back if it throws.
        return TransactionManager.callInTransaction(getOpenHelper().getConnectionSource(), callable);
    }

    public <T extends BaseEntity<D>> T cascageQuery(Class<T> clazz, D id) throws SQLException {
        // A fresh list for each top-level call collects every entity loaded by reference during
        // this query.
        List<T> entityInstances = new ArrayList<T>();
        return cascageQuery(entityInstances, clazz, id);
    }

    @SuppressWarnings({"unchecked"})
    private <T extends BaseEntity<D>> T cascageQuery(List<T> entityInstances, Class<T> clazz, D id) throws SQLException {
        T entity = getDao(clazz).queryForId(id);
        if (entity != null) {
            // Added before its fields are walked, so a reference back to this entity reuses this
            // instance instead of loading it again.
            entityInstances.add(entity);
            cascageQueryForEntity(entityInstances, clazz, entity);
        }
        return entity;
    }

    @SuppressWarnings({"unchecked"})
    private <T extends BaseEntity<D>> void cascageQueryForEntity(List<T> entityInstances, Class<T> clazz, T entity) throws SQLException {
        for (Field field : entity.getClass().getFields()) {
            try {
                if (BaseEntity.class.isAssignableFrom(field.getType()) && field.get(entity) != null) {
                    BaseEntity<D> fieldValue = (BaseEntity) field.get(entity);
                    // Example: if two fields both point at an entity with id 5, the first loads it
                    // and adds it to the list, and the second finds it by equals and skips the
                    // query.
                    if (!entityInstances.contains(fieldValue)) {
                        cascageQuery(entityInstances, (Class<T>) fieldValue.getClass(), fieldValue.getId());
                    }
                    // Replaces the field's value with the instance held in the list, so all
                    // references to one id share a single object.
                    field.set(entity, entityInstances.get(entityInstances.indexOf(fieldValue)));
                } else if (Collection.class.isAssignableFrom(field.getType()) && field.get(entity) != null) {
                    Collection values = (Collection) field.get(entity);
                    Collection newValues = new ArrayList();
                    for (Object child : values) {
                        if (child instanceof BaseEntity) {
                            Class<T> childClass = (Class<T>) extendersProvider.get(((BaseEntity) child).getClass());
                            // When extendersProvider maps the child's class to another class, the
                            // child is reloaded by id through that class's DAO; otherwise the
                            // existing object is kept.
                            if (childClass != child.getClass()) {
                                child = getDao(childClass).queryForId(((BaseEntity<D>) child).getId());
                            }
                            // Children have their own references resolved but are not added to the
                            // list themselves.
                            cascageQueryForEntity(entityInstances, childClass, (T) child);
                            newValues.add((BaseEntity) child);
                        }
                    }
                    // Non-entity items are dropped; a collection left with no entities is stored
                    // as null rather than empty, and any kept collection becomes an ArrayList.
                    if (newValues.size() == 0) {
                        newValues = null;
                    }
                    field.set(entity, newValues);
                }
            } catch (Throwable e) {
                // Wraps each failure, including reflection errors and SQLException from nested
                // loads, in an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    public <T extends BaseEntity<D>> void cascadeCreate(Class<T> clazz, T entity) throws SQLException {
        List<T> entityInstances = new ArrayList<T>();
        cascadeCreate(entityInstances, clazz, entity);
    }

    @SuppressWarnings({"unchecked"})
    public <E extends BaseEntity<D>, T extends E> void cascadeCreate(List<E> createdEntities, Class<T> clazz, T entity) throws SQLException {
        try {
            for (Field field : entity.getClass().getFields()) {
                // Referenced entities are created before this one, so they exist in the database
                // when this row is written.
                if (BaseEntity.class.isAssignableFrom(field.getType()))
                    if (field.get(entity) != null) {
                        BaseEntity<D> fieldValue = (BaseEntity) field.get(entity);
                        if (!createdEntities.contains(fieldValue)) {
                            cascadeCreate((List<BaseEntity<D>>) createdEntities, (Class<BaseEntity<D>>) fieldValue.getClass(), fieldValue);
                        }
                    }
            }
            // create must report exactly one inserted row; any other count is treated as an error.
            if (getDao(clazz).create(entity) != 1) {
                throw new SQLException("Entity has not been created");
            }
            // Recorded only after insertion, so children created below that point back here find
            // it in the list and skip it.
            createdEntities.add(entity);
            for (Field field : entity.getClass().getFields()) {
                if (Collection.class.isAssignableFrom(field.getType()))
                    if (field.get(entity) != null) {
                        Collection<?> children = (Collection) field.get(entity);
                        // stops at the first item that is not an entity
                        for (Object child : children) {
                            if (!(child instanceof BaseEntity)) {
                                break;
                            }
                            BaseEntity<D> childEntity = (BaseEntity) child;
                            if (!createdEntities.contains(childEntity)) {
                                cascadeCreate((List<BaseEntity<D>>) createdEntities, (Class<BaseEntity<D>>) childEntity.getClass(), childEntity);
                            }
                        }
                    }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public <T extends BaseEntity<D>> void cascadeDelete(Class<T> clazz, T entity) throws SQLException {
        List<T> entityInstances = new ArrayList<T>();
        cascadeDelete(entityInstances, clazz, entity);
    }

    @SuppressWarnings({"unchecked"})
    public <E extends BaseEntity<D>, T extends E> void cascadeDelete(List<E> deletedEntities, Class<T> clazz, T entity) throws SQLException {
        try {
            // Deletes this row before its children and references, and requires exactly one row to
            // be removed.
            if (getDao(clazz).delete(entity) != 1) {
                throw new SQLException("Entity has not been deleted. " + entity);
            }
            // Recorded before recursing, so a child pointing back here is not deleted a second
            // time.
            deletedEntities.add(entity);
            for (Field field : entity.getClass().getFields()) {
                if (Collection.class.isAssignableFrom(field.getType())) {
                    if (field.get(entity) != null) {
                        Collection<?> children = (Collection) field.get(entity);
                        for (Object child : children) {
                            if (child instanceof BaseEntity) {
                                BaseEntity<D> childEntity = (BaseEntity) child;
                                if (!deletedEntities.contains(childEntity)) {
                                    cascadeDelete((List<BaseEntity<D>>) deletedEntities, (Class<BaseEntity<D>>) childEntity.getClass(), childEntity);
                                }
                            }
                        }
                    }
                }
                // Referenced single entities are deleted as well as collection children, after
                // this row.
                if (BaseEntity.class.isAssignableFrom(field.getType()))
                    if (field.get(entity) != null) {
                        BaseEntity<D> fieldValue = (BaseEntity) field.get(entity);
                        if (!deletedEntities.contains(fieldValue)) {
                            cascadeDelete((List<BaseEntity<D>>) deletedEntities, (Class<BaseEntity<D>>) fieldValue.getClass(), fieldValue);
                        }
                    }
            }

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

}
