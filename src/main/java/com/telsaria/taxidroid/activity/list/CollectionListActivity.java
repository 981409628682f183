/*
 * Base screen that lists a collection, fetched by a GetCollectionAction, in a ListView and
 * switches between a message box (loading or empty) and the list. onCreate sets the layout and
 * shows the loading message. Each onResume builds a fresh adapter on a background thread, because
 * the adapter's constructor loads the data, and then calls refreshList on the UI thread to pick
 * which box to show. Subclasses supply getItemView and may supply a long-click popup menu. When a
 * view activity class is set, a tap opens it with the item as an extra, and a RESULT_OK reply
 * reloads the data through refreshAdapter.
 */
package com.telsaria.taxidroid.activity.list;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaria.taxidroid.R;
import com.telsaria.taxidroid.actions.GetCollectionAction;
import com.telsaria.taxidroid.activity.TaxidroidActivity;
import com.telsaria.taxidroid.activity.TaxidroidActivityDelegator;
import com.telsaria.taxidroid.app.C;

import java.io.Serializable;
import java.util.List;

public abstract class CollectionListActivity<T extends Serializable> extends TaxidroidActivity
{
  /**
   * Runs to fetch the collection; when null, the adapter shows an empty list. setAction also
   * updates an adapter that already exists.
   */
  protected GetCollectionAction<T> action = null;

  protected CollectionListAdapter<T> adapter = null;

  private LinearLayout emptyBox = null;
  private LinearLayout listBox = null;

  protected ListView listView = null;

  /**
   * Boxed so that showMessage can take null, which keeps the current text.
   */
  protected Integer emptyListMessageString = R.string.collection_list_empty_message;

  protected int loadingMessageString = R.string.collection_list_loading_message;

  public CollectionListActivity()
  {
  }

  public CollectionListActivity(GetCollectionAction<T> action)
  {
    this.action = action;
  }

  /**
   * Screen opened when an item is tapped; while it is null, refreshList adds no click or
   * long-click listeners.
   */
  private Class<? extends TaxidroidActivity> viewActivity;

  public CollectionListActivity(GetCollectionAction<T> action,
      Class<? extends ViewCollectionListItemActivity<T>> viewActivity)
  {
    this(action);
    this.viewActivity = viewActivity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Views can only be found once the layout is set; a layout from getContentView must keep the
    // three ids looked up below.
    setContentView(getContentView());

    emptyBox = (LinearLayout)findViewById(R.id.collection_list_empty_box);
    listBox = (LinearLayout)findViewById(R.id.collection_list_box);
    listView = (ListView)findViewById(R.id.collection_list);

    // The adapter is still null at this point, so this only shows the loading message.
    refreshList();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params)
      {
        // The adapter's constructor runs the action, so building it here keeps the fetch off the
        // UI thread; a new adapter replaces the old one on every resume.
        adapter = new CollectionListAdapter<T>(delegator.getActionExecutor(), action)
        {
          @Override
          public View getView(T entity, View view, ViewGroup viewGroup)
          {
            return CollectionListActivity.this.getItemView(entity, view, viewGroup);
          }
        };
        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        // onPostExecute runs on the UI thread, where the views may be changed.
        refreshList();
      }
    }.execute((Void)null, null);

    // Runs before the background task ends, so it shows the previous adapter's items if there are
    // any, or else the loading message.
    refreshList();
  }

  private void showMessage(Integer message)
  {
    // Switches boxes only while the list is showing, so repeated calls just change the text.
    if (emptyBox.getVisibility() == View.GONE)
    {
      emptyBox.setVisibility(View.VISIBLE);
      listBox.setVisibility(View.GONE);
    }

    if (message != null)
    {
      ((TextView)findViewById(R.id.collection_list_empty_text)).setText(message.intValue());
    }
  }

  /**
   * Reloads the current adapter's data in the background while the loading message is shown, then
   * redraws; the adapter must already exist, as adapter.refresh is called without a null check.
   */
  protected void refreshAdapter()
  {
    showMessage(loadingMessageString);

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params)
      {
        adapter.refresh();

        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        refreshList();
      }
    }.execute((Void)null, null);
  }

  /**
   * Shows the loading message when there is no adapter yet, the empty message when it has zero
   * items, and the list otherwise. The click listeners are added only once: after the first time,
   * getOnItemClickListener is no longer null.
   */
  protected void refreshList()
  {
    if (adapter == null)
    {
      showMessage(loadingMessageString);
    }
    else if (adapter.getCount() == 0)
    {
      showMessage(emptyListMessageString);
    }
    else
    {
      if (emptyBox.getVisibility() == View.VISIBLE)
      {
        emptyBox.setVisibility(View.GONE);
        listBox.setVisibility(View.VISIBLE);
      }

      // Set again on each call so that the ListView picks up an adapter that onResume has
      // replaced.
      listView.setAdapter(adapter);

      if (viewActivity != null && listView.getOnItemClickListener() == null)
      {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
          {
            Intent intent = new Intent(CollectionListActivity.this, viewActivity);
            intent.putExtra(C.extras.VIEW_COLLECTION_ITEM, adapter.getEntity(i));
            // The tapped position is used as the request code; onActivityResult does not read it.
            startActivityForResult(intent, i);
          }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int i, long arg3)
          {
            T entity = adapter.getEntity(i);
            List<TaxidroidActivityDelegator.PopupMenuItem> commands =
                getPopupMenuCommands(entity, i);
            boolean handled = false;
            if (commands != null)
            {
              String title = getPopupMenuTitle(entity);
              handled = true;
              delegator.showPopupMenu(title, commands);
            }
            return handled;
          }
        });
      }
    }
  }

  protected int getContentView()
  {
    return R.layout.collection_list;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // RESULT_OK from the item screen reloads the adapter in the background. A list recreated
    // before its resume has no adapter yet; onResume builds and loads it. Result code 2 closes
    // this list as well.
    if (resultCode == RESULT_OK)
    {
      if (adapter != null) refreshAdapter();
    }
    else if (resultCode == C.results.CLOSE_COLLECTION_LIST)
    {
      finish();
    }
  }

  /**
   * Called by the adapter for each row it needs to draw, with the entity at that row.
   */
  public abstract View getItemView(T entity, View view, ViewGroup viewGroup);

  /**
   * The default null turns the long-click popup menu off.
   */
  protected List<TaxidroidActivityDelegator.PopupMenuItem> getPopupMenuCommands(T entity, int index)
  {
    return null;
  }

  protected String getPopupMenuTitle(T entity)
  {
    return null;
  }

  protected void setAction(GetCollectionAction<T> action)
  {
    this.action = action;
    // The adapter uses the new action only on its next refresh; the items already shown stay.
    if (adapter != null) adapter.action = action;
  }

  public GetCollectionAction<T> getAction()
  {
    return action;
  }

  public void setViewActivity(Class<? extends TaxidroidActivity> viewActivity)
  {
    this.viewActivity = viewActivity;
  }
}
