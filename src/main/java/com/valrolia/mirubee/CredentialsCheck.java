/*
 * Wraps the app's private SharedPreferences file MIRUBEE in static load and save pairs. It stores
 * login credentials and type, the selected group and building, two display toggles, a Google id
 * and the app version. The group and building loaders copy their values into the SingletonMirubee
 * instance instead of returning them. Every save opens an editor, writes, and commits on the
 * calling thread. deletePreferences clears every key here except group_selected and
 * building_selected.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valrolia.Singleton.SingletonMirubee;

public class CredentialsCheck {

    //PREFERENCES
    public static String[] loadPreferences(Activity act) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        // All four slots stay null unless both user and password are stored. When they are, the
        // slots hold user, idStream, password and the login type as text, and idStream may still
        // be null.
        String[] sU = new String[4];
        String sUser = settings.getString("user", null);
        String sUserStreamCompatibility = settings.getString("idStream", null);
        String sPassword = settings.getString("password", null);
        // The login type falls back to Constants.LoginMail when none has been saved.
        Integer iLoginType = settings.getInt("loginType", Constants.LoginMail);

        if (sUser != null && sPassword != null) {
            sU[0] = sUser;
            sU[1] = sUserStreamCompatibility;
            sU[2] = sPassword;
            sU[3] =  iLoginType.toString();

        }
        return sU;
    }

    public static int loadLoginType(Activity act) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        // Uses the same default as loadPreferences, so an empty store reads as a mail login.
        return Integer.valueOf(settings.getInt("loginType", Constants.LoginMail));

    }

    /**
     * Overwrites all four login keys in one commit; under the editor contract, a null string
     * removes its key.
     */
    public static void savePreferences(Activity act, String user, String idStream, String password, int loginType) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user", user);
        editor.putString("idStream", idStream);
        editor.putString("password", password);
        editor.putInt("loginType", loginType);

        // Commit the edits!
        editor.commit();
    }

    public static void loadGroupSelected(Activity act) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, and the result goes straight into the singleton,
        // where callers read it.
        int group_selected = settings.getInt("group_selected", 0);
        SingletonMirubee.getInstance().groupSelected = group_selected;
    }

    public static void saveGroupSelected(Activity act, int i) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("group_selected", i);
        editor.commit();
    }

    public static void loadBuildingSelected(Activity act) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        // Defaults to 0, like the group selection, and is also written into the singleton.
        int building_selected = settings.getInt("building_selected", 0);
        SingletonMirubee.getInstance().buildingSelected = building_selected;
    }

    public static void saveBuildingSelected(Activity act, int i) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("building_selected", i);
        editor.commit();
    }

    public static boolean getShowInfoRealTime(Activity act) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        // Real-time info is shown by default until it is saved as false.
        return settings.getBoolean("show_info_realtime", true);
    }

    public static void savePreferencesShowInfoRealTime(Activity act, boolean what) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("show_info_realtime", what);
        editor.commit();
    }

    public static boolean getIconAlarmCheck(Activity act) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        // The alarm icon check is off by default.
        return settings.getBoolean("icon_alarm_check", false);
    }

    public static void savePreferencesgetIconAlarmCheck(Activity act, boolean what) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("icon_alarm_check", what);
        editor.commit();
    }

    public static String getGoogleID(Activity act) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        // An empty string means no Google id has been stored.
        return settings.getString("google_id", "");
    }

    public static void savePreferencesGoogleID(Activity act, String what) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("google_id", what);
        editor.commit();
    }

    public static int getAppVersion(Activity act) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        // Integer.MIN_VALUE means no version is stored yet, so it differs from any real version
        // number.
        return settings.getInt("app_version", Integer.MIN_VALUE);
    }

    public static void savePreferencesAppVersion(Activity act, int what) {
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("app_version", what);
        editor.commit();
    }

    //DELETE_PREFERENCES
    public static void deletePreferences(Activity act) {
        // Removes login and display keys in one commit; group_selected and building_selected
        // remain after this call.
        SharedPreferences settings = act.getSharedPreferences("MIRUBEE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("user");
        editor.remove("idStream");
        editor.remove("password");
        editor.remove("loginType");
        editor.remove("show_info_realtime");
        editor.remove("icon_alarm_check");
        editor.remove("google_id");
        editor.remove("app_version");
        editor.commit();
    }
}
