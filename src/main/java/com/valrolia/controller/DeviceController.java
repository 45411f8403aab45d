/*
 * Wraps the meter, device type and appliance endpoints of ServiceToolsV2. The two type loaders
 * parse JSON arrays into the singleton's shared collections and signal an optional callback. The
 * meter calls build their URLs from the building and meter ids through meterArguments. Every
 * method blocks on its request, so callers run these calls off the UI thread.
 */
package com.valrolia.controller;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Appliance;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class DeviceController {

    /**
     * Loads the meter types that can be installed into the singleton.
     */
    public static void getDeviceType(IResposta_Types callback_BC) {
        // With no arguments the URL is simply base/device_types.
        ResponseServices response = ServiceToolsV2.getObjectModel("device_types", null);
        if (response.responseOK() && response.getResponseMessageArray() != null) {
            ArrayList<DeviceType> types = new ArrayList<>();
            JSONArray array = response.getResponseMessageArray();
            for (int i = 0; i < array.length(); i++) {
                DeviceType type = new DeviceType();
                type.setDeviceTypeJSON(array.optJSONObject(i));
                types.add(type);
            }
            // The old list is replaced, not cleared, so code that still holds the previous list
            // keeps seeing the old contents.
            SingletonMirubee.getInstance().deviceTypes = types;
            // The callback is optional, so passing null just loads the types.
            if (callback_BC != null)
                callback_BC.onSuccess();
        } else if (callback_BC != null) {
            callback_BC.onFailure(response);
        }
    }

    /**
     * Loads the appliance type names, by type id, into the singleton.
     */
    public static void getAppliancesType(IResposta_Types callback_BC) {
        ResponseServices response = ServiceToolsV2.getObjectModel("appliance_types", null);
        if (response.responseOK() && response.getResponseMessageArray() != null) {
            Map<String, String> types = new HashMap<>();
            JSONArray array = response.getResponseMessageArray();
            for (int i = 0; i < array.length(); i++) {
                // The type_id becomes the key and the name the value. A repeated type_id keeps the
                // last name, and a missing key is read by optString as "".
                types.put(array.optJSONObject(i).optString("type_id"), array.optJSONObject(i).optString("name"));
            }
            SingletonMirubee.getInstance().applianceTypes = types;
            if (callback_BC != null)
                callback_BC.onSuccess();
        } else if (callback_BC != null) {
            callback_BC.onFailure(response);
        }
    }

    public interface IResposta_Types {
        void onSuccess();

        void onFailure(ResponseServices response);
    }

    /**
     * Fetches the meter again, with its firmware state, into a new Device.
     */
    public static void getDeviceInfo(Device device, IResposta_Device callback_BC) {
        // Gives base/buildings/<b>/meters/<m>/. The passed device is not modified, and the result
        // is a new Device.
        ResponseServices response = ServiceToolsV2.getObjectModel("", meterArguments(device.building_id, device.id));
        if (response.responseOK() && response.getResponseMessage() != null) {
            Device d = new Device();
            d.setDeviceJSON(response.getResponseMessage());
            callback_BC.onSuccess(d);
        } else {
            callback_BC.onFailure(response);
        }
    }

    public interface IResposta_Device {
        void onSuccess(Device device);

        void onFailure(ResponseServices response);
    }

    public static ResponseServices getDeviceChannelMeasure(Integer building_id, Integer meter_id, Integer channel_id) {
        ArrayList<UrlArgument> urlArguments = meterArguments(building_id, meter_id);
        // For building 3, meter 8 and channel 2 the URL is
        // base/buildings/3/meters/8/channels/2/last.
        urlArguments.add(new UrlArgument("channels", channel_id + ""));
        return ServiceToolsV2.getObjectModel("last", urlArguments);
    }

    /**
     * Asks the server to install the meter's pending firmware.
     */
    public static ResponseServices updateFirmware(Device device) {
        // An empty map is passed instead of null, so request still writes a "{}" JSON body with
        // the POST.
        return ServiceToolsV2.postObjectModel("update_firmware", meterArguments(device.building_id, device.id), new HashMap<String, Object>());
    }

    /**
     * Registers the meter with this code (or a WiBeee's MAC) for the user.
     */
    public static ResponseServices registerMeter(String code) {
        ArrayList<UrlArgument> urlArguments = new ArrayList<>();
        // Requires a logged-in user in the singleton, because the user id forms the path
        // base/users/<id>/meters.
        urlArguments.add(new UrlArgument("users", SingletonMirubee.getInstance().userData().getUserID_String()));
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        return ServiceToolsV2.postObjectModel("meters", urlArguments, body);
    }

    public static ArrayList<Appliance> getAppliances(Integer building_id) {
        ArrayList<UrlArgument> urlArguments = new ArrayList<>();
        urlArguments.add(new UrlArgument("buildings", building_id + ""));
        ResponseServices response = ServiceToolsV2.getObjectModel("appliances", urlArguments);
        ArrayList<Appliance> appliances = new ArrayList<>();
        // On failure the result is an empty list, with the same shape as a building that has no
        // appliances, so the error detail is dropped.
        if (response.responseOK() && response.getResponseMessageArray() != null) {
            for (int i = 0; i < response.getResponseMessageArray().length(); i++) {
                Appliance appliance = new Appliance();
                appliance.setApplianceJSON(response.getResponseMessageArray().optJSONObject(i));
                appliances.add(appliance);
            }
        }
        return appliances;
    }

    public static ResponseServices modifyAppliance(Appliance appliance) {
        ArrayList<UrlArgument> urlArguments = new ArrayList<>();
        urlArguments.add(new UrlArgument("appliances", appliance.id + ""));
        // PUT to base/appliances/<id>/, with the appliance's JSON form as the body.
        return ServiceToolsV2.putObjectModel("", urlArguments, appliance.getApplianceJSON());
    }

    /**
     * Returns a new mutable list each time, so callers such as getDeviceChannelMeasure can append
     * further pairs.
     */
    private static ArrayList<UrlArgument> meterArguments(Integer building_id, Integer meter_id) {
        ArrayList<UrlArgument> urlArguments = new ArrayList<>();
        urlArguments.add(new UrlArgument("buildings", building_id + ""));
        urlArguments.add(new UrlArgument("meters", meter_id + ""));
        return urlArguments;
    }
}
