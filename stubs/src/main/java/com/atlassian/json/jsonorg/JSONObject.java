// Stands in for the host's API: JSONObject, handing on to org.json; views share the parent's data
package com.atlassian.json.jsonorg;

public class JSONObject {
    final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) {
        this(new org.json.JSONObject(source));
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /** The value's text whatever its type: "null" for JSON null, the JSON text of an object or array. */
    public String getString(String key) {
        return String.valueOf(json.get(key));
    }

    public JSONObject getJSONObject(String key) {
        return new JSONObject(json.getJSONObject(key));
    }

    public JSONArray getJSONArray(String key) {
        return new JSONArray(json.getJSONArray(key));
    }

    public JSONObject put(String key, Object value) {
        json.put(key, unwrap(value));
        return this;
    }

    /** The org.json value behind a view, or the value itself. */
    static Object unwrap(Object value) {
        return value instanceof JSONObject ? ((JSONObject) value).json
                : value instanceof JSONArray ? ((JSONArray) value).json : value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
