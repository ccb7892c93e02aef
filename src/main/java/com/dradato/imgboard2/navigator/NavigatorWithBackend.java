package com.dradato.imgboard2.navigator;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.ImgBoard2;

public interface NavigatorWithBackend extends Navigator{

	/**
	 * Switch to next page
	 */
	public abstract void downloadNextPage();

	public abstract void downloadPreviousPage();
	
	/**
	 * Clear all cached gall data
	 */
	public abstract void clearCachedImages();

	/**
	 * Get current page images
	 */
	public abstract GalleryList getCurrentPageImages();
	
	public abstract String getBoardName();

	public abstract String getCurrentKey();

	public abstract void setCurrentKey(String currentKey);

	public abstract ImgBoard2 getBoard();

}
