/*
 * Routes each event either to a per-context event manager or to one static manager shared by all
 * instances, depending on whether the event class carries the GlobalEvent annotation. Observers of
 * global events are registered with the shared manager and also recorded locally. Each instance
 * keeps the set of global event classes it has observers for, so destroy() can remove them from
 * the shared manager when the context ends. Global events are fired only through the shared
 * manager, so observers in every context receive them.
 */
package com.telsaria.taxidroid.events;

import com.telsaria.taxidroid.app.Logger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import roboguice.event.EventListener;
import roboguice.event.EventManager;
import roboguice.event.eventListener.ObserverMethodListener;
import roboguice.inject.ContextSingleton;

@ContextSingleton
public class TaxidroidEventManager extends EventManager {

    private static final String LOG_TAG = TaxidroidEventManager.class.getSimpleName();

    /**
     * Static, so one instance serves all contexts for the life of the process, and anything
     * registered here stays until it is unregistered.
     */
    private static EventManager globalEventManager = new EventManager();

    /**
     * Stores the events (class objects) with registered global observers,
     * which are managed by this event manager:
     */
    private final Set<Class<?>> globalEvents = Collections.synchronizedSet(new LinkedHashSet<Class<?>>());

    @Override
    public void fire(Object event) {
        if (event.getClass().isAnnotationPresent(GlobalEvent.class)) {
            Logger.d(LOG_TAG, "fires global event: " + event.toString());
            // Not passed to super.fire: local observers of a global event are also registered with
            // the shared manager, so firing both ways would deliver the event twice.
            globalEventManager.fire(event);
            Logger.d(LOG_TAG, event.toString() + " fired");
        } else {
            super.fire(event);
        }
    }

    @Override
    public <T> void registerObserver(Class<T> event, EventListener listener) {
        if (event.isAnnotationPresent(GlobalEvent.class)) {
            // For method-based listeners this logs the observing object, otherwise the listener
            // itself.
            Logger.d(LOG_TAG, "register global observer: " + (listener instanceof ObserverMethodListener ? ((ObserverMethodListener) listener).getInstance() : listener.toString()) + " for event: " + event);
            globalEventManager.registerObserver(event, listener);
            // Records the event class and the observer, never fired here, so that destroy() can
            // later release this context's observers from the shared manager.
            super.registerObserver(event, listener);
            globalEvents.add(event);
            Logger.d(LOG_TAG, "registered");
        } else {
            super.registerObserver(event, listener);
        }
    }
    
    @Override
    public <T> void unregisterObserver(Class<T> event, EventListener<T> listener) {
        if (event.isAnnotationPresent(GlobalEvent.class)) {
            Logger.d(LOG_TAG, "unregister global observer: " + listener + " for event: " + event);
            if (listener instanceof ObserverMethodListener){
                Logger.d(LOG_TAG, "observer: " + ((ObserverMethodListener) listener).getInstance());    
            }
            globalEventManager.unregisterObserver(event, listener);
            super.unregisterObserver(event, listener);
            
            // registrations is the inherited per-context map; once no local listener is left for
            // the event, destroy() has nothing to release for it.
            if (globalEvents != null && globalEvents.contains(event) && registrations.get(event).isEmpty()) {
                globalEvents.remove(event);
            }
            Logger.d(LOG_TAG, "unregistered");
        } else {
            super.unregisterObserver(event, listener);
        }
    }

    @Override
    public <T> void unregisterObserver(Object instance, Class<T> event) {
        if (event.isAnnotationPresent(GlobalEvent.class)) {
            Logger.d(LOG_TAG, "unregister global observer: " + instance + " for event: " + event);
            globalEventManager.unregisterObserver(instance, event);
            super.unregisterObserver(instance, event);
            
            if (globalEvents != null && globalEvents.contains(event) && registrations.get(event).isEmpty()) {
                globalEvents.remove(event);
            }
            Logger.d(LOG_TAG, "unregistered");
        } else {
            super.unregisterObserver(instance, event);
        }
    }

    @Override
    public void destroy() {
        Logger.d(LOG_TAG, "unregister global observers for: " + context);
        if (globalEvents != null) {
            // Iterating a Collections.synchronizedSet needs the set's own lock held, or concurrent
            // adds and removes could break the loop.
            synchronized (globalEvents) {
                for (Class<?> event : globalEvents) {
                    // Unregisters from the shared manager each observer recorded for the event,
                    // whatever object it lives on.
                    for (EventListener listener : registrations.get(event)) {
                        globalEventManager.unregisterObserver(event, listener);
                    }
                }
                globalEvents.clear();
            }
        }
        // Called last, after the listeners read from registrations have been released from the
        // shared manager.
        super.destroy();
    }
    
}
