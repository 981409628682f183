package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the kankan wheel library's AbstractWheelTextAdapter, written from its callers:
 * builds a WheelView item from an item layout and puts the item's text in its TextView.
 */
public abstract class AbstractWheelTextAdapter {

    /**
     * As item resource: a plain TextView is the item. As text resource: the item is the TextView.
     */
    public static final int NO_RESOURCE = 0;

    private final Context context;
    private int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    protected AbstractWheelTextAdapter(Context context) {
        this(context, NO_RESOURCE, NO_RESOURCE);
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * @param cachedView a view built earlier to fill again, or null for a new one
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = cachedView;
        if (view == null) {
            // Here NO_RESOURCE yields an unstyled TextView; the real adapter uses
            // TEXT_VIEW_ITEM_RESOURCE for that, returns null for NO_RESOURCE, and centres and
            // sizes its TextView.
            view = itemResource == NO_RESOURCE ? new TextView(context)
                    : LayoutInflater.from(context).inflate(itemResource, parent, false);
        }
        TextView text = itemTextResource == NO_RESOURCE ? (TextView) view
                : (TextView) view.findViewById(itemTextResource);
        text.setText(getItemText(index));
        return view;
    }
}
