package com.valrolia.model;

import org.json.JSONObject;

/**
 * The newest reading of a group or channel. A disconnected meter reads -999.
 */
public class LastMeasure {

    public float power;
    public int direction = 1;
    public float voltage;
    public float intensity;

    public void setLastMeasureJSON(JSONObject json) {
        power = (float) json.optDouble("power", -999);
        direction = json.optInt("direction", 1);
        voltage = (float) json.optDouble("voltage", 0);
        intensity = (float) json.optDouble("intensity", 0);
    }
}
