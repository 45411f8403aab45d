package com.valrolia.mirubee;

/**
 * A group of the tariff advice list.
 */
public class ModelTarifaGroup {

    public final int id;
    public final String title;
    public final boolean last;

    public ModelTarifaGroup(int id, String title, boolean last) {
        this.id = id;
        this.title = title;
        this.last = last;
    }
}
