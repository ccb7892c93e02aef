/*
 * Wraps both vote overloads, calling the parent first and then passing the same list object to the
 * app core singleton.
 */
package com.dradato.imgboard2.navigator;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.Img2AppCore;

import org.json.JSONObject;

/** Special navigator for own favorites, updates favs after each vote. */
public class FavoritesNavigator extends ListNavigator {

	public FavoritesNavigator(GalleryList list) {
		super(list);
	}

	/**
	 * setFavorites runs even when the vote returns null or voting is disabled.
	 */
	@Override
	public JSONObject vote(String id, int vote) {
		JSONObject value = super.vote(id, vote);
		Img2AppCore.getInstance().setFavorites(list);
		return value;
	}
	
	@Override
	public JSONObject vote(int index, int vote) {
		JSONObject value = super.vote(index, vote);
		Img2AppCore.getInstance().setFavorites(list);
		return value;
	}

}
