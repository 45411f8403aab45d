/*
 * Maps a building group between API JSON and request bodies. setJSON reads the id, name and
 * building ids; getJSON leaves the id out and sends only name and buildings, and setId stores an
 * id that arrives outside the JSON.
 */
package com.valrolia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A group of the user's buildings, as the API gives it.
 */
public class Group {

    private int id;
    public String name;
    public ArrayList<Integer> buildings = new ArrayList<>();

    public void setJSON(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        // Replacing the list rather than clearing it leaves any list a caller took earlier with
        // its old ids.
        buildings = new ArrayList<>();
        JSONArray ids = json.optJSONArray("buildings");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                buildings.add(ids.optInt(i));
            }
        }
    }

    /**
     * The body of a create or modify request.
     */
    public Map<String, Object> getJSON() {
        Map<String, Object> output = new HashMap<>();
        output.put("name", name);
        output.put("buildings", buildings);
        return output;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gives the id as decimal text, so id 6 gives "6".
     */
    public String getGroupID_String() {
        return "" + id;
    }
}
