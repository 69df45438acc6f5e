/*
 * Feeds a ViewPager an effectively endless run of CarouselItemFragment pages by repeating the item
 * list LOOPS times and mapping each page position back to a list index with modulo. The
 * constructor sizes the page count and a tag table. instantiateItem records each fragment's
 * FragmentManager tag so getFragment and getRootView can reach live page views later. As its own
 * page-change listener, the adapter rescales the visible pages while scrolling, tracks the
 * selected list index for getCurrentLocator and posts a CarouselItemChangeEvent on each selection.
 */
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

public class GroupCarouselPagerAdapter<I> extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
    public static final float BIG_SCALE=1.0f;
    public static final float SMALL_SCALE=1.0f;
    /**
     * Both scales are 1.0, so DIFF_SCALE is 0 and the scaling in onPageScrolled keeps every page
     * at 1.0.
     */
    public static final float DIFF_SCALE=BIG_SCALE-SMALL_SCALE;
    public static int LOOPS = 100;
    /**
     * ITEMS, PAGES and FIRST_PAGE are static and rewritten by every constructor; at class load
     * ITEMS is 0, so FIRST_PAGE starts at 0.
     */
    public static int ITEMS;
    public static int PAGES;
    private static final String TAG = "GroupCarouselPagerAdapter";
    public static int FIRST_PAGE = ITEMS == 1 ? ITEMS : ITEMS / 2;
    private Context context;
    private FragmentManager fragmentManager;
    private float scale;
    private FragmentInfo[] fragmentInfoArray;
    private EventManager eventManager;
    private CarouselItemLayout current = null;
    private CarouselItemLayout next = null;
    private List<? extends OperableItem> listItems;
    private int currentPosition;
    /**
     * Per-instance copies of PAGES and ITEMS, so a later adapter rewriting the statics does not
     * change this adapter's count or modulo.
     */
    private final int pages;
    private final int items;

    public GroupCarouselPagerAdapter(Context mContext, FragmentManager fragmentManager, List<? extends OperableItem> listItems)
    {
        super(fragmentManager);
        eventManager = new EventManager();
        context = mContext;
        this.fragmentManager = fragmentManager;
        this.listItems = listItems;
        PAGES = listItems.size();
        // Example: 5 items give ITEMS = 500 and FIRST_PAGE = 250, and 250 % 5 = 0, so the pager
        // opens on the first item with room to swipe both ways.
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
        // The slot gets an empty FragmentInfo here; its tag is filled only in instantiateItem.
        fragmentInfoArray[position] = new FragmentInfo();

        if (position == FIRST_PAGE)
            scale = BIG_SCALE;
        else
            scale = BIG_SCALE;
        // Maps the virtual page to a list index, e.g. page 253 with 5 items shows item 3.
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
                // The last page has no right neighbour to scale.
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
            // currentPosition is already a list index set by onPageSelected, and starts at 0.
            return listItems.get(currentPosition).getLocator();
        }
        catch (NullPointerException e)
        {
            // in case listItems is null
            return new ItemLocator(Item.Tag.GROUP, -1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Stores the list index rather than the virtual page, so getCurrentLocator can index
        // listItems directly.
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
        // Looks the fragment up by the tag instantiateItem stored; this yields null if no fragment
        // has that tag and throws if the slot was never filled.
        return fragmentManager.findFragmentByTag(fragmentInfoArray[position].getTag());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The base class reuses the fragment already registered for this page or creates one
        // through getItem, so the tag is read only after this call.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentInfoArray[position] = new FragmentInfo();
        fragmentInfoArray[position].setTag(fragment.getTag());
        return fragment;
    }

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
