/*
 * Handles account-level server calls. These cover login with loading of the user's profile,
 * groups, buildings and meters into SingletonMirubee, plus registration, profile update and the
 * country list. Each method builds request arguments or a body map, calls ServiceToolsV2, and
 * either returns a ResponseServices or reports through a callback. modifyUser reads the email from
 * the singleton, so it depends on user data already loaded by validateCredentials.
 */
package com.valrolia.controller;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Building;
import com.valrolia.model.Country;
import com.valrolia.model.Device;
import com.valrolia.model.Group;
import com.valrolia.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserController {
    /**
     * Returns 401 without any request if user or password is null. After an OK login it chains
     * requests: device and appliance types, then "me", groups and buildings. The value returned is
     * the last response received, replaced by a synthetic 200 only when the buildings list loaded.
     * A failed group fetch leaves the groups unset, but loading still goes on to buildings.
     */
    public static ResponseServices validateCredentials(String user, String password, int countryId, String country, String timezone) {
        ResponseServices response;
        if (user == null || password == null) {
            response = new ResponseServices(401);
            return response;
        }
        response = ServiceToolsV2.validateCredentials(user, password, country, timezone);
        if (response.responseOK()) {
            DeviceController.getDeviceType(null);
            DeviceController.getAppliancesType(null);

            ArrayList<UrlArgument> urlArguments_me = null;
            response = ServiceToolsV2.getObjectModel("me", urlArguments_me);
            if (response.responseOK()) {
                User userData = new User();
                userData.setUserJSON(response.getResponseMessage());
                // User data is refreshed before groups and buildings are stored, because both
                // lists are set through the singleton's userData().
                SingletonMirubee.getInstance().refreshUserData(userData);

                ArrayList<UrlArgument> urlArguments_group_user = new ArrayList();
                urlArguments_group_user.add(new UrlArgument("users", userData.getId().toString()));
                response = ServiceToolsV2.getObjectModel("building_groups", urlArguments_group_user);

                ArrayList<Group> groupList = new ArrayList();
                if (response.responseOK()) {
                    for (int i = 0; i < response.getResponseMessageArray().length(); i++) {
                        Group bg = new Group();
                        bg.setJSON(response.getResponseMessageArray().optJSONObject(i));
                        groupList.add(bg);
                    }
                    SingletonMirubee.getInstance().userData().setGroups(groupList);
                }

                // Reuses the users/<id> argument, so buildings are filtered by the same user as
                // the groups.
                response = ServiceToolsV2.getObjectModel("buildings", urlArguments_group_user);
                if (response.responseOK()) {
                    ArrayList<Building> buildingsList = new ArrayList();
                    for (int i = 0; i < response.getResponseMessageArray().length(); i++) {
                        Building building = new Building();
                        building.setBuildingJSON(response.getResponseMessageArray().optJSONObject(i));

                        // One extra request per building fetches its meters, so login makes one
                        // more call for each building.
                        ArrayList<UrlArgument> urlArguments_getMeters = new ArrayList();
                        urlArguments_getMeters.add(new UrlArgument("buildings", building.getId().toString()));
                        ResponseServices responseMeters = ServiceToolsV2.getObjectModel("meters", urlArguments_getMeters);

                        ArrayList<Device> metersList = new ArrayList();
                        for (int j = 0; j < responseMeters.getResponseMessageArray().length(); j++) {
                            Device dev = new Device();
                            dev.setDeviceJSON(responseMeters.getResponseMessageArray().optJSONObject(j));
                            metersList.add(dev);
                        }
                        building.meters = metersList;

                        buildingsList.add(building);
                    }
                    SingletonMirubee.getInstance().userData().setBuildings(buildingsList);
                    response = new ResponseServices(200);
                }
            }
        }
        return response;
    }

    /**
     * Registers an account with a fixed account_id and an empty name, and returns the server
     * response unchanged. commercialCheck goes into the map as given, so a null stays null.
     */
    public static ResponseServices createNewUser(String email, String password, String language, String country, String timeZone, Integer commercialCheck) {

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("email", email);
        requestBody.put("password", password);
        requestBody.put("name", "");
        requestBody.put("language", language);
        requestBody.put("country", country);
        requestBody.put("timezone", timeZone);
        requestBody.put("account_id", "21");
        requestBody.put("commercial_check", commercialCheck);
        return ServiceToolsV2.postObjectModel("register", null, requestBody);
    }

    /**
     * Sends a PUT to "me" with the email from the loaded user data; no password is sent. The
     * outcome goes only to the callback.
     */
    public static void modifyUser(String language, String country, String timezone, IResposta_modifyUser callback_BC) {
        ResponseServices response;

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("email", SingletonMirubee.getInstance().userData().getMail());
        requestBody.put("name", "");
        requestBody.put("language", language);
        requestBody.put("country", country);
        requestBody.put("timezone", timezone);
        requestBody.put("account_id", "21");
        response = ServiceToolsV2.putObjectModel("me", null, requestBody);

        if (response.responseOK()) {
            if (callback_BC != null)
                callback_BC.onSuccess();
        } else {
            if (callback_BC != null)
                callback_BC.onFailure(response);
        }
    }

    public interface IResposta_modifyUser {
        void onSuccess();

        void onFailure(ResponseServices response);
    }

    /**
     * Parses the country list into Country objects. Any malformed entry aborts with a 400 and
     * nothing is stored. An empty list still returns 200 but keeps the previous country list in
     * the singleton. A failed request is reported as 400 whatever its real status.
     */
    public static ResponseServices getCountries() {
        ArrayList<Country> listCountries;
        ResponseServices response = ServiceToolsV2.getObjectModel("countries", null);
        if (response.responseOK()) {
            listCountries = new ArrayList();
            JSONArray jsonCountries = response.getResponseMessageArray();

            for (int i = 0; i < jsonCountries.length(); i++) {
                JSONObject jsonCountryObj;
                try {
                    jsonCountryObj = jsonCountries.getJSONObject(i);
                    Country country = new Country();
                    country.setCountryJSON(jsonCountryObj);
                    listCountries.add(country);
                } catch (JSONException e) {
                    return new ResponseServices(400);
                }
            }

            if (listCountries.size() > 0) {
                SingletonMirubee.getInstance().setCountryList(listCountries);
            }
            response = new ResponseServices(200);
            return response;
        } else {
            return new ResponseServices(400);
        }
    }
}
