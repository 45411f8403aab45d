/*
 * Holds one appliance read from an API JSON object and turns it back into a request body map.
 * setApplianceJSON fills every field, but getApplianceJSON writes only name, type_id and power, so
 * id and group_id never reach the body.
 */
package com.valrolia.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An appliance of the user's building.
 */
public class Appliance {

    public int id;
    public String group_id;
    public String name;
    public String type_id;
    public float power;

    public void setApplianceJSON(JSONObject json) {
        id = json.optInt("id");
        group_id = json.optString("group_id");
        name = json.optString("name");
        type_id = json.optString("type_id");
        // A missing or non-numeric power reads as 0.
        power = (float) json.optDouble("power", 0);
    }

    /**
     * The body of a modify request.
     */
    public Map<String, Object> getApplianceJSON() {
        Map<String, Object> output = new HashMap<>();
        output.put("name", name);
        output.put("type_id", type_id);
        output.put("power", power);
        return output;
    }
}
