package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Stand-in for the kankan wheel library's WheelView, written from its callers: a vertical picker
 * showing the current item between its neighbours (dimmed). Dragging up or down by a row's height
 * moves one item; a cyclic wheel wraps around, any other stops at its ends.
 */
public class WheelView extends LinearLayout {

    /**
     * The real wheel shows five rows by default, set by setVisibleItems.
     */
    private static final int VISIBLE_ITEMS = 3;
    private static final float NEIGHBOUR_ALPHA = 0.4f;

    private AbstractWheelTextAdapter adapter;
    private boolean cyclic;
    private int currentItem;
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        showItems();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        showItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index out of range wraps on a cyclic wheel and is kept to the nearest end on another.
     */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        // Out of range on a wheel that is not cyclic, this clamps; the real WheelView keeps its
        // current item.
        currentItem = cyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
        showItems();
    }

    /**
     * Rebuilds the rows: the current item in the middle, empty rows past the ends of a wheel that
     * is not cyclic.
     */
    private void showItems() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        for (int row = -(VISIBLE_ITEMS / 2); row <= VISIBLE_ITEMS / 2; row++) {
            int index = currentItem + row;
            if (cyclic) index = (index % count + count) % count;
            View view = index >= 0 && index < count ? adapter.getItem(index, null, this)
                    : new View(getContext());
            view.setAlpha(row == 0 ? 1f : NEIGHBOUR_ALPHA);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Whole rows only: the real wheel also flings, animates and notifies changing and
        // scrolling listeners.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int rowHeight = getHeight() / VISIBLE_ITEMS;
                // A finger moving up brings the following items into view.
                int steps = rowHeight == 0 ? 0 : (int) ((lastY - event.getY()) / rowHeight);
                if (steps != 0) {
                    setCurrentItem(currentItem + steps);
                    lastY -= steps * rowHeight;
                }
                break;
        }
        return true;
    }
}
