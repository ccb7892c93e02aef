package com.dradato.utils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: one random source and conversions between JSON arrays and lists of objects.
 */
public class Utils {
	public static Random random = new Random();

	/**
	 * Picks one of the values at random.
	 */
	public static Object getRandomValue(Object[] values) {
		return values[random.nextInt(values.length)];
	}

	public static List<JSONObject> jsonArrayToList(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}

	public static JSONArray listToJSONArray(List<JSONObject> list) {
		JSONArray array = new JSONArray();
		for (JSONObject item : list)
			array.put(item);
		return array;
	}

	/**
	 * Appends every item of source to the end of target.
	 */
	public static void addToJSONArray(JSONArray target, JSONArray source) throws JSONException {
		for (int i = 0; i < source.length(); i++)
			target.put(source.get(i));
	}
}
