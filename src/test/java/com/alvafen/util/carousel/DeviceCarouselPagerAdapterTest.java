/*
 * Builds a DeviceCarouselPagerAdapter over three devices in a Robolectric FragmentActivity and
 * checks its endless-seeming paging. The page count far exceeds the list, the first page sits in
 * the middle, and each page position is expected to map back onto a list item by its remainder,
 * both when a page fragment is created and when a page is selected.
 */
package com.alvafen.util.carousel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alvafen.domain.Device;
import com.alvafen.domain.ItemLocator;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceCarouselPagerAdapterTest {

    @Test
    public void theListRepeatsAndOpensInTheMiddleSoEveryPageShowsItsItem() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DeviceCarouselPagerAdapter<Device> adapter = new DeviceCarouselPagerAdapter<Device>(activity,
                activity.getSupportFragmentManager(), Arrays.asList(new Device(10), new Device(11), new Device(12)));

        // 300 pages for three devices is 100 repeats, and page 150 sits in the middle, leaving
        // room to swipe far in either direction.
        assertEquals(300, adapter.getCount());
        assertEquals(150, DeviceCarouselPagerAdapter.FIRST_PAGE);
        // 150 is a multiple of 3 and maps to the first device (10), so page 151 maps to index 1,
        // device 11; the page's fragment carries that locator in its arguments under LOCATOR.
        Fragment page = adapter.getItem(DeviceCarouselPagerAdapter.FIRST_PAGE + 1);
        assertEquals(new Device(11).getLocator(), page.getArguments().getSerializable(CarouselItemFragment.LOCATOR));

        // 155 leaves a remainder of 2 when divided by 3, so the selected item is expected to be
        // the third device, 12.
        adapter.onPageSelected(DeviceCarouselPagerAdapter.FIRST_PAGE + 5);
        assertEquals(new Device(12).getLocator(), adapter.getCurrentLocator());
    }
}
