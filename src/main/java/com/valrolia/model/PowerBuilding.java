package com.valrolia.model;

import org.json.JSONObject;

/**
 * A group's current tariff: the contracted power limit in W, the cost per kWh under it and over
 * it, and the message shown over the limit.
 */
public class PowerBuilding {

    public float powerLimit;
    public float cost;
    public float costOverLimit;
    public String powerLimitMessage;

    public void setLastMeasureJSON(JSONObject json) {
        powerLimit = (float) json.optDouble("power_limit", 0);
        cost = (float) json.optDouble("cost", 0);
        costOverLimit = (float) json.optDouble("cost_over_limit", 0);
        powerLimitMessage = json.optString("power_limit_message");
    }
}
