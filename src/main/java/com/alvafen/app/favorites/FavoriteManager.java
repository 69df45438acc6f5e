/*
 * Keeps the favorites list of a Location: it adds, removes, looks up and renumbers Favorite
 * entries tied to an item's id, and maps them back to operable items. The class is one
 * application-wide singleton bean. Each new position comes from the current list as one past the
 * highest position, starting at 1. Lookups by item build a Favorite from the item id alone and
 * match it against the list with contains or equals. updatePositions rebuilds the whole list in
 * the order of the given items.
 */
package com.alvafen.app.favorites;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Favorite;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class FavoriteManager {

	private static String TAG = FavoriteManager.class.getSimpleName();
	
	private final int FAV_INITIAL_POSITION = 1;
	
	/**
	 * Scans every favorite and keeps one more than the highest position seen, so gaps are never
	 * refilled. Example: positions 1, 3, 2 give max 2, then 4, then 4 again, so the result is 4.
	 * An empty list returns 1, and positions below 1 never raise it.
	 */
	private int getFavoriteNextPosition(Location location){
    		
    	int max = FAV_INITIAL_POSITION;
    	
    	for (Favorite favorite : location.getFavorites()) {
    		if (max <= favorite.getPosition()){
    			max = favorite.getPosition() + 1;
    		}
		}
    	
    	return max;
    }
	
	
	/**
	 * Returns the position it gave the new favorite, or -1 when an equal favorite is already
	 * stored. Only on success is the position also written back onto the item.
	 */
	public int addFavorite(Location location, OperableItem item){
		
		int position = getFavoriteNextPosition(location);
		
		Favorite fav = new Favorite(position, item.getAviId());
		if (!location.getFavorites().contains(fav)){
			
			AviOnLogger.d(TAG, "add favorite on pos.: " + position);
			location.getFavorites().add(fav);
			item.setFavoritePosition(position);
		}else{
			position = -1;
		}
		
		return position;

	}
	
	public void addFavorite(Location location, Favorite favorite) {
		if (!location.getFavorites().contains(favorite)){
			
			AviOnLogger.d(TAG, "add favorite on pos.: " + favorite.getPosition());
			location.getFavorites().add(favorite);
		}
	}
	
	/**
	 * Resolves the item to the stored Favorite first, so the removal acts on the list's own
	 * instance.
	 */
	public void removeFavorite(Location location, OperableItem item){
		
		if (getFavorite(location, item).isPresent()) {
			// Remove from favorites
            removeFavorite(location, getFavorite(location, item).get());
		}
	}
	
	public void removeFavorite(Location location, Favorite favorite){
		
		if (location.getFavorites().contains(favorite)) {
            // The get() depends on the contains check above having found an equal entry. It
            // removes the instance the scan returns, not the argument.
            location.getFavorites().remove(getFavorite(location, favorite).get());
            AviOnLogger.d(TAG, "remove favorite ok");
        }
	}
	
	
	public boolean isFavorite(Location location, OperableItem operableItem){
		
		Favorite favorite = new Favorite(operableItem.getAviId());
		return location.getFavorites().contains(favorite);
		
	}

	
	/**
	 * Linear scan that returns the first stored entry equal to the argument, or absent when none
	 * matches or the list is empty.
	 */
	public Optional<Favorite> getFavorite(Location location, Favorite favorite) {
		// Empty by default
        Optional<Favorite> result = Optional.absent();
		for (Favorite itFavorite : location.getFavorites()) {
            if (favorite.equals(itFavorite)) {
                result = Optional.of(itFavorite);
                break;
            }
        }
        return result;
	}
	
	public Optional<Favorite> getFavorite(Location location, OperableItem operableItem) {
		
		Favorite favorite = new Favorite(operableItem.getAviId());
        return getFavorite(location, favorite);
	}
	

	/**
	 * Clears first, so each item is numbered 1, 2, 3 and so on in iteration order. Example: three
	 * items get positions 1, 2 and 3. An empty collection leaves the location with no favorites.
	 */
	public void updatePositions(Location location, Collection<OperableItem> operableFavoriteItems){
		
		AviOnLogger.d(TAG, "updatePositions to operable favorite items");
    	
    	//limpiar todos los favoritos:
    	location.getFavorites().clear();
    	
        // Update locations items positions
    	for (OperableItem unit : operableFavoriteItems) {
    		
    		// Recalculate positions
    		int position = getFavoriteNextPosition(location);
    		location.getFavorites().add(new Favorite(position, unit.getAviId()));
    		unit.setFavoritePosition(position);
    	}
    }
	
	public List<OperableItem> getFavoriteOperableItems(Location location){
		
		List<OperableItem> operableItems = Lists.newArrayList();
		
        // Iterates a copy of the list. Favorites whose item the location cannot find are skipped,
        // and the result keeps the favorites' order.
        for (Favorite favorite : Lists.newArrayList(location.getFavorites())) {
        	
            Optional<OperableItem> operableItem = location.findAllOperableItem(favorite.getOperableItemId());
            if (operableItem.isPresent()) {
            	operableItems.add(operableItem.get());
            }
        }
        return operableItems;
	}
	
}
