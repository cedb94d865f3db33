/*
 * Turns a JSON array text into a list of its entries in array order, rethrowing the org.json parse
 * error as the app's own JSONException.
 */
package app.util;

import cn.norvavio.util.json.JSONException;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the addresses of an ip list, a JSON array of strings such as ["10.0.0.1","10.0.0.2"].
 */
public class IpParser {
    public static List<String> parse(String json) throws JSONException {
        try {
            JSONArray array = new JSONArray(json);
            // The list is sized to the array length up front; an empty array gives an empty list,
            // not null.
            List<String> ips = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); i++) {
                ips.add(array.getString(i));
            }
            return ips;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
