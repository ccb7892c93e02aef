package com.dradato.imgboard2.navigator;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.ImgBoard2;
import com.dradato.utils2.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag based specialization
 */
public class NewGallsByTagNavigator extends NewGallsNavigator {

	String tag;
	
	public NewGallsByTagNavigator(ImgBoard2 board, String boardName, String tag) {
		super(board, boardName);
		this.tag = tag;
	}
	
	public String getTag() {
		return tag;
	}

	/**
	 * Download new page from backend
	 */
	@Override
	protected void downloadPage() throws JSONException {
		JSONArray images = this.board.getNewGallsByTag(boardName, tag, currentKey);
		// cancel download, no more data from board
		if (images == null || images.length() == 0)
			return;
		
		// last gall provides the key for the next page
		JSONObject newKey = images.getJSONObject(images.length() - 1);
		
		// except first page, drop first gall in gallery, since it was download in preivous request
		if (currentKey != null) {
			List<JSONObject> imgs = Utils.jsonArrayToList(images);
			JSONObject firstGall = imgs.get(0);
			imgs.remove(firstGall);
			images = Utils.listToJSONArray(imgs);
		}

		
		nextKey = newKey.getString("date") + "";
		
		List<JSONObject> tempImages = Utils.jsonArrayToList(images);
		
		// Set last downlloaded page
		currentPageImages = new GalleryList(images);
		
		// add all downloaded to images array
		this.images.addAll(tempImages);
	}

}
