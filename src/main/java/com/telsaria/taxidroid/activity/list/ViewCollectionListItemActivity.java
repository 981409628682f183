/*
 * Base screen for a single item: on every resume it reads the item from the intent extras under
 * C.extras.VIEW_COLLECTION_ITEM and passes it to viewItem.
 */
package com.telsaria.taxidroid.activity.list;

import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.app.C;

public abstract class ViewCollectionListItemActivity<T> extends TaxidroidActivity
{
  @Override
  protected void onResume()
  {
    super.onResume();

    if (!getIntent().getExtras().containsKey(C.extras.VIEW_COLLECTION_ITEM))
    {
      throw new IllegalArgumentException(
          "the extras doesn't contain an entity with key C.extras.VIEW_COLLECTION_ACTIVITY_ITEM");
    }

    // The default reply is RESULT_CANCELED, so the list screen reloads only if a subclass sets
    // RESULT_OK.
    setResult(RESULT_CANCELED);

    viewItem((T)getIntent().getExtras().get(C.extras.VIEW_COLLECTION_ITEM));
  }

  protected abstract void viewItem(T entity);
}
