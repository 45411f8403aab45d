/*
 * Supplies one centred, padded TextView per device type, showing the type's name, to a grid of
 * install options.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrolia.model.DeviceType;

import java.util.ArrayList;

/**
 * The install grid's cells: one per device type, with its name.
 */
public class Adapter_DeviceInstall extends BaseAdapter {

    private final Activity act;
    private final Resources res;
    private final ArrayList<DeviceType> types;

    public Adapter_DeviceInstall(Activity act, Resources res, ArrayList<DeviceType> types) {
        this.act = act;
        this.res = res;
        this.types = types;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public DeviceType getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused; anything else is replaced by a new one.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(act);
        int padding = Math.round(Utils.convertDpToPixel(16, res));
        cell.setPadding(padding, padding, padding, padding);
        cell.setGravity(Gravity.CENTER);
        // Resources.getColor(int) with no theme argument, the form deprecated since API 23.
        cell.setBackgroundColor(res.getColor(R.color.PuntsSlide));
        cell.setText(types.get(position).name);
        return cell;
    }
}
