/*
 * Keeps one process-wide instance that screens and controllers read and write directly through
 * public fields and accessors. The user, the country list and the selected group are combined to
 * find the currency and the current group. The session token is not stored here but read from
 * ServiceToolsV2. The install steps pass the WiBeee id, model and MAC and the chosen device type
 * through this object from one step to the next.
 */
package com.valrolia.Singleton;

import android.app.Activity;

import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.mirubee.CredentialsCheck;
import com.valrolia.model.Country;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;
import com.valrolia.model.Group;
import com.valrolia.model.PowerBuilding;
import com.valrolia.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's shared state: the logged-in user, the selections and what the install steps hand on.
 */
public class SingletonMirubee {

    /**
     * Created lazily on the first getInstance call and then never replaced.
     */
    private static SingletonMirubee instance;

    public boolean MostrarMensajeInfoPower;
    public PowerBuilding bildingMaxTariff;
    public int buildingSelected;
    /**
     * Holds a group id, not a list position, and starts at 0 until it is set.
     */
    public int groupSelected;
    public Device deviceToUpdate;
    /**
     * DeviceController.getDeviceType and getAppliancesType replace these collections whole rather
     * than filling them in place.
     */
    public ArrayList<DeviceType> deviceTypes = new ArrayList<>();
    public Map<String, String> applianceTypes = new HashMap<>();

    private User user;
    private User userTemporal;
    private ArrayList<Country> countryList;
    private DeviceType deviceTypeConfiguration;
    private String deviceIDWiBeee;
    private String deviceModelWiBeee;
    private String deviceMacWiBeee;

    public static synchronized SingletonMirubee getInstance() {
        if (instance == null) {
            instance = new SingletonMirubee();
        }
        return instance;
    }

    public User userData() {
        return user;
    }

    public void refreshUserData(User user) {
        this.user = user;
    }

    public User userTemporal() {
        return userTemporal;
    }

    public void userTemporal(User user) {
        this.userTemporal = user;
    }

    /**
     * Delegates to ServiceToolsV2, so it gives null until a login has stored a token.
     */
    public String tockenSession() {
        return ServiceToolsV2.getSessionToken();
    }

    public ArrayList<Country> getCountryList() {
        return countryList;
    }

    public void setCountryList(ArrayList<Country> countryList) {
        this.countryList = countryList;
    }

    /**
     * The currency of the user's country, or null when either is not loaded.
     */
    public String getUserCurrency() {
        if (user == null || countryList == null) {
            return null;
        }
        for (Country country : countryList) {
            // The first country whose key matches the user's country code wins. For example, if
            // the user's country is "ES", the currency comes from the first entry whose
            // getCodeCountryKey() is "ES".
            if (country.getCodeCountryKey().equals(user.getCountry())) {
                return country.currency;
            }
        }
        return null;
    }

    /**
     * The user's group whose id is groupSelected. When that id is not among the groups, the
     * first group stands for it; null only when the user has no group.
     */
    public Group getGroupSelected() {
        if (user == null || user.getGroups() == null || user.getGroups().isEmpty()) {
            return null;
        }
        for (Group group : user.getGroups()) {
            if (group.getId() == groupSelected) {
                return group;
            }
        }
        // With groups whose ids are [4, 7] and groupSelected 9, this returns group 4. It also
        // returns group 4 when groupSelected is still 0.
        return user.getGroups().get(0);
    }

    public void setGroupSelected(Activity act, int groupId) {
        groupSelected = groupId;
        // Updates the in-memory id first and then saves it through CredentialsCheck.
        CredentialsCheck.saveGroupSelected(act, groupId);
    }

    public DeviceType getDeviceTypeConfiguration() {
        return deviceTypeConfiguration;
    }

    public void setDeviceTypeConfiguration(DeviceType deviceType) {
        this.deviceTypeConfiguration = deviceType;
    }

    public String getDeviceIDWiBeee() {
        return deviceIDWiBeee;
    }

    public void setDeviceIDWiBeee(String id) {
        this.deviceIDWiBeee = id;
    }

    public void setDeviceModelWiBeee(String model) {
        this.deviceModelWiBeee = model;
    }

    public String getDeviceMacWiBeee() {
        return deviceMacWiBeee;
    }

    public void setDeviceMacWiBeee(String mac) {
        this.deviceMacWiBeee = mac;
    }
}
