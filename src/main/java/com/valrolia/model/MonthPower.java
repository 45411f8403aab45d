/*
 * Holds an immutable pair of a month label and its maximum power; DataTariff builds one for each
 * element of its power array.
 */
package com.valrolia.model;

/**
 * The maximum power of one month, in W.
 */
public class MonthPower {

    private final String complete_month;
    private final Float value;

    public MonthPower(String complete_month, float value) {
        this.complete_month = complete_month;
        this.value = value;
    }

    public Float getValue() {
        return value;
    }

    public String getComplete_month() {
        return complete_month;
    }
}
