/*
 * Walks a GalleryList by index, wrapping at both ends, and reads each gallery either from the
 * cached list or fresh from the backend through the app core's board client. Votes go through the
 * same client and write the returned gallery back into the list, so later cached reads see it.
 * position is the only cursor; -1 means nothing visited yet, so current returns null until next
 * has run.
 */
package com.dradato.imgboard2.navigator;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.Img2AppCore;

import org.json.JSONObject;

/** 
 * Navigate inside GalleryList
 */
public class ListNavigator implements Navigator{

	/** Gall list */
	protected GalleryList list;
	protected int position = -1;
	/**
	 * When true, current and next fetch each gallery from the backend; back always reads the
	 * cached list.
	 */
	protected boolean queryBackendForEachGet = true;
	/** In some lists vote is not allowed */
	protected boolean allowVote = true;
	
	public ListNavigator(GalleryList list) {
		this.list = list;
		this.position = -1;
	}
	
	public boolean queryBackendForEachGet() {
		return queryBackendForEachGet;
	}

	public void setQueryBackendForEachGet(boolean queryBackendForEachGet) {
		this.queryBackendForEachGet = queryBackendForEachGet;
	}
	
	public boolean isAllowVote() {
		return allowVote;
	}

	public void setAllowVote(boolean allowVote) {
		this.allowVote = allowVote;
	}

	@Override
	public JSONObject current() {
		JSONObject value = null;
		if (position == -1 || list.size() == 0)
			// no any current
			return null;

		if (queryBackendForEachGet()) {
			String id = list.getGalleryBackendId(position);
			String board = Img2AppCore.getInstance().getBoardName();
			value = Img2AppCore.getInstance().getBoardClient().getGallery(board, id);
		}
		else {
			value = list.get(position);
		}
		return value;
	}

	@Override
	public JSONObject next() {
		JSONObject value;
		
		if (list.size() == 0)
			return null;

		// Wraps past the end, e.g. size 3 at position 2 resets to -1 and the increment below lands
		// on 0.
		if (position >= list.size()-1 )
			position = -1;
		
		position++;
		
		if (queryBackendForEachGet()) {
			final String id = list.getGalleryBackendId(position);
			String board = Img2AppCore.getInstance().getBoardName();
			value = Img2AppCore.getInstance().getBoardClient().getGallery(board, id);
		}
		else {
			value = list.get(position);
		}

		return value;
	}

	@Override
	public JSONObject back() {
		if (list.size() == 0)
			return null;

		position--;
		// Wraps below the start, so from position 0 or -1 the last entry is returned.
		if (position<0 )
			position = list.size()-1;
		
		return list.get(position);
	}

	@Override
	public void startOver() {
		position = -1;
		
	}

	@Override
	public int getGalleryIndex(JSONObject gall) {
		return list.getGalleryIndex(gall);
	}

	@Override
	public GalleryList getImages() {
		return list;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void setPosition(int pos) {
		position = pos;
	}

	@Override
	public JSONObject vote(int index, int vote) {
		JSONObject ret;
		
		// no voting is possible
		if (! isAllowVote()){
			// Returns the cached gallery without contacting the backend.
			ret = list.get(index);
		}
		else {
			String galleryId = list.getGalleryBackendId(index);
			String board = Img2AppCore.getInstance().getBoardName();
			
			ret = Img2AppCore.getInstance().getBoardClient().vote(board, galleryId, vote);
			// A failed vote returns null and leaves the cached entry unchanged.
			if (ret != null)
				// Update cached list for positon
				list.set(index, ret);
		}
			
		return ret;
	}

	@Override
	public JSONObject vote(String id, int vote) {
		JSONObject ret;
		
		// no voting is possible
		if (! isAllowVote()){
			ret = list.getGallery(id);		
		}
		else {
			String board = Img2AppCore.getInstance().getBoardName();
			ret = Img2AppCore.getInstance().getBoardClient().vote(board, id, vote);
			if (ret != null) {
				// Update cached list, where it holds the gallery
				int idx = list.getGalleryIndex(id);
				// The id may not be in this list; then only the backend result is returned.
				if (idx != -1)
					list.set(idx, ret);
			}
		}
		
		return ret;
	}

}
