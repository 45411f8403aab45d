/*
 * Holds a building's id and name parsed from JSON; setBuildingJSON leaves meters untouched, so the
 * list starts empty and is filled elsewhere.
 */
package com.valrolia.model;

import org.json.JSONObject;

import java.util.ArrayList;

public class Building {

    private Integer id;
    public String name;
    public ArrayList<Device> meters = new ArrayList<>();

    public void setBuildingJSON(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
    }

    public Integer getId() {
        return id;
    }
}
