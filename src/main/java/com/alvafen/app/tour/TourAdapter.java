/*
 * Pager adapter that holds an ordered list of drawable resource ids and shows each one as a page
 * image. Pages are inflated from a single item layout and reused by the recycling base class.
 * Binding loads the id for the position into the page's ImageView through Glide, caching all
 * variants on disk.
 */
package com.alvafen.app.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvafen.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * Adapter for the tour pages.
 * Implements RecycledPagerAdapter to deal with ViewHolders instead of resorting to Fragments.
 */
@EBean
public class TourAdapter extends RecycledPagerAdapter<TourAdapter.TourViewHolder> {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private List<Integer> steps = Lists.newArrayList();
    
    public TourAdapter(Context context){
        mContext = context;
        // If this yields null, onCreateViewHolder falls back to the container's context for
        // inflation.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public TourViewHolder onCreateViewHolder(ViewGroup container) {
        if(mLayoutInflater == null){
            mLayoutInflater = LayoutInflater.from(container.getContext());
        }
        // attachToRoot is false because the base class adds the view to the container itself.
        final View itemView = mLayoutInflater.inflate(R.layout.item_tour, container, false);
        return new TourViewHolder(itemView, mContext);
    }

    @Override
    public void onBindViewHolder(TourViewHolder viewHolder, int position) {
        // Indexes the list directly, so position must be below the step count. For example,
        // position 0 loads the first step added.
        viewHolder.show(steps.get(position));
    }
    
    /**
     * Left empty, so nothing happens when the primary page changes.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      
    }

    @Override
    public int getCount() {
        // Equals the number of added steps, which is 12 after TourActivity's afterInject.
        return steps == null ? 0 : steps.size();
    }

	public List<Integer> getData() {
		// Returns the live list, not a copy.
		return steps;
	}
    
    public void addStep(Integer step) {
        steps.add(step);
    }
    
    public static class TourViewHolder extends RecycledPagerAdapter.ViewHolder {
    	private Context mContext;
    	
        private ImageView tourImage;

        public TourViewHolder(View itemView, Context context) {
            super(itemView);
            mContext = context;
            tourImage = (ImageView) itemView.findViewById(R.id.tour_image);
        }

        public void show(Integer step) {
        	// Glide is given the context stored at construction, not the view's context. The step
        	// is loaded as a resource id.
        	Glide.with(mContext)
        	.load(step)
        	.diskCacheStrategy(DiskCacheStrategy.ALL)
        	.into(tourImage);
        }
        
    }
}
