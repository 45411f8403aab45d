/*
 * Parses a tariff reply into three parts, each left empty or at its defaults when its JSON key is
 * missing. The same instances live as long as the object, so a second setJSON call appends more
 * months to power instead of replacing them.
 */
package com.valrolia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A group's tariff advice: the monthly maximum powers, a tip and the consumption habits.
 */
public class DataTariff {

    private final ArrayList<MonthPower> power = new ArrayList<>();
    private final TariffTip tariffTip = new TariffTip();
    private final Distribution distribution = new Distribution();

    public void setJSON(JSONObject json) {
        JSONArray months = json.optJSONArray("power");
        if (months != null) {
            for (int i = 0; i < months.length(); i++) {
                JSONObject month = months.optJSONObject(i);
                // A month without a value is stored with 0.
                power.add(new MonthPower(month.optString("complete_month"), (float) month.optDouble("value", 0)));
            }
        }
        JSONObject tip = json.optJSONObject("tariff_tip");
        if (tip != null) {
            tariffTip.setJSON(tip);
        }
        JSONObject habits = json.optJSONObject("distribution");
        // Without a distribution object, or without one of its keys, energy and cost stay 0.
        if (habits != null) {
            distribution.setEnergy((float) habits.optDouble("energy", 0));
            distribution.setCost((float) habits.optDouble("cost", 0));
        }
    }

    public ArrayList<MonthPower> getPower() {
        return power;
    }

    public TariffTip getTariffTip() {
        return tariffTip;
    }

    public Distribution getDistribution() {
        return distribution;
    }
}
