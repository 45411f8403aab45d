package com.valrolia.mirubee;

/**
 * The child of a tariff advice group: the monthly powers, the tip or the distribution, or
 * nothing while the advice loads.
 */
public class ModelTarifaChild {

    public final int groupId;
    public final int position;
    public final Object data;

    public ModelTarifaChild(int groupId, int position) {
        this(groupId, position, null);
    }

    public ModelTarifaChild(int groupId, int position, Object data) {
        this.groupId = groupId;
        this.position = position;
        this.data = data;
    }
}
