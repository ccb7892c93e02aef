/*
 * A process-wide singleton that ties an ImgBoard2 client to one board name, a preferences file and
 * a save folder. init must run before the backend and preference methods, since context, imgBoard
 * and boardName start as null. Backend calls forward to ImgBoard2 along with the stored board
 * name. Favorites are kept as one JSON array string under the "favorites" preference key and are
 * parsed again on each read. The navigators wrap that list, a top list fetched once, or random
 * galleries fetched on demand.
 */
package com.dradato.imgboard2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.dradato.imgboard2.navigator.FavoritesNavigator;
import com.dradato.imgboard2.navigator.ListNavigator;
import com.dradato.imgboard2.navigator.NewGallsByTagNavigator;
import com.dradato.imgboard2.navigator.NewGallsNavigator;
import com.dradato.utils2.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basic app core
 * Provides access to the image board backend
 *
 */
public class Img2AppCore {
	private static Img2AppCore instance = null;
	/**
	 * Default used until init, which replaces it with external storage + "/" + pathPrefix. For
	 * pathPrefix "pics" that gives <storage>/pics.
	 */
	protected String savePath = Environment.getExternalStorageDirectory()
			.getPath() + "/.get";
	protected String prefsName = "Prefs";
	protected Context context = null;
	protected ImgBoard2 imgBoard = null;
	protected NewGallsNavigator newGallsNavigator = null;
	protected String boardName = null;
	protected String pathPrefix = null;
	protected boolean top10Mode = false;

	public static Img2AppCore getInstance() {
		if (instance == null)
			instance = new Img2AppCore();
		return instance;
	}

	protected Img2AppCore() {

	}
	
	/**
	 * Calling init again replaces the client and the new-galleries navigator but keeps the same
	 * instance.
	 */
	public void init(Context context, String pathPrefix, String prefsName,
			 String boardName) {
		this.context = context;
		this.pathPrefix = pathPrefix;
		savePath = Environment.getExternalStorageDirectory().getPath()
			+ "/" + pathPrefix;
		this.prefsName = prefsName;
		this.imgBoard = new ImgBoard2();
		this.boardName = boardName;
		this.newGallsNavigator = new NewGallsNavigator(imgBoard, boardName);
	}
	
	/**
	 * Same as the other init, except that ImgBoard2 is built with the given domain.
	 */
	public void init(String domain, Context context, String pathPrefix, String prefsName,
			String boardName) {
		this.context = context;
		this.pathPrefix = pathPrefix;
		savePath = Environment.getExternalStorageDirectory().getPath()
		+ "/" + pathPrefix;
		this.prefsName = prefsName;
		this.imgBoard = new ImgBoard2(domain);
		this.boardName = boardName;
		this.newGallsNavigator = new NewGallsNavigator(imgBoard, boardName);
	}
	
	public ImgBoard2 getBoardClient() {
		return imgBoard;
	}
	
	public String getBoardName() {
		return boardName;
	}
	
	public NewGallsNavigator getNewGallsNavigator() {
		return newGallsNavigator;
	}
	
	/**
	 * Builds a new navigator on each call, so none of its state is shared between callers.
	 */
	public NewGallsByTagNavigator getTagNavigator(String tag) {
		return new NewGallsByTagNavigator(imgBoard, boardName, tag);
	}
	
	public JSONArray getTags() {
		ImgBoard2 imgBoard = getBoardClient();
		String board = getBoardName();
		return imgBoard.getTags(board);
	}
	
	public JSONObject login(String login, String pass) {
		ImgBoard2 imgBoard = getBoardClient();
		String board = getBoardName();
		return imgBoard.login(board, login, pass);
	}
	
	public void logout() {
		ImgBoard2 imgBoard = getBoardClient();
		String board = getBoardName();
		imgBoard.logout(board);
	}
	
	public boolean isLoggedIn() {
		ImgBoard2 imgBoard = getBoardClient();
		String board = getBoardName();
		return imgBoard.isLoggedIn(board);
	}
	
	public JSONObject register(String login, String pass, String email, String captcha) {
		ImgBoard2 imgBoard = getBoardClient();
		String board = getBoardName();
		return imgBoard.register(board, login, pass, email, captcha);
	}
	
