/*
 * Backs an ExpandableListView in which each group has exactly one child, found by the group's id
 * in the children map. Child views are chosen by the runtime type of the child's data, so the same
 * adapter shows the monthly power bars, a tip or the usage distribution, with a loading text until
 * the data is set. Every group and child view is built new on each call.
 */
package com.valrolia.customViews;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.valrolia.mirubee.ModelTarifaChild;
import com.valrolia.mirubee.ModelTarifaGroup;
import com.valrolia.mirubee.R;
import com.valrolia.mirubee.TarifaPowerView;
import com.valrolia.mirubee.Utils;
import com.valrolia.mirubee_b.FragEnergy;
import com.valrolia.model.Distribution;
import com.valrolia.model.MonthPower;
import com.valrolia.model.TariffTip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The tariff advice list: one child per group. The power child draws the monthly bars, the tip
 * child the tip, the habits child the distribution.
 */
public class CustomExpandableListAdapter_Tarifa extends BaseExpandableListAdapter {

    private final Activity act;
    private final List<ModelTarifaGroup> groups;
    /**
     * Keyed by ModelTarifaGroup.id, not by list position.
     */
    private final HashMap<Integer, ModelTarifaChild> children;

    public CustomExpandableListAdapter_Tarifa(Activity act, List<ModelTarifaGroup> groups, HashMap<Integer, ModelTarifaChild> children) {
        this.act = act;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, so childPosition is always 0.
        return 1;
    }

    @Override
    public ModelTarifaGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public ModelTarifaChild getChild(int groupPosition, int childPosition) {
        // The child is looked up by the group's id, so the order of groups and the keys of the map
        // do not need to line up.
        return children.get(groups.get(groupPosition).id);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, although group ids come from ModelTarifaGroup.id.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is ignored and a new TextView is created each time.
        TextView title = text();
        title.setText(getGroup(groupPosition).title);
        title.setTextSize(18);
        return title;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Object data = getChild(groupPosition, childPosition).data;
        // Any ArrayList is treated as the list of MonthPower values for the bar view; the cast is
        // not checked.
        if (data instanceof ArrayList) {
            TarifaPowerView bars = new TarifaPowerView(act);
            bars.setMonthPowers((ArrayList<MonthPower>) data);
            // The bar view gets a fixed height of 200 dp, converted to pixels.
            bars.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(Utils.convertDpToPixel(200, act.getResources()))));
            return bars;
        }
        TextView text = text();
        if (data instanceof TariffTip) {
            TariffTip tip = (TariffTip) data;
            // The tip's three messages are shown on three lines.
            text.setText(tip.getMessage_1() + "\n" + tip.getMessage_2() + "\n" + tip.getMessage_3());
        } else if (data instanceof Distribution) {
            FragEnergy.ConstruirDistribution(text, null, (Distribution) data, false, false, null);
        } else {
            // Any other data, null included, shows the loading text, which is how an unfilled
            // child looks.
            text.setText(act.getResources().getString(R.string.loading));
        }
        return text;
    }

    private TextView text() {
        TextView text = new TextView(act);
        // The 12 dp padding is converted to pixels with the activity's resources.
        int padding = Math.round(Utils.convertDpToPixel(12, act.getResources()));
        text.setPadding(padding, padding, padding, padding);
        return text;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
