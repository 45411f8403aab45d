package com.valrolia.model;

/**
 * The energy (kWh) and cost totals of a period.
 */
public class Distribution {

    private float energy;
    private float cost;

    public float getEnergy() {
        return energy;
    }

    public void setEnergy(float energy) {
        this.energy = energy;
    }

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }
}