	public JSONArray getComments(String gallery, String startKey) {
		ImgBoard2 imgBoard = getBoardClient();
		String board = getBoardName();
		return imgBoard.getNewComments(board, gallery, startKey);
	}
	
	public JSONObject postComment(String gallery, String comment) {
		ImgBoard2 imgBoard = getBoardClient();
		String board = getInstance().getBoardName();
		return imgBoard.postComment(board, gallery, comment);
	}
	
	/**
	 * Creates folder for saving pictures
	 */
	public boolean mkSavePath() {
		// mkdirs returns false both when the folder already exists and when it cannot be created.
		return new File(getSavePath()).mkdirs();
	}


	/**
	 * Lists saved pictures, newest first
	 */
	public File[] listFavs() {
		File dir = new File(getSavePath());
		File[] files = dir.listFiles();
		// listFiles returns null when the path is missing or is not a directory, and that case
		// becomes an empty array.
		if (files == null)
			files = new File[0];
		else
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					// Multiplying by -1 reverses the ascending order. For times 200 and 100,
					// compareTo gives 1, which becomes -1, so the file from time 200 comes first.
					return Long.valueOf(file1.lastModified()).compareTo(
							file2.lastModified())
							* -1;
				}
			});
		return files;
	}

	public boolean isConnectedToNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network counts as not connected.
		return ni == null ? false : ni.isConnected();
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public GalleryList getFavorites() {
		// A missing key gives an empty list, and unparseable text is logged and also gives an
		// empty list. Each call returns a new list, so changes must be saved through setFavorites.
		String favorites = get("favorites", null);
		if (favorites == null)
			return new GalleryList();
		else {
		 
			try {
				JSONArray array = new JSONArray(favorites);
				GalleryList list = new GalleryList();
				list.addAll(Utils.jsonArrayToList(array));
				return list;
			} catch (Throwable t) {
				t.printStackTrace();
				return new GalleryList();
			}
		}
	}
	
	public void setFavorites(GalleryList list) {
		// The whole stored list is overwritten with the JSON text of the array.
		JSONArray array = Utils.listToJSONArray(list);
		set("favorites", "" + array);
	}
	
	public FavoritesNavigator getFavoritesNavigator() {
		return new FavoritesNavigator(getFavorites());
	}
	
	public boolean isTop10ModeEnabled() {
		return top10Mode;
	}
	
	public void setTop10Mode(boolean mode) {
		top10Mode = mode;
	}
	
	/**
	 * top10Mode picks getTopRatio10 instead of getTopRatio. The result is fetched once when the
	 * navigator is built; with no answer the list is empty.
	 */
	public ListNavigator getTopNavigator() {
		JSONArray list;
		if (!top10Mode)
			list = getBoardClient().getTopRatio(getBoardName());
		else
			list = getBoardClient().getTopRatio10(getBoardName());
			
		GalleryList topList = list == null ? new GalleryList() : new GalleryList(list);
		return new ListNavigator(topList);
	}
	
	public ListNavigator getRandomNavigator() {
		
		// Starts from an empty list on each call. The list then caches every gallery that next()
		// fetches, so one navigator can step through galleries it has already seen.
		ListNavigator navigator = new ListNavigator(new GalleryList()) {
			@Override
			public JSONObject next() {
				JSONObject object = null;
				// fetch a new random gallery once the cached list is exhausted
				if (position >= list.size() - 1) {
					JSONObject newGallery = Img2AppCore.this.getBoardClient().getRandomGallery(
							Img2AppCore.this.getBoardName(), null);
					// A failed fetch returns null and leaves position unchanged.
					if (newGallery == null)
						return object;
					list.add(newGallery);
				}
				position++;
				object = list.get(position);
				
				return object;
			}
		};
		return navigator;
	}
	

	public String get(String key) {
		// Unlike the two-argument get, a missing key yields "" here, not a caller-chosen default.
		return context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).getString(key, "");
	}

	public String get(String key, String defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}

	public void set(String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, and its boolean result is discarded.
		editor.commit();
	}


	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(final String savePath) {
		this.savePath = savePath;
	}

	public String getPrefsName() {
		return prefsName;
	}

	public void setPrefsName(final String prefsName) {
		this.prefsName = prefsName;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

}
