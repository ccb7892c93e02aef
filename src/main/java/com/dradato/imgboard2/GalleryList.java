/*
 * An ArrayList of gallery JSON objects with lookups keyed by each object's "_id" string.
 * getGallery matches ids ignoring case, and hasGallery and removeGallery build on it.
 * getGalleryIndex compares exactly. All the lookups skip entries without "_id" and go on
 * searching.
 */
package com.dradato.imgboard2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryList extends ArrayList<JSONObject> {

	private static final long serialVersionUID = -7739499668095908874L;

	public GalleryList() {
	}

	/**
	 * Entries that are not objects are logged and skipped, so size() can be smaller than
	 * array.length().
	 */
	public GalleryList(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			try {
				add(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public JSONObject getGallery(String galleryId) {
		for (JSONObject item : this) {
			try {
				String id = item.getString("_id");
				if (galleryId.equalsIgnoreCase(id))
					return item;
			} catch (Throwable e) {
			}
		}
		return null;
	}
	
	public int getGalleryIndex(JSONObject gallery) {
		try {
			return getGalleryIndex(gallery.getString("_id"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Returns -1 when gallery has no "_id" or no entry matches it.
		return -1;
	}
	
	public int getGalleryIndex(String galleryId) {
		int i = 0;
		for (JSONObject item : this) {
			try {
				String id = item.getString("_id");
				if (galleryId.equals(id))
					return i;
			} catch (Throwable e) {
			}
			i++;
		}
		return -1;
	}
	
	public boolean hasGallery(String galleryId) {
		return getGallery(galleryId) != null;
	}
	
	public void removeGallery(String galleryId) {
		JSONObject gallery =  getGallery(galleryId);
		// Only the first entry that getGallery finds is removed.
		if (gallery != null)
			remove(gallery);
	}
	
	/**
	 * Gets gallery backend id by list index
	 */
	public String getGalleryBackendId(int index) {
		// An out-of-range index throws, because it is outside the try. A missing "_id" returns
		// null.
		JSONObject gal = this.get(index);
		try {
			return gal.getString("_id");
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

}
