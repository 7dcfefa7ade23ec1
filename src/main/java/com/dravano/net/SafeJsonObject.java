/*
 * Wraps org.json's JSONObject so that building from non-null text does not throw and booleans are
 * read leniently. opt methods return defaults, while get methods still throw JSONException as
 * JSONObject does. toJson hands out the wrapped object itself, so changes made through it show
 * here too.
 */
package com.dravano.net;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Safe shell for JSONObject; prevents unexpected exception
 *
 */
public final class SafeJsonObject {
	private JSONObject json;
	
	public SafeJsonObject(final JSONObject json) {
		if (json == null) {
			Log.e("PriberioJsonObject", "Original JSONObject cannot be null");
			throw new NullPointerException("Original JSONObject cannot be null");
		}
		this.json = json;
	}
	
	/**
	 * Invalid text gives an empty object rather than an exception; only null is rejected.
	 */
	public SafeJsonObject(final String json) {
		if (json == null) {
            Log.e("PriberioJsonObject", "Cannot build json from null string");
            throw new NullPointerException("Cannot build json from null string");
		}
		
		try {
			this.json = new JSONObject(json);
		} catch (Exception ignored) {
			Log.e("PriberioJsonObject", "Cannot build json from invalid string");
			this.json = new JSONObject();
		}
	}
	
	/**
	 * Text true or 1 and false or 0 are mapped directly; other values go to JSONObject.getBoolean.
	 * If that or getString throws, optInt decides: a value of 2 gives true, and a missing key
	 * reads as 0 and gives false.
	 */
	public boolean getBoolean(final String name) {
        boolean t;

        try {
            String val = json.getString(name);
            if ("false".equals(val) || "0".equals(val)) {
                t = false;
            } else if ("true".equals(val) || "1".equals(val)) {
                t = true;
            } else {
                t = json.getBoolean(name);
            }
        } catch (Exception e) {
            try {
                t = json.optInt(name) != 0;
            } catch (Exception ex) {
                t = false;
            }
        }
        return t;
	}

    /**
     * Checks the key first, so a missing key returns false without passing through getBoolean's
     * fallback.
     */
    public boolean optBoolean(final String name) {
        if (!json.has(name)) {
            return false;
        }

        return getBoolean(name);
    }

    public JSONArray getArray(final String name) throws JSONException {
        return json.getJSONArray(name);
    }

    public long optLong(final String name) {
        return json.optLong(name);
    }

    public String optString(final String name) {
        return json.optString(name);
    }

    /**
     * Returns null, not an empty wrapper, when the value is missing or not an object.
     */
    public SafeJsonObject optObject(final String name) {
        JSONObject jo = json.optJSONObject(name);
        if (jo == null) {
            return null;
        }
        return new SafeJsonObject(jo);
    }

	public int optInt(final String name) {
		return json.optInt(name);
	}
	
	/**
	 * Throws JSONException when the key is missing or its value is not an object.
	 */
	public SafeJsonObject getObject(final String name) throws JSONException {
        return new SafeJsonObject(json.getJSONObject(name));
	}

	public boolean has(final String name) {
        return json.has(name);
	}
	
	public JSONArray optArray(final String name) {
        JSONArray array = json.optJSONArray(name);
        return array;
	}
	
	public String getString(final String name) throws JSONException {
        return json.getString(name);
	}
	
	public int getInt(final String name) throws JSONException {
        return json.getInt(name);
	}

    public JSONObject toJson() {
        return json;
    }
}
