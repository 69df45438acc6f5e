/*
 * Binds one scene row. The row's own content view is placed inside a shared frame that has a
 * checkmark and a background, the scene name is shown, and a tap toggles the adapter's selection.
 * The checked state comes from the adapter: a row is checked if its scene is the selected scene or
 * has the last selected id. That state is recomputed when a row is bound and whenever a
 * SceneTransitionSelectedEvent reaches this holder through the event manager it registers with on
 * construction.
 */
package com.alvafen.app.device.list;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.bus.SceneTransitionSelectedEvent;
import com.alvafen.domain.Scene;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;

public class SceneListItemViewHolder extends ViewHolder<Scene> implements Subscriber {
    private SceneListAdapter adapter;
    private View mBgLayout;
    private CheckedTextView checkedTextView;
    private FrameLayout itemContent;
    private TextView title;
    private TextView subTitle;
    private EventManager eventManager = new EventManager();

    /**
     * Constructor
     *
     * @param itemView the item
     * @param adapter
     */
    public SceneListItemViewHolder(View mainItemView, View itemView, SceneListAdapter adapter) {
        super(mainItemView, adapter);
        this.adapter = adapter;
        mBgLayout = mainItemView.findViewById(R.id.bg_layout);
        checkedTextView = (CheckedTextView) mainItemView.findViewById(R.id.item_selected);
        itemContent = (FrameLayout) mainItemView.findViewById(R.id.item_container);
        itemContent.addView(itemView);
        // Title and subtitle are looked up in the inner item view, not in the outer frame.
        title = (TextView) itemView.findViewById(R.id.item_title);
        subTitle = (TextView) itemView.findViewById(R.id.item_sub_title);

        eventManager.register(this);
    }

    @Override
    public void showItem(final Scene item) {
        this.item = item;
        title.setText(item.getName());
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap flips the checkmark first and then reads it back, so a checked row
                // selects its scene and an unchecked row clears the selection. setSelectedItem
                // also fires the adapter's listener before the list is redrawn.
                boolean isChecked = !checkedTextView.isChecked();
                checkedTextView.setChecked(isChecked);
                mBgLayout.setSelected(isChecked);
                if (checkedTextView.isChecked()) {
                    adapter.setSelectedItem(item);
                } else {
                    adapter.setSelectedItem(null);
                }


                adapter.notifyDataSetChanged();
            }
        });

        updateView();
    }

    @Override
    public void showQuickActions() {
    }

    @Override
    public void dismissQuickActions() {
    }

    @Override
    public Scene getItem() {
        return item;
    }

    public void updateView() {
        // Example: with a last selected id of 7, a scene whose id is 7 shows checked even when the
        // adapter has no selected item.
        boolean isChecked = item.equals(adapter.getSelectedItem()) || item.getAviId() == adapter.getLastSelectedSceneId();
        checkedTextView.setChecked(isChecked);
        mBgLayout.setSelected(isChecked);
    }

    public void onEventMainThread(SceneTransitionSelectedEvent event) {
        updateView();
    }

}
