/*
 * Builds JSON object text through chained put calls, turning org.json's checked JSONException into
 * an IllegalArgumentException that names the key and value.
 */
package net.jalvovia;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {

	private JSONObject json = new JSONObject();
	
	public JsonBuilder put(String key, Object value){
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Bad param, key=" + key + " value=" + value);
		}	
		return this;
	}
	
	public String toJson(){
		return json.toString();
	}
}
