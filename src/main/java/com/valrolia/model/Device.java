/*
 * Holds one metering device built from a server JSON object. setDeviceJSON fills the fields from a
 * nested "meter" object and from the outer object, and builds a sorted channel list. getDeviceJSON
 * turns the identifying fields back into a map for sending. The other methods read that state:
 * they find the main channel, look up a localized phase label, and check the device family through
 * Utils using meter_type_id.
 */
package com.valrolia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrolia.mirubee.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device implements Parcelable {

    /**
     * Boxed so that getDeviceJSON can tell an unset id (null) from a set one.
     */
    public Integer id;
    public String sid;
    public String meter_type_id;
    public String ip;
    public String fw;
    public String last_fw_url;
    public String last_fw_md5;
    public boolean is_mandatory;

    public Integer building_id;
    public Integer meter_id;

    public String descriptionDevice;

    /**
     * Null on a new Device(); after setDeviceJSON it is a non-null list, possibly empty.
     */
    public ArrayList<Channel> channels;

    public String phase_system;

    public Device(){
    }

    // Fields are not restored from the parcel; only the parcel is logged
    protected Device(Parcel in) {
        Utils.Escriure("setDeviceJSON : " + in.toString());
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * The copy is shallow: both devices refer to the same channels list, so adding or removing a
     * channel through either one shows in both. A null argument throws NullPointerException.
     */
    public Device(Device device){
        this.id = device.id;
        this.sid = device.sid;
        this.meter_type_id = device.meter_type_id;

        this.ip = device.ip;
        this.fw = device.fw;
        this.last_fw_url = device.last_fw_url;
        this.last_fw_md5 = device.last_fw_md5;

        this.building_id = device.building_id;
        this.meter_id = device.meter_id;

        this.descriptionDevice = device.descriptionDevice;

        this.channels = device.channels;

        this.phase_system = device.phase_system;

        this.is_mandatory = device.is_mandatory;
    }

    /**
     * Returns the first channel in list order whose main_connection is true. It returns null when
     * channels is null or empty, or when no channel is flagged. After setDeviceJSON, "first"
     * follows Channel's sort order.
     */
    public Channel getMainChannel()
    {
        Channel res = null;

        if ( channels != null )
        {
            for (Channel c : channels )
            {
                if ( c.main_connection )
                {
                    res = c;
                    break;
                }
            }
        }

        return res;
    }

    public Map<String, Object> getDeviceJSON()
    {

        // Only the values that are set are added
        Map<String, Object> output = new HashMap<String, Object>();

        // On a fresh Device() the map is empty. After setDeviceJSON none of these five fields is
        // null, because optInt yields 0 and optString yields "" for missing keys, so all five keys
        // are present. descriptionDevice goes out under the key "description".
        if (this.id != null) {
            output.put("id", this.id);
        }
        if (this.sid != null) {
            output.put("sid", this.sid);
        }
        if (this.meter_type_id!= null) {
            output.put("meter_type_id", this.meter_type_id);
        }
        if (this.descriptionDevice != null) {
            output.put("description", this.descriptionDevice);
        }
        if (this.phase_system != null) {
            output.put("phase_system", this.phase_system);
        }

        return output;
    }

    public void setDeviceJSON(JSONObject json) {
        Utils.Escriure("setDeviceJSON : " + json.toString());

        // The "meter" object must be present: otherwise optJSONObject returns null and the next
        // line throws NullPointerException.
        JSONObject meterJSON = json.optJSONObject("meter");

        // Missing keys give 0 for ints, "" for strings and false for booleans, so none of these
        // fields is null afterwards.
        id = meterJSON.optInt("id");
        sid = meterJSON.optString("sid");
        meter_type_id = meterJSON.optString("meter_type_id");

        ip = meterJSON.optString("ip");
        fw = meterJSON.optString("fw");
        last_fw_url = meterJSON.optString("last_fw_url");
        last_fw_md5 = meterJSON.optString("last_fw_md5");

        is_mandatory = meterJSON.optBoolean("is_mandatory");


        // building_id, meter_id, description and phase_system are read from the outer object, not
        // from "meter".
        building_id = json.optInt("building_id");
        meter_id = json.optInt("meter_id");
        descriptionDevice = json.optString("description");

        // A new list is created on each call, so channels from an earlier call are dropped. A
        // missing "channels" array leaves the list empty and unsorted.
        channels = new ArrayList<Channel>();
        JSONArray channelsJSON = json.optJSONArray("channels");
        if ( channelsJSON != null )
        {
            for (int i = 0; i < channelsJSON.length(); i++) {
                JSONObject channelJSON = channelsJSON.optJSONObject(i);

                Channel channel = new Channel();
                channel.setChannelJSON(channelJSON);

                channels.add(channel);
            }

            // Ordenamos la lista de canales
            Collections.sort(channels);
        }

        phase_system = json.optString("phase_system");
    }

    public String getPhaseDescription(Context cx)
    {
        String res = "";

        try
        {
            if ( phase_system != null )
            {
                // The resource name is "single." followed by phase_system, so "X" looks up
                // "single.X". If no such string exists, getIdentifier returns 0, getString throws,
                // and the catch returns "". An empty phase_system, which setDeviceJSON gives for a
                // missing key, looks up "single.".
                String d = "single." + phase_system;
                res = cx.getString(cx.getResources().getIdentifier(d, "string", cx.getPackageName()));
            }
        }
        catch(Exception e)
        {
            res = "";
        }
        return res;
    }

    /**
     * After setDeviceJSON, meter_type_id is "" when the key was absent, and that value is passed
     * on to Utils as it is.
     */
    public boolean isWibeeeDevice(){
        return Utils.isWiBeeeDevice(meter_type_id);
    }

    public boolean isMirubeeV2Device(){
        return Utils.isMiruboxV2(meter_type_id);
    }

    public boolean isMirubeeV2TriDevice(){
        return Utils.isMiruboxV2Tri(meter_type_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
