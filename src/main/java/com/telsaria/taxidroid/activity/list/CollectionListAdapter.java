/*
 * Adapter that feeds a ListView from a list of entities produced by running a GetCollectionAction
 * through an ActionExecutor. The constructor loads the data at once, so it blocks for as long as
 * the action runs, and refresh replaces the list later. The position-based getView looks up the
 * entity and hands it to the subclass's entity-based getView.
 */
package com.telsaria.taxidroid.activity.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telsaria.taxidroid.actions.ActionExecutor;
import com.telsaria.taxidroid.actions.GetCollectionAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class CollectionListAdapter<E extends Serializable> extends BaseAdapter
{
  protected List<E> data = null;

  protected ActionExecutor executor;

  protected GetCollectionAction<E> action;

  public CollectionListAdapter(ActionExecutor executor, GetCollectionAction<E> action)
  {
    // Checked before refresh runs, because refresh uses the executor.
    if (executor == null) throw new NullPointerException("executor is null");

    this.executor = executor;
    this.action = action;

    refresh();
  }

  /**
   * Returns whether the number of items changed. Before the first load the old count is -1, so any
   * result with an action, even an empty one, returns true; 3 items before and 3 after returns
   * false. With no action, data becomes an empty list and true is returned only if there were
   * items before.
   */
  public boolean refresh()
  {
    boolean result;

    int dataQuantity = -1;

    if (data != null) dataQuantity = data.size();

    if (action == null)
    {
      result = (dataQuantity > 0) ? true : false;

      data = Collections.emptyList();
    }
    else
    {
      // Runs outside the lock; a null result is treated as an empty collection.
      Collection<E> dataItems = executor.execute(action);
      synchronized (this)
      {
        // A new list is assigned rather than the old one cleared, so a caller that still holds the
        // old list is not affected.
        data = new ArrayList<E>();

        if (dataItems != null) data.addAll(dataItems);
      }

      result = (dataQuantity == data.size()) ? false : true;
    }

    return result;
  }

  public E getEntity(int i)
  {
    synchronized (this) {
      return data.get(i);
    }
  }

  public int getEntityIndex(E entity)
  {
    return data.indexOf(entity);
  }

  public int getCount()
  {
    return data.size();
  }

  /**
   * do not perform any tiny operations, get business object instead
   * 
   * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(int i, View convertView, ViewGroup parent)
  {
    E entity = getEntity(i);
    return getView(entity, convertView, parent);
  }

  /**
   * convert business object to view
   */
  public abstract View getView(E entity, View convertView, ViewGroup parent);

  /**
   * Returns the position itself, not the entity; getEntity returns the entity.
   */
  public Object getItem(int i)
  {
    return i;
  }

  public long getItemId(int i)
  {
    return i;
  }
}
