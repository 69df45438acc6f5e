// Stand-in for the spinnerwheel widget's WheelVerticalView (antistatic.spinnerwheel), which no
// registry serves: a vertical wheel showing its adapter's items around the current one (the middle
// row). Dragging it up or down by a row's height moves to the next or previous item, wrapping
// round when cyclic; tapping the row above or below moves one item. A user's move is reported
// through the adapter's scroll listener; getCurrentItem gives the chosen item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapter.AbstractWheelAdapter;
import antistatic.spinnerwheel.adapter.WheelViewAdapter;

/**
 * Unlike the library's WheelVerticalView, which scrolls smoothly, flings and snaps through its
 * scroller and reports to changing, scrolling and clicking listeners added on the wheel, this stub
 * jumps a whole item per row dragged, has no fling, and reports user moves only through an
 * AbstractWheelAdapter's onScrollChanged.
 */
public class WheelVerticalView extends LinearLayout {

    /**
     * Fixed at three rows in this stub, whereas the library lets setVisibleItems change the count.
     */
    private static final int VISIBLE_ITEMS = 3;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean cyclic;

    private float touchStartY;
    private float dragDistance;
    private boolean dragged;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }

        @Override
        public void onInvalidated() {
            rebuildItems();
        }
    };

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClickable(true);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        removeAllViews();
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        rebuildItems();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        moveTo(index, false);
    }

    private void moveTo(int index, boolean byUser) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index == currentItem) {
            return;
        }
        currentItem = index;
        rebuildItems();
        if (byUser && viewAdapter instanceof AbstractWheelAdapter) {
            ((AbstractWheelAdapter) viewAdapter).onScrollChanged();
        }
    }

    private int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    private void rebuildItems() {
        if (viewAdapter == null) {
            removeAllViews();
            return;
        }
        int count = getItemsCount();
        if (count > 0 && currentItem >= count) {
            currentItem = count - 1;
        }
        for (int row = 0; row < VISIBLE_ITEMS; row++) {
            View convertView = row < getChildCount() ? getChildAt(row) : null;
            int index = currentItem - VISIBLE_ITEMS / 2 + row;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            View itemView = index >= 0 && index < count
                    ? viewAdapter.getItem(index, convertView, this)
                    : viewAdapter.getEmptyItem(convertView, this);
            if (itemView == null) {
                itemView = new View(getContext());
            }
            if (itemView != convertView) {
                if (convertView != null) {
                    removeViewAt(row);
                }
                addView(itemView, row);
            }
            itemView.setAlpha(row == VISIBLE_ITEMS / 2 ? 1f : 0.4f);
            itemView.setEnabled(isEnabled());
        }
        while (getChildCount() > VISIBLE_ITEMS) {
            removeViewAt(getChildCount() - 1);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        rebuildItems();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                dragDistance = 0;
                dragged = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float rowHeight = getRowHeight();
                dragDistance = event.getY() - touchStartY;
                while (rowHeight > 0 && Math.abs(dragDistance) >= rowHeight) {
                    dragged = true;
                    if (dragDistance > 0) {
                        moveTo(currentItem - 1, true);
                        touchStartY += rowHeight;
                    } else {
                        moveTo(currentItem + 1, true);
                        touchStartY -= rowHeight;
                    }
                    dragDistance = event.getY() - touchStartY;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    float third = getHeight() / (float) VISIBLE_ITEMS;
                    if (event.getY() < third) {
                        moveTo(currentItem - 1, true);
                    } else if (event.getY() > getHeight() - third) {
                        moveTo(currentItem + 1, true);
                    }
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float getRowHeight() {
        return getChildCount() > 0 && getChildAt(0).getHeight() > 0
                ? getChildAt(0).getHeight()
                : getHeight() / (float) VISIBLE_ITEMS;
    }
}
