package com.telsaria.taxidroid.actions;

import java.util.Collection;

/**
 * Loads the items of a list screen.
 */
public abstract class GetCollectionAction<E> extends Action<Collection<E>> {
}
