/*
 * Builds one carousel page. The factory packs a scale and an item locator into the fragment's
 * arguments, and onCreateView reads them back, sizes the root layout, finds the matching item in
 * the session's current location and binds it through a device view holder. Tapping the page posts
 * a CarouselItemChangeEvent with true.
 */
package com.alvafen.util.carousel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.device.list.DeviceAssociateItemViewHolder;
import com.alvafen.bus.CarouselItemChangeEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;

public class CarouselItemFragment extends Fragment
{
    public static final String SCALE = "scale";
    public static final String LOCATOR = "locator";
    private EventManager eventManager = new EventManager();

    /**
     * Arguments travel in a Bundle through Fragment.instantiate, so they are kept when the system
     * recreates the fragment with its no-argument constructor.
     */
    public static Fragment newInstance(Context context, float scale, ItemLocator locator)
    {
        Bundle b = new Bundle();
        b.putFloat(SCALE, scale);
        b.putSerializable(LOCATOR, locator);

        return Fragment.instantiate(context, CarouselItemFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no container the fragment supplies no view at all.
        if (container == null) return null;

        // attachToRoot is false because the pager adds the returned view itself.
        LinearLayout l = (LinearLayout) inflater.inflate(R.layout.carousel_fragment, container, false);
        ItemLocator locator = (ItemLocator) getArguments().getSerializable(LOCATOR);
        CarouselItemLayout root = (CarouselItemLayout) l.findViewById(R.id.root);
        root.setScaleBoth(this.getArguments().getFloat(SCALE));
        root.setItemLocator(locator);

        // The locator is resolved against whatever location the session holds at view-creation
        // time, not when the fragment was created.
        OperableItem item = AviOnSession_.getInstance_(AviOnApplication.getInstance()).getCurrentLocation()
                .findOperableItem(locator);


        DeviceAssociateItemViewHolder deviceAssociateItemViewHolder = new DeviceAssociateItemViewHolder(l);
        deviceAssociateItemViewHolder.bind(item,false);

        l.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // true marks a tap on the page; the pager adapters post false when a page is
                // selected by paging.
                eventManager.post(new CarouselItemChangeEvent(true));
            }

        });

        return l;
    }
}
