// Stands in for the host's API: JSONArray, handing on to org.json; views share the parent's data
package com.atlassian.json.jsonorg;

public class JSONArray {
    final org.json.JSONArray json;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) {
        return new JSONObject(json.getJSONObject(index));
    }

    public JSONArray put(Object value) {
        json.put(JSONObject.unwrap(value));
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
