package com.alvafen.app.device.list;

import com.google.common.base.Optional;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists model items: each one is shown through the adapter item that createAdapterItem makes for
 * it. Adding, removing and replacing model items does not notify the list; callers do. An item
 * made without a header gets the header given to the constructor, if any.
 */
public abstract class AviOnListAdapter<AI extends IAviOnAdapter, M> extends FlexibleAdapter<AI> {

    private final BasicHeader header;

    private final Map<AI, M> modelItems = new IdentityHashMap<>();

    protected M selectedItem;

    public AviOnListAdapter(Collection<M> items) {
        this(items, null);
    }

    public AviOnListAdapter(Collection<M> items, BasicHeader header) {
        super(new ArrayList<AI>());
        this.header = header;
        setItems(items);
    }

    public abstract AI createAdapterItem(M item);

    @SuppressWarnings("unchecked")
    private AI adapterItemFor(M item) {
        AI adapterItem = createAdapterItem(item);
        if (adapterItem.getHeader() == null && header != null) {
            adapterItem.setHeader(header);
        }
        modelItems.put(adapterItem, item);
        return adapterItem;
    }

    public void setItems(Collection<M> items) {
        modelItems.clear();
        List<AI> adapterItems = new ArrayList<>();
        for (M item : items) {
            adapterItems.add(adapterItemFor(item));
        }
        updateDataSet(adapterItems);
    }

    /**
     * The model items, in list order and without headers.
     */
    public List<M> getModelItems() {
        List<M> items = new ArrayList<>();
        for (AI adapterItem : getCurrentItems()) {
            if (modelItems.containsKey(adapterItem)) {
                items.add(modelItems.get(adapterItem));
            }
        }
        return items;
    }

    /**
     * The model item at the index of the model items, absent when there is none.
     */
    public Optional<M> getModelItem(int index) {
        List<M> items = getModelItems();
        return index >= 0 && index < items.size() ? Optional.fromNullable(items.get(index)) : Optional.<M>absent();
    }

    public boolean contains(M item) {
        return getModelItems().contains(item);
    }

    /**
     * The list position of the row showing the model item, or -1.
     */
    public int getPosition(M item) {
        AI adapterItem = findAdapterItem(item);
        return adapterItem != null ? getGlobalPositionOf(adapterItem) : -1;
    }

    public void addItem(M item) {
        super.addItem(adapterItemFor(item));
    }

    public void removeItem(M item) {
        AI adapterItem = findAdapterItem(item);
        if (adapterItem != null) {
            removeItem(getGlobalPositionOf(adapterItem));
            modelItems.remove(adapterItem);
        }
    }

    /**
     * Shows the given item in place of the equal one in the list, and redraws its row.
     */
    public void updateItem(M item) {
        AI adapterItem = findAdapterItem(item);
        if (adapterItem != null) {
            int position = getGlobalPositionOf(adapterItem);
            List<AI> adapterItems = new ArrayList<>(getCurrentItems());
            // Found by identity: adapter items with the same layout are equal (AdapterItem.equals).
            for (int index = 0; index < adapterItems.size(); index++) {
                if (adapterItems.get(index) == adapterItem) {
                    adapterItems.set(index, adapterItemFor(item));
                }
            }
            modelItems.remove(adapterItem);
            updateDataSet(adapterItems);
            notifyItemChanged(position);
        }
    }

    private AI findAdapterItem(M item) {
        for (AI adapterItem : getCurrentItems()) {
            M modelItem = modelItems.get(adapterItem);
            if (modelItem == null ? item == null : modelItem.equals(item)) {
                return adapterItem;
            }
        }
        return null;
    }

    public M getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(M item) {
        this.selectedItem = item;
    }
}
