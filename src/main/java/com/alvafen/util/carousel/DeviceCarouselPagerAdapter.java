package com.alvafen.util.carousel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.bus.CarouselItemChangeEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;

import java.util.List;

/**
 * Device carousel: the same endless-loop scheme as GroupCarouselPagerAdapter, repeating the item
 * list LOOPS times. InfiniteCarousel opens it on FIRST_PAGE, and it listens to its own pager's
 * page changes.
 */
public class DeviceCarouselPagerAdapter<I extends OperableItem> extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
    public static final float BIG_SCALE=1.0f;
    public static final float SMALL_SCALE=1.0f;
    public static final float DIFF_SCALE=BIG_SCALE-SMALL_SCALE;
    public static int LOOPS = 100;
    /**
     * Shared by all instances; the last constructor to run sets them, InfiniteCarousel and
     * AssociationComponent read them.
     */
    public static int ITEMS;
    public static int PAGES;
    private static final String TAG = "DeviceCarouselPagerAdapter";
    public static int FIRST_PAGE = ITEMS == 1 ? ITEMS : ITEMS / 2;
    private Context context;
    private FragmentManager fragmentManager;
    private float scale;
    private FragmentInfo[] fragmentInfoArray;
    private EventManager eventManager;
    private CarouselItemLayout current = null;
    private CarouselItemLayout next = null;
    private List<I> listItems;
    private int currentPosition;
    private final int pages;
    private final int items;

    public DeviceCarouselPagerAdapter(Context mContext, FragmentManager fragmentManager, List<I> listItems)
    {
        super(fragmentManager);
        eventManager = new EventManager();
        context = mContext;
        this.fragmentManager = fragmentManager;
        this.listItems = listItems;
        PAGES = listItems.size();
        // A single item is not repeated; otherwise the list repeats LOOPS times and the carousel
        // opens in the middle, leaving room to swipe either way.
        ITEMS = listItems.size() == 1 ? listItems.size() : listItems.size() * LOOPS;
        FIRST_PAGE = ITEMS == 1 ? ITEMS : ITEMS / 2;
        pages = PAGES;
        items = ITEMS;
        fragmentInfoArray = new FragmentInfo[ITEMS];
        currentPosition = 0;
    }

    @Override
    public Fragment getItem(int position)
    {
        fragmentInfoArray[position] = new FragmentInfo();
        scale = BIG_SCALE;
        // Maps a virtual page to a real item.
        position = position % pages;
        return CarouselItemFragment
                .newInstance(context, scale, listItems.get(position).getLocator());
    }

    @Override
    public int getCount()
    {
        return items;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if (positionOffset >= 0f && positionOffset <= 1f)
        {
            try
            {
                current = getRootView(position);
                current.setScaleBoth(BIG_SCALE + DIFF_SCALE * (1 - positionOffset));
                if (position < getCount() - 1)
                {
                    next = getRootView(position + 1);
                    next.setScaleBoth(BIG_SCALE + DIFF_SCALE * positionOffset);
                }
            }
            catch (Exception e)
            {
                // the page's fragment or view may not be available yet
                e.printStackTrace();
            }
        }
    }

    public ItemLocator getCurrentLocator()
    {
        try
        {
            return listItems.get(currentPosition).getLocator();
        }
        catch (NullPointerException e)
        {
            // in case listItems is null
            return new ItemLocator(Item.Tag.DEVICE, -1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        currentPosition = position % pages;

        if (current != null)
        {
            current.invalidate();
        }
        if (next != null)
        {
            next.invalidate();
        }

        // notify listeners that the page has changed
        eventManager.post(new CarouselItemChangeEvent(false));
    }

    private CarouselItemLayout getRootView(int position)
    {
        return (CarouselItemLayout) getFragment(position).getView().findViewById(R.id.root);
    }

    public Fragment getFragment(int position)
    {
        return fragmentManager.findFragmentByTag(fragmentInfoArray[position].getTag());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentInfoArray[position] = new FragmentInfo();
        fragmentInfoArray[position].setTag(fragment.getTag());
        return fragment;
    }

    /**
     * FragmentManager tag of one virtual page.
     */
    static final class FragmentInfo
    {
        private String tag;

        public void setTag(String tag)
        {
            this.tag = tag;
        }

        public String getTag()
        {
            return tag;
        }
    }
}
