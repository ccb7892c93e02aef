/*
 * Wraps the board backend's HTTP API: each public method builds a URL under the configured domain,
 * sends one request through the shared HTTPClient and parses the body with org.json. No exception
 * escapes; any Throwable is printed and the method returns null, false or nothing. Several methods
 * read the client's last status right after the request and, on a non-200 status, copy the body's
 * "msg" into backendResponse for getBackendResponse. Board names are form-encoded, so "my board"
 * becomes "my+board" in the path.
 */
package com.dradato.imgboard2;

import com.google.gson.Gson;
import com.dradato.utils2.http.HTTPClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImgBoard2 {

	String domain = "backend.example";
	/**
	 * The client's getLastResponse is overwritten by every request, so a status must be read
	 * before the next call on this instance.
	 */
	HTTPClient client = new HTTPClient(CLIENT_ID);
	Gson gson = new Gson(); 
	static final String CLIENT_ID = "ImgBoard2 Client 0.5.1";
	/** Message returned by the backend on the last failed request */
	String backendResponse = "";
	
	public ImgBoard2() {}

	public ImgBoard2(String domain) {
		this.domain = domain;
	}


	/**
	 * A null startKey requests the first page; otherwise "/startkey/<key>" continues from that
	 * key. The status is not checked, backendResponse is not touched, and a failed request or
	 * non-array body gives null.
	 */
	public JSONArray getNewGalls(String board, String startKey) {
		JSONArray out = null;
		try {
			String response;
			if (startKey == null)
				response = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8"));
			else
				response = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/startkey/" + URLEncoder.encode(startKey, "UTF-8"));
			out = new JSONArray(response);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return out;		
	}

	/**
	 * Same paging as getNewGalls within one tag, e.g. board "b", tag "cats", key "k" gives
	 * ".../2/board/b/tag/cats/startkey/k".
	 */
	public JSONArray getNewGallsByTag(String board, String tag, String startKey) {
		JSONArray out = null;
		try {
			String response;
			if (startKey == null)
				response = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/tag/" + URLEncoder.encode(tag, "UTF-8"));
			else
				response = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/tag/" + URLEncoder.encode(tag, "UTF-8") + "/startkey/" + URLEncoder.encode(startKey, "UTF-8"));
			out = new JSONArray(response);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return out;		
	}
	
    /**
     * The top-list methods differ only in path suffix ("/top/ratio", "/top/ratio/10",
     * "/top/votes"); any error gives null.
     */
    public JSONArray getTopRatio(String board) {
    	JSONArray top = null;
    	
    	try {
			String data = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/top/ratio");
			top = new JSONArray(data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    
		return top;
    }

    public JSONArray getTopRatio10(String board) {
    	JSONArray top = null;
    	
    	try {
			String data = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/top/ratio/10");
			top = new JSONArray(data);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return top;
    }
    public JSONArray getTopVotes(String board) {
    	JSONArray top = null;
    	
    	try {
			String data = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/top/votes");
			top = new JSONArray(data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    
		return top;
    }
    
	public String getBackendResponse() {
		return backendResponse;
	}
    
    /**
     * The vote int is sent as its decimal string, e.g. -1 as "-1". Status 200 returns the parsed
     * body; any other status stores "msg" in backendResponse and returns null.
     */
    public JSONObject vote(String board, String galleryId, int vote)  {
    	JSONObject out=null;
    	try {
    		// Cleared first so a message from an earlier call is not reported for this one.
    		backendResponse = "";
    		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    		pairs.add(new BasicNameValuePair("galleryid", galleryId));
    		pairs.add(new BasicNameValuePair("vote", vote + ""));
    		String ret = client.post("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/vote", new UrlEncodedFormEntity(pairs));
    		int status = client.getLastResponse();
    		out = new JSONObject(ret);
    		// If a non-200 body has no "msg", getString throws, the catch runs, and the parsed
    		// error body is returned instead of null.
    		if (status != 200){
    			backendResponse = out.getString("msg");
    			out = null;
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    	
    	return out;
    }

    /**
     * Same status handling as vote, including returning the error body when "msg" is missing.
     */
    public JSONObject getGallery(String board, String galleryId) {
    	JSONObject out=null;
    	try {
    		backendResponse = "";
			String ret = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/gallery/" + galleryId);
			int status= client.getLastResponse();
			out = new JSONObject(ret);
			
    		if (status != 200){
    			backendResponse = out.getString("msg");
    			out = null;
    		}
		} catch (Throwable t) {
			t.printStackTrace();
		}
    	
    	return out;
    }

    public JSONObject getGalleries(String board, List<String> ids) {
    	JSONObject out = null;
    	
    	try {
    		backendResponse = "";
    		// Every id adds "&id=...", so ids ["a","b"] give ".../gallery?&id=a&id=b"; an empty
    		// list sends ".../gallery?".
    		String url = "http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/gallery?";
    		
    		for (String id : ids){
    			url += "&id=" + URLEncoder.encode(id, "UTF-8");
    		}
    		String response = client.get(url);
    		int status = client.getLastResponse();
    		
    		// out is set only on 200, so every failure, including a missing "msg", returns null.
    		if (status != 200){
    			backendResponse = new JSONObject(response).getString("msg");
    		}
    		else
    			out = new JSONObject(response);
    		
    	} catch (Throwable t){
    		t.printStackTrace();
    	}
    	
    	return out;
    }
    
    /** Get list of supported tags from board. Request to backend is made everytime call is made. */
    public JSONArray getTags(String board) {
    	JSONArray out = null;
    	
    	try {
    		backendResponse = "";
			String response = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/tags");
			int status = client.getLastResponse();
			
			// bad response
			if (status != 200){
				// Success bodies are arrays but error bodies are objects, so the body is parsed as
				// an object only here.
				backendResponse = new JSONObject(response).getString("msg");
			}
			else {
				out = new JSONArray(response);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} 
    	
    	return out;
    }
    
    public JSONObject getRandomGallery(String board, String startKey) {
    	try {
    		backendResponse = "";
    		String url = "http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/random";
			if (startKey != null)
				url += "/" + startKey;
			
			String response = client.get(url);
			
			int status = client.getLastResponse();
			JSONObject o = new JSONObject(response);
			
			// A missing "msg" throws inside the try, so this method then returns null.
			if (status != 200){
				backendResponse = o.getString("msg");
				o = null;
			}
			
			return o;
    		
    	} catch (Throwable t){
    		t.printStackTrace();
    	}
    	
    	return null;
    }
    
	public JSONArray search(String board, String query) {
		JSONArray out = null;
		String response;
		try {
			// The query is form-encoded, e.g. "red car" becomes "red+car".
			query = URLEncoder.encode(query, "UTF-8");
			response = client.get("http://" + domain + "/2/board/" + URLEncoder.encode(board, "UTF-8") + "/search?query="+query);
			out = new JSONArray(response);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return out;
	}
    
	public JSONArray getNewComments(String board, String gallery, String startKey) {
		JSONArray out = null;
		try {
			String response;
			if (startKey == null)
				response = client.get("http://" + domain + "/2/comments/board/" + URLEncoder.encode(board, "UTF-8") + "/gallery/" + URLEncoder.encode(gallery, "UTF-8"));
			else
				response = client.get("http://" + domain + "/2/comments/board/" + URLEncoder.encode(board, "UTF-8") + "/gallery/" + URLEncoder.encode(gallery, "UTF-8") +  "/startkey/" + URLEncoder.encode(startKey, "UTF-8"));
			out = new JSONArray(response);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return out;		
	}

	/**
	 * Adds the HTTP status as "code" without checking it and always copies "msg" into
	 * backendResponse, so success must be judged from "code".
	 */
	public JSONObject postComment(String board, String gallery, String comment) {
		JSONObject out = null;
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("comment", comment));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
			String response = client.post("http://" + domain + "/2/comments/board/" + URLEncoder.encode(board, "UTF-8") + "/gallery/" + URLEncoder.encode(gallery, "UTF-8") + "/add", entity);
			out = new JSONObject(response);
			int code = client.getLastResponse();
			out.put("code", code);
			// A body without "msg" makes getString throw, and the catch returns null even on
			// status 200.
			backendResponse = out.getString("msg");
		}
		catch (Throwable t) {
			t.printStackTrace();
			out = null;
		}
		return out;		
	}
	
	/**
	 * True only when "status" equals "logged_in" ignoring case; any other value, a missing field
	 * or a failed request gives false.
	 */
	public boolean isLoggedIn(String board)  {
		boolean out = false;
		
		try {
			String response = client.get("http://" + domain + "/2/user/board/" + URLEncoder.encode(board, "UTF-8") + "/session");
			JSONObject loginData = new JSONObject(response);
			if (!loginData.getString("status").equalsIgnoreCase("not_logged_in"))
				if (loginData.getString("status").equalsIgnoreCase("logged_in"))
					out = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return out;
	}
	
	public void logout(String board) {
		try {
			// Same session URL that isLoggedIn reads; the outcome is ignored.
			client.delete("http://" + domain + "/2/user/board/" + URLEncoder.encode(board, "UTF-8") + "/session");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads captcha image data
	 * @return captcha image bytes
	 */
	public byte[] getCaptchaImage(){
		byte[] data = null;
		try {
			// The current time in milliseconds is the query string, so each request has a distinct
			// URL.
			data = client.getAsStream("http://" + domain + "/captcha?" + System.currentTimeMillis());
		} catch (Throwable t){
			t.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Returns the parsed body with the HTTP status added as "code", unchecked; null only when the
	 * request or parsing fails.
	 */
	public JSONObject login(String board, String login, String pass) {
		JSONObject value = null;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("login", login));
		pairs.add(new BasicNameValuePair("pass", pass));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
			String response = client.post("https://" + domain + "/2/user/board/" + URLEncoder.encode(board, "UTF-8") + "/session", entity);
			value = new JSONObject(response);
			value.put("code", client.getLastResponse()); 
		
		} catch (Throwable t){
			t.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * A PUT to "/new" sending the captcha text with the credentials; the result carries "code" as
	 * login's does.
	 */
	public JSONObject register(String board, String login, String pass, String email, String captcha){
		JSONObject value = null;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("login", login));
		pairs.add(new BasicNameValuePair("pass", pass));
		pairs.add(new BasicNameValuePair("email", email ));
		pairs.add(new BasicNameValuePair("captcha", captcha));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
			String response = client.put("https://" + domain + "/2/user/board/" + URLEncoder.encode(board, "UTF-8") + "/new", entity);
			value = new JSONObject(response);
			value.put("code", client.getLastResponse()); 
		
		} catch (Throwable t){
			t.printStackTrace();
		}

		return value;
	}
  }
