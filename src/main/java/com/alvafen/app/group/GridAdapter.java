/*
 * Renders a list of GridMemberItem into grid cells from the group_drag_item layout. It reuses
 * recycled cells through a ViewHolder stored in the view's tag. Each cell shows an image, a title,
 * an activated state when the item is on, a group tag, an alert icon and an edit icon. Two flags
 * fixed at construction, whether this grid is the included section and whether a scene is being
 * edited, decide the border highlight, the tag colour and which icons show. The list is held by
 * reference, so edits to it appear after notifyDataSetChanged.
 */
package com.alvafen.app.group;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.util.PictureMapper;

import java.util.List;

public class GridAdapter extends BaseAdapter {
	
	private static String TAG = GridAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater;
	private List<GridMemberItem> items;
	
	/**
	 * Holds the constructor's onIncluded flag. It gates the border highlight, the tag colour and
	 * the edit icon.
	 */
	private boolean onGroup;
	/**
	 * Switches the alert rule in getView between scene scenability and schedule support.
	 */
	private boolean editingScene;
	
	private Activity activity;
	
	public GridAdapter(Activity activity, List<GridMemberItem> items, boolean onIncluded, boolean editingScene) {
        mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        // Stored as given, not copied, so the caller and the adapter share one list.
        this.items = items;
        this.onGroup = onIncluded;
        this.editingScene = editingScene;
    }

	public List<GridMemberItem> getItems() {
		return items;
	}

	public void setItems(List<GridMemberItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
	    super.notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item's own id is used rather than the position, so a cell keeps its id when the list
		// is reordered.
		return items.get(position).getId();
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        
        // A new cell is inflated and its child views are looked up once. A recycled cell reuses
        // the holder saved in its tag.
        if (convertView == null) {
    	    view = mInflater.inflate(R.layout.group_drag_item, parent, false);          
    	    holder = new ViewHolder();
    	    holder.gridBorder = view.findViewById(R.id.grid_border);
    	    holder.bgLayout = view.findViewById(R.id.container);
    	    holder.imageView = (RoundedImageView) view.findViewById(R.id.grid_item_image);
    	    holder.textTitle = (TextView) view.findViewById(R.id.grid_item_label);
    	    holder.alertImage = (ImageView) view.findViewById(R.id.alert_image);
    	    holder.editImage = (ImageView) view.findViewById(R.id.editable_image);
    	    holder.progressBar = (ProgressBar) view.findViewById(R.id.item_device_image_progress);
    	    holder.itemTag = (TextView) view.findViewById(R.id.item_tag_label);
    	    view.setTag(holder);
    	    
        } else { 
        	view = convertView;
        	holder = (ViewHolder) view.getTag();
        }
        
        GridMemberItem item = items.get(position);
        
     // carga imagen:
        PictureMapper.setImage(holder.imageView, holder.progressBar, item.getPictureID(), item.getPictureLastUpdate());

        holder.textTitle.setText(item.title);
     
        // Change background if is on
        holder.gridBorder.setActivated(item.isOn() && onGroup);
        holder.bgLayout.setActivated(item.isOn());
        
        holder.textTitle.setActivated(item.isOn());
        
        if (item.isGroup()) {
            holder.itemTag.setVisibility(View.VISIBLE);
            holder.itemTag
                    .setText(activity.getResources().getString(R.string.group_caps));
            // The tag text is grey on a highlighted cell and white otherwise.
            holder.itemTag.setTextColor(
                    item.isOn() && onGroup ?
                            activity.getResources().getColor(R.color.grey_5) :
                                activity.getResources().getColor(R.color.white));
        } else {
            // Set explicitly because a recycled cell may still be showing a tag from an earlier
            // group item.
            holder.itemTag.setVisibility(View.GONE);
        }
        
        // While editing a scene, the alert marks items that are not scenable. Otherwise it marks
        // items with schedules that are not schedule-V2, or all scheduled items when group
        // scheduling is unavailable. Example: not editing, has schedules, schedule-V2, scheduling
        // available gives true && (false || false), so the alert is hidden.
        final boolean showAlert = editingScene ? !item.isScenable() : item.hasSchedules() && (!item.isScheduleV2() || !PermissionsManager_.getInstance_(activity).isGroupSchedulingAvailable()); 
        holder.alertImage.setVisibility(showAlert ? View.VISIBLE : View.GONE);
        
        // The edit icon shows only in the included grid while a scene is being edited.
        final boolean showEdit = editingScene && onGroup;
        holder.editImage.setVisibility(showEdit ? View.VISIBLE : View.GONE);
        
        return view;
   }
   
   /**
    * Caches one cell's child views so getView avoids repeated findViewById calls on recycled
    * cells.
    */
   public class ViewHolder {
	   
	    private View gridBorder;
	    private ImageView alertImage;
	    private ImageView editImage;
	    private TextView itemTag;
	    private RoundedImageView imageView;
	    private ProgressBar progressBar;
	    private TextView textTitle;
	   
	    private View bgLayout;
	}

}
