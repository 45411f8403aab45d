package com.valrolia.model;

import com.valrolia.mirubee.Utils;

import org.json.JSONObject;

/**
 * A kind of meter that can be installed, as the install grid shows it.
 */
public class DeviceType {

    public String type_id;
    public String name;

    public void setDeviceTypeJSON(JSONObject json) {
        type_id = json.optString("type_id");
        name = json.optString("name");
    }

    public boolean isWiBeeeDevice() {
        return Utils.isWiBeeeDevice(type_id);
    }
}
