package com.valrolia.model;

import org.json.JSONObject;

/**
 * One point of a group's data series: its bucket's start and value.
 */
public class DataPoints {

    private final String datetime;
    private final Float value;

    public DataPoints(JSONObject json) {
        datetime = json.optString("datetime");
        value = (float) json.optDouble("value", 0);
    }

    public Float getValue() {
        return value;
    }

    public String getDatetime() {
        return datetime;
    }
}
