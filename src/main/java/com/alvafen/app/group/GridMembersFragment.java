/*
 * Shows member items in a grid through GridAdapter, with the column count chosen by screen width.
 * A long press starts a drag that carries the item's ItemLocator and hides the pressed cell. A
 * local broadcast on MembersFragment's drag action reports the end of the drag and makes the cell
 * visible again. A non-null sceneLocator puts the grid in scene-editing mode. In that mode, taps
 * in the included section open the item's settings, and a long press on a non-scenable item that
 * is not a group shows an update message instead of dragging. The receiver and the event
 * subscription live from onStart to onStop, and the adapter is refreshed on resume and on
 * ConnectionEvent.
 */
package com.alvafen.app.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.device.details.OperableItemSettingsActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.ScreenUtils;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@SuppressLint("ValidFragment")
@EFragment
public class GridMembersFragment extends Fragment implements Subscriber {

	public static int ADAPTER_COLUMNS_PHONE = 3;
	public static int ADAPTER_COLUMNS_TABLET = 4;
	
	private static String TAG = GridMembersFragment.class.getSimpleName();
	
	protected GridView mGridView;
	
	protected GridAdapter mGridAdapter;
	
	@Bean
	protected AviOnSession session;
	
	private EventManager eventManager = new EventManager();
	
	@FragmentArg
    protected ArrayList<GridMemberItem> gridMemberItems = Lists.newArrayList();
	
	@FragmentArg
    protected boolean onIncludedSection = false;
	
	@FragmentArg
    protected ItemLocator sceneLocator = null;
	
	@Bean
	protected PermissionsManager permissionsManager;
	
	/**
	 * The cell hidden by the latest drag, kept so the finish broadcast can show it again.
	 */
	protected View dragView;
	
	boolean isDragging = false;
	
	@AfterViews
	public void afterViews() {
		
		if (ScreenUtils.is720Sw(getActivity().getWindowManager())) {
        	mGridView.setNumColumns(ADAPTER_COLUMNS_TABLET);
        } else {
        	mGridView.setNumColumns(ADAPTER_COLUMNS_PHONE);
        }

    	// The adapter is created once. When the view is recreated, the same adapter and its shared
    	// list go onto the new GridView.
    	if (mGridAdapter == null) {
    	    mGridAdapter = new GridAdapter(getActivity(),
                    gridMemberItems,
                    onIncludedSection,
                    sceneLocator != null);
        }
    	
        mGridView.setAdapter(mGridAdapter);
        
        // The tap listener is installed only in scene mode, and it acts only in the included
        // section. Taps anywhere else do nothing.
        if (sceneLocator != null) {
        	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	    
        	    @Override
        	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	        if (onIncludedSection) {
        	            OperableItemSettingsActivity_.intent(getContext())
        	                .sceneLocator(sceneLocator)
        	                .locator(((GridMemberItem) mGridAdapter.getItem(position)).getItemLocator())
        	                .start();
        	        }
        	        
        	    }
            });
        }
        
        mGridView.setOnItemLongClickListener(new ItemLongClickListener());
	}

	private final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	    @SuppressLint("NewApi")
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent,
	            final View view,
	            final int position,
	            final long id) {
	    	
	    	GridMemberItem gridMemberItem = (GridMemberItem) mGridAdapter.getItem(position);
	    	boolean isScenable = gridMemberItem.isScenable();	    
	    	boolean isGroup = Item.Tag.GROUP.equals(gridMemberItem.getItemLocator().getTag());
	    	// While editing a scene, non-scenable items other than groups can't be dragged
	    	if (sceneLocator != null && !isScenable && !isGroup) {
	    		// Resolves the operable item from a copy of the session's locations so the helper
	    		// can build its update message.
	    		OperableItem operableItem = 
	    		    session.getLocationsCopy().findOperableItem(
	    		            ((GridMemberItem) mGridAdapter.getItem(position)).getItemLocator());
	    		OperableItemHelper.showMustUpdateMessage(getActivity(), getActivity().getFragmentManager(), operableItem);
	    		// Returning false leaves the long press unconsumed, so no drag starts.
	    		return false;
	    	}
	    	
	    	dragView = view;
	    	dragView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			// Create the drag data and its shadow
			Intent intent = new Intent();
			intent.putExtra(MembersFragment.BROADCAST_DRAG_UNIT, ((GridMemberItem) mGridAdapter.getItem(position)).getItemLocator());
			ClipData.Item item = new ClipData.Item(intent);
		    String[] mime = { ClipDescription.MIMETYPE_TEXT_PLAIN };
		    // The clip's label is the adapter row id as text. The MembersFragment drag receiver
		    // reads the locator from the intent extra.
		    ClipData data = new ClipData(String.valueOf(id), mime, item);
		    View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);

		    // Starts the drag
		    view.startDrag(data, shadow, view, 0);

		    isDragging = true;
		    // INVISIBLE rather than GONE, so the grid keeps the cell's slot while dragging.
		    view.setVisibility(View.INVISIBLE);
	        return true;
	    }
	}

	/**
	 * Holds the first child fragment manager obtained, so later lookups and reattachment reuse it.
	 */
	private FragmentManager mRetainedChildFragmentManager;

	private FragmentManager childFragmentManager() {
        if (mRetainedChildFragmentManager == null) {
          mRetainedChildFragmentManager = getChildFragmentManager();
        }
        return mRetainedChildFragmentManager;
      }

    @Override
      public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // On reattach, reflection puts the retained manager back into Fragment's private child
        // manager field. If the field is missing or cannot be set, the stack trace is printed and
        // the fragment keeps its current manager.
        if (mRetainedChildFragmentManager != null) {

            try {

              Field childFMField = Fragment.class
                  .getDeclaredField("mChildFragmentManager");

              childFMField.setAccessible(true);
              childFMField.set(this, mRetainedChildFragmentManager);

            } catch (NoSuchFieldException e) {

              e.printStackTrace();

            } catch (IllegalAccessException e) {

              e.printStackTrace();

            }

          }
      }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater rather than the one passed in. The grid reference
        // is stored for afterViews.
        View view = getActivity().getLayoutInflater().inflate(R.layout.members_grid, container, false);
    	
        mGridView = (GridView) view.findViewById(R.id.gridView);
        
        return view;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
        updateAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        eventManager.register(this);
        // The drag receiver is registered only between onStart and onStop, so finish broadcasts
        // sent while stopped are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dragReceiver, new IntentFilter(MembersFragment.BROADCAST_DRAG));
    }

    @Override
    public void onStop() {
        super.onStop();
        eventManager.unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dragReceiver);
    }
    
    public List<GridMemberItem> getGridMemberItems() {
		return gridMemberItems;
	}
    
    private BroadcastReceiver dragReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// A missing action extra reads as 0. The cell is made visible again only for the
        	// finish action.
        	if (intent.getIntExtra(MembersFragment.BROADCAST_DRAG_ACTION, 0) == MembersFragment.BROADCAST_DRAG_FINISH){
        		// dragView may not be set yet
        		if (dragView != null) {
        			dragView.setVisibility(View.VISIBLE);	
        		}
        	}
        	// Every drag broadcast clears the flag, whatever its action.
        	isDragging = false;
        }

    };
    
    /**
     * Does nothing until afterViews has created the adapter.
     */
    public void updateAdapter(){
		if (mGridAdapter != null) {
			mGridAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Delivered through the EventManager registration made in onStart. Any connection change
	 * redraws the grid.
	 */
	public void onEvent(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());
        updateAdapter();
	}
}
