package com.dradato.imgboard2.navigator;

import com.dradato.imgboard2.GalleryList;
import com.dradato.imgboard2.ImgBoard2;
import com.dradato.utils2.Utils;

import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use newgalls page to get images
 */
public class NewGallsNavigator implements Navigator, NavigatorWithBackend {

	GalleryList images = new GalleryList();
	GalleryList currentPageImages = new GalleryList();
	int currentImage = -1;
	
	String currentKey = null;
	String nextKey = null;
	Stack<String> keyHistory = new Stack<>();
	ImgBoard2 board;
	String boardName;
	
	public NewGallsNavigator(ImgBoard2 board, String boardName) {
		this.board = board;
		this.boardName = boardName;
	}
	
	@Override
	public JSONObject vote(int index, int vote) {
		JSONObject value = null;
		try {
			JSONObject gall = images.get(index);
			if (gall != null) {
				String galleryId = gall.getString("_id");
			
				value = board.vote(boardName, galleryId, vote);
			
				if (value != null)
					// Update cached list for positon
					this.images.set(index, value);
			}
			
		} catch (Throwable t){
			t.printStackTrace();
			value = null;
		}
		
		return value;
	}

	@Override
	public GalleryList getImages() {
		return images;
	}

	@Override
	public String getCurrentKey() {
		return currentKey;
	}

	@Override
	public void setCurrentKey(String currentKey) {
		this.currentKey = currentKey;
	}

	@Override
	public JSONObject current() {
		return images.size() == 0 ? next() : images.get(currentImage);
	}

	@Override
	public JSONObject next(){
		try {
			JSONObject value = null;
			
			// No any images, request to download then
			if (currentImage >=  images.size() - 1 || currentImage == -1){
				// Push existed current key into history
				if (currentKey != null)
					keyHistory.push(currentKey);
				
				// Switch key, since next request should not be made to already downloaded keys
				currentKey = nextKey;

				downloadPage();
			}
			
			if (currentImage + 1 < images.size()){
				currentImage++;
				value = images.get(currentImage);
			} else {
				value = null;
			}
			
			return value;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Download new page from backend
	 */
	protected void downloadPage() throws JSONException {
		JSONArray images = this.board.getNewGalls(boardName, currentKey);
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
		
		// Set last downloaded page
		currentPageImages = new GalleryList(images);
		
		// add all downloaded to images array
		this.images.addAll(tempImages);
	}

	/**
	 * Switch to next page
	 */
	@Override
	public void downloadNextPage() {
		// if current page is empty just move to next
		if (currentPageImages.size() == 0){
			next();
		}
		else {
			currentImage += currentPageImages.size() - 1;
			next();
		}
	}
	
	@Override
	public void downloadPreviousPage() {
		// try to restore previous page key
		if (!keyHistory.isEmpty()){
			this.currentKey = keyHistory.pop();
		} else {
			this.currentKey = null;
		}
		
		// reload previous page in place of the cached ones, from its first gallery
		clearCachedImages();
		currentImage = 0;
		try {
			downloadPage();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject back() {
		currentImage --;
		JSONObject value = null;
		
		if (currentImage < 0){
			currentImage = 0;
			value = null;
		} else
			value = images.get(currentImage);

		return value;
	}

	@Override
	public void startOver() {
		currentImage = -1;
		currentKey = null;
		nextKey = null;
		keyHistory.clear();
		images.clear();
		currentPageImages.clear();
	}

	@Override
	public int getPosition() {
		return currentImage;
	}

	@Override
	public void setPosition(int pos) {
		currentImage = pos;
	}

	@Override
	public String getBoardName() {
		return boardName;
	}

	@Override
	public JSONObject vote(String id, int vote) {
		JSONObject value = null;
		try {
			value = board.vote(boardName, id, vote);
		}
		catch (Throwable t) {
			t.printStackTrace();
			value = null;
		}
		
		return value;
	}
	
	@Override
	public void clearCachedImages(){
		images.clear();
		currentPageImages.clear();
	}

	@Override
	public int getGalleryIndex(JSONObject gall) {
		int value = -1;
		String gallStr = gall.toString();
		for (int t=0; t < images.size(); t++){
			JSONObject curImage = images.get(t);
			if (curImage.toString().equals(gallStr)){
				value = t; 
				break;
			}
		}
		
		return value;
	}

	@Override
	public GalleryList getCurrentPageImages() {
		return currentPageImages;
	}

	public Stack<String> getKeyHistory() {
		return keyHistory;
	}

	@Override
	public ImgBoard2 getBoard() {
		return board;
	}

}
