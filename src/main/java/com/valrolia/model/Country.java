/*
 * Holds a country parsed from JSON; its code is the lookup key, and toString gives the name so a
 * list adapter can show it directly.
 */
package com.valrolia.model;

import org.json.JSONObject;

public class Country {

    public String name;
    public String code;
    public String currency;

    public void setCountryJSON(JSONObject json) {
        name = json.optString("name");
        code = json.optString("code");
        currency = json.optString("currency");
    }

    public String getCodeCountryKey() {
        return code;
    }

    /** The name the country spinner shows. */
    @Override
    public String toString() {
        return name;
    }
}
