package com.telsaria.taxidroid.activity.list;

import com.telsaria.taxidroid.activity.TaxidroidActivity;

/**
 * Shows the item passed by CollectionListActivity under the "VIEW_COLLECTION_ACTIVITY_ITEM" extra.
 */
public abstract class ViewCollectionListItemActivity<T> extends TaxidroidActivity
{
  @Override
  protected void onResume()
  {
    super.onResume();

    if (!getIntent().getExtras().containsKey("VIEW_COLLECTION_ACTIVITY_ITEM"))
    {
      throw new IllegalArgumentException(
          "the extras doesn't contain an entity with key C.extras.VIEW_COLLECTION_ACTIVITY_ITEM");
    }

    // Defaults to canceled, so the list reloads only if the subclass sets RESULT_OK.
    setResult(RESULT_CANCELED);

    viewItem((T)getIntent().getExtras().get("VIEW_COLLECTION_ACTIVITY_ITEM"));
  }

  protected abstract void viewItem(T entity);
}
