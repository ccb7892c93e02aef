package com.dradato.imgboard2.navigator;

import com.dradato.imgboard2.GalleryList;

import org.json.JSONObject;

public interface Navigator {

	public abstract JSONObject current();

	public abstract JSONObject next();

	public abstract JSONObject back();

	public abstract void startOver();

	public abstract JSONObject vote(String id, int vote);
	
	public abstract int getGalleryIndex(JSONObject gall);

	public abstract GalleryList getImages();

	public abstract int getPosition();

	/**
	 * Set current position
	 */
	public abstract void setPosition(int pos);
	
	/**
	 * Send voting to backend
	 * 
	 * @param index
	 *            position in gall list
	 * @param vote
	 *            vote value
	 * @return updated gallery
	 */
	public abstract JSONObject vote(int index, int vote);

}
