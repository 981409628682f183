package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the kankan wheel library's ArrayWheelAdapter, written from its callers: the items
 * of an array, each shown through toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // Out-of-range indexes throw here; the real adapter returns null.
        return items[index].toString();
    }
}
