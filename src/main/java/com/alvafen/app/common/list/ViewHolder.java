/*
 * Base holder that keeps a displayed item and leaves showing and hiding quick actions to
 * subclasses. onQuickActionsEvent asks QuickActionsUtils what a bus event means for this position
 * and calls the matching hook.
 */
package com.alvafen.app.common.list;

import android.view.View;

import com.alvafen.bus.QuickActionsEvent;
import com.alvafen.util.QuickActionsUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public abstract class ViewHolder<T> extends FlexibleViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected T item;

    /**
     * Only forwards to FlexibleViewHolder; the item field stays null until a subclass sets it.
     */
    protected ViewHolder (View superFlexView, FlexibleAdapter adapter) {
        super(superFlexView, adapter);
    }

    public abstract T getItem ();

    public abstract void showItem (T item);

    public abstract void showQuickActions ();

    public abstract void dismissQuickActions ();

    public void onQuickActionsEvent (QuickActionsEvent quickActionsEvent, int position) {

        // 1 shows the quick actions, 2 dismisses them
        switch (QuickActionsUtils.processQuickActionsEvent(quickActionsEvent, position)) {
            case 1:
                showQuickActions();
                break;
            case 2:
                dismissQuickActions();
                break;
            // Any other result leaves the quick actions as they are.
            default:
                break;
        }
    }
}
