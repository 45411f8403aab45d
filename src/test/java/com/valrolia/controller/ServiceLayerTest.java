/*
 * Exercises the controllers, the service layer and the stored preferences against the API that
 * AppTest prepares, logging in with the demo account where a session is needed. Results are read
 * back through SingletonMirubee, which holds the logged-in user, groups, selections and tariff
 * that the controllers share. Some tests repoint the mirubee.api.url system property at a closed
 * port or a local HttpServer to force failed or malformed replies. The graph and distribution
 * checks derive their expected values from a steady demo consumption and a fixed tariff.
 */
package com.valrolia.controller;

import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.AppTest;
import com.valrolia.mirubee.CredentialsCheck;
import com.valrolia.model.Device;
import com.valrolia.model.Group;
import com.valrolia.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ServiceLayerTest extends AppTest {

    /**
     * The Activity is built but not started and serves only as a Context for preferences and
     * resources.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).get();

    /**
     * clear() zeroes every field, including milliseconds, before the date is set at noon, and the
     * month is zero-based like the Calendar constants; noon keeps a date minus whole days on the
     * intended day even across a one-hour clock change.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 12, 0, 0);
        return c.getTime();
    }

    @Test
    public void validateCredentialsLoadsTheUserAndRefusesAWrongPassword() {
        // A successful validation does more than check the password: it loads the user, groups,
        // buildings, meters, device types, appliance type names and the session token into the
        // singleton.
        ResponseServices ok = UserController.validateCredentials("demo@demo.example", "DEMO_PASSWORD", 1, "en", "");
        assertEquals(200, ok.getResponseCode());
        SingletonMirubee s = SingletonMirubee.getInstance();
        assertEquals("demo@demo.example", s.userData().getMail());
        assertEquals(2, s.userData().getGroups().size());
        assertEquals(2, s.userData().getBuildings().size());
        assertEquals(100, (int) s.userData().getBuildings().get(0).meters.get(0).id);
        assertEquals(4, s.deviceTypes.size());
        assertEquals("Oven", s.applianceTypes.get("oven"));
        assertNotNull(s.tockenSession());

        // A wrong password comes back as a 401 response code, not as an exception.
        assertEquals(401, UserController.validateCredentials("demo@demo.example", "wrong", 1, "en", "").getResponseCode());
    }

    @Test
    public void aNullUserIsRefusedWithoutACall() {
        // With the API unreachable, a 401 for a null user shows that the user is refused before
        // any request is made.
        System.setProperty("mirubee.api.url", "http://127.0.0.1:9/api/v2");
        assertEquals(401, UserController.validateCredentials(null, "x", 1, "en", "").getResponseCode());
        // the same stand-in address refuses the connection: a failed call is a non-2xx, not a throw
        assertEquals(503, UserController.validateCredentials("a@b.example", "x", 1, "en", "").getResponseCode());
    }

    @Test
    public void createNewUserCanLogInAndATakenEmailIsRefused() {
        // A new account must be able to log in at once, and a second sign-up with the same email
        // must get 409 whatever the other arguments are.
        ResponseServices created = UserController.createNewUser("ana@home.example", "pw1", "en", "ES", "UTC", 1);
        assertTrue(created.responseOK());
        assertEquals(1, created.getResponseMessage().optInt("commercial_check"));
        assertEquals(200, UserController.validateCredentials("ana@home.example", "pw1", 1, "en", "").getResponseCode());
        assertEquals(409, UserController.createNewUser("ana@home.example", "pw2", "en", "ES", "UTC", 0).getResponseCode());
    }

    @Test
    public void modifyUserIsKeptAndCountriesGiveTheCurrency() {
        login("demo@demo.example", "DEMO_PASSWORD");
        // Loading the countries also sets the user's currency from the demo user's country.
        assertEquals(200, UserController.getCountries().getResponseCode());
        assertEquals(2, SingletonMirubee.getInstance().getCountryList().size());
        assertEquals("€", SingletonMirubee.getInstance().getUserCurrency());

        boolean[] ok = {false};
        // The assertion right after the call relies on modifyUser running its callback before it
        // returns.
        UserController.modifyUser("es", "GB", "Europe/London", new UserController.IResposta_modifyUser() {
            public void onSuccess() { ok[0] = true; }
            public void onFailure(ResponseServices r) { }
        });
        assertTrue(ok[0]);
        // Reads /me again from the server, so the check covers what was stored and not only local
        // state.
        JSONObject me = ServiceToolsV2.getObjectModel("me", null).getResponseMessage();
        assertEquals("GB", me.optString("country"));
        assertEquals("Europe/London", me.optString("timezone"));
    }

    @Test
    public void groupsChangeLocallyOnlyWhenTheServerAgrees() {
        login("demo@demo.example", "DEMO_PASSWORD");
        // The list is held by reference, so later size checks see what the controllers add and
        // remove.
        ArrayList<Group> groups = SingletonMirubee.getInstance().userData().getGroups();
        Group group = new Group();
        group.name = "Both";
        group.buildings.add(10);
        group.buildings.add(11);
        // createNewGroup must append the group, take the id the server gives it, select it and
        // save that selection, which loadGroupSelected then restores.
        GroupController.createNewGroup(act, group, null);
        assertEquals(3, groups.size());
        assertTrue(group.getId() > 0);
        assertEquals(group.getId(), SingletonMirubee.getInstance().getGroupSelected().getId());
        CredentialsCheck.loadGroupSelected(act);
        assertEquals(group.getId(), SingletonMirubee.getInstance().groupSelected);

        Group nameless = new Group();
        // A group without a name is refused, and the local list stays at three.
        GroupController.createNewGroup(act, nameless, null);
        assertEquals(3, groups.size());

        group.name = "Renamed";
        GroupController.modifyGroup(group, null);
        ArrayList<UrlArgument> user = new ArrayList<>();
        user.add(new UrlArgument("users", "1"));
        // The new group is the third of user 1's groups, at index 2, so the rename is checked on
        // the server's copy.
        assertEquals("Renamed", ServiceToolsV2.getObjectModel("building_groups", user).getResponseMessageArray().optJSONObject(2).optString("name"));
        GroupController.deleteGroup(group, null);
        assertEquals(2, groups.size());
        assertEquals(2, ServiceToolsV2.getObjectModel("building_groups", user).getResponseMessageArray().length());
        // With the API unreachable the delete fails and both groups stay: the local list changes
        // only after a successful reply.
        System.setProperty("mirubee.api.url", "http://127.0.0.1:9/api/v2");
        GroupController.deleteGroup(groups.get(0), null);
        assertEquals(2, groups.size());
    }

    @Test
    public void aReplyWithoutAnIdIsAFailure() throws Exception {
        // Port 0 lets the system choose a free port; every path answers 200 with an empty JSON
        // object, so the reply carries no id.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("mirubee.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // A fresh user with an empty group list makes any wrongly added group show up in the final
        // check.
        SingletonMirubee.getInstance().refreshUserData(new User());
        SingletonMirubee.getInstance().userData().setGroups(new ArrayList<Group>());
        int[] failures = {0};
        GroupController.IResposta_createNewGroup created = new GroupController.IResposta_createNewGroup() {
            public void onSuccess_BC() { }
            public void onFailure_BC(ResponseServices r) { failures[0]++; }
        };
        GroupController.createNewGroup(act, new Group(), created);
        GroupController.modifyGroup(new Group(), new GroupController.IResposta_modifyGroup() {
            public void onSuccess_BC() { }
            public void onFailure_BC(ResponseServices r) { failures[0]++; }
        });
        server.stop(0);
        // Create and modify must each report one failure, and nothing may be added locally.
        assertEquals(2, failures[0]);
        assertTrue(SingletonMirubee.getInstance().userData().getGroups().isEmpty());
    }

    @Test
    public void aCallWithoutASessionIs401AndTheUrlJoinsTheArguments() {
        // Before login there is no session, so the call is refused with 401.
        assertEquals(401, ServiceToolsV2.getObjectModel("me", null).getResponseCode());
        login("demo@demo.example", "DEMO_PASSWORD");
        ArrayList<UrlArgument> args = new ArrayList<>();
        // The argument selects building 10's meters; an unknown model name with the same argument
        // gets 404.
        args.add(new UrlArgument("buildings", "10"));
        JSONArray meters = ServiceToolsV2.getObjectModel("meters", args).getResponseMessageArray();
        assertEquals("MB2-0100", meters.optJSONObject(0).optJSONObject("meter").optString("sid"));
        assertEquals(404, ServiceToolsV2.getObjectModel("nothing", args).getResponseCode());
    }

    @Test
    public void theTimeUnitFollowsTheRange() {
        login("demo@demo.example", "DEMO_PASSWORD");
        Group g = SingletonMirubee.getInstance().getGroupSelected();
        Date end = date(2026, Calendar.MARCH, 1);
        long day = 86400000L;
        // minutes: one point per reading (hourly here); hours; days (energy) or hours (power); months
        assertEquals(49, GroupController.getGraphDataByPeriod(g, false, false, new Date(end.getTime() - 2 * day), end, null).length());
        // Both ends are counted: 48 hours give 49 points, and 5 days of hours give 5 × 24 + 1 =
        // 121.
        assertEquals(5 * 24 + 1, GroupController.getGraphDataByPeriod(g, false, false, new Date(end.getTime() - 5 * day), end, null).length());
        assertEquals(31, GroupController.getGraphDataByPeriod(g, false, false, new Date(end.getTime() - 30 * day), end, null).length());
        assertEquals(30 * 24 + 1, GroupController.getGraphDataByPeriod(g, true, false, new Date(end.getTime() - 30 * day), end, null).length());
        // 180 days back from 1 March 2026 lands on 2 September 2025, so September through March
        // gives seven months.
        assertEquals(7, GroupController.getGraphDataByPeriod(g, false, false, new Date(end.getTime() - 180 * day), end, null).length());
        assertEquals(181, GroupController.getGraphDataByPeriod(g, true, false, new Date(end.getTime() - 180 * day), end, null).length());
        // 400 days back lands on 25 January 2025, so the months run from January 2025 to March
        // 2026, fifteen in all, with May 2025 at index 4.
        JSONArray months = GroupController.getGraphDataByPeriod(g, false, false, new Date(end.getTime() - 400 * day), end, null);
        assertEquals(15, months.length());
        // energy in kWh, cost in kWh times the tariff
        JSONArray cost = GroupController.getGraphDataByPeriod(g, false, true, new Date(end.getTime() - 400 * day), end, null);
        assertEquals("2025-05", months.optJSONObject(4).optString("datetime"));
        // The expected values assume a steady 1.5 kWh per hour: May gives 1.5 × 24 × 31 = 1116
        // kWh, and at a tariff of 0.2 the cost is 223.2.
        assertEquals(1.5 * 24 * 31, months.optJSONObject(4).optDouble("value"), 1e-6);
        assertEquals(1.5 * 24 * 31 * 0.2, cost.optJSONObject(4).optDouble("value"), 1e-6);
    }

    @Test
    public void distributionCoversTheWholeDayMonthOrYear() {
        login("demo@demo.example", "DEMO_PASSWORD");
        Group g = SingletonMirubee.getInstance().getGroupSelected();
        Date feb = date(2025, Calendar.FEBRUARY, 10);
        // February 2025 has 28 days and 2025 has 365, so the day, month and year totals are 36,
        // 1008 and 13140 kWh.
        assertEquals(1.5 * 24, GroupController.getDistributionDataByPeriod(g, false, "d", feb, null).optDouble("energy"), 1e-6);
        assertEquals(1.5 * 24 * 28, GroupController.getDistributionDataByPeriod(g, false, "m", feb, null).optDouble("energy"), 1e-6);
        assertEquals(1.5 * 24 * 365, GroupController.getDistributionDataByPeriod(g, false, "y", feb, null).optDouble("energy"), 1e-6);
        // The day's cost is 36 kWh × 0.2 = 7.2.
        assertEquals(1.5 * 24 * 0.2, GroupController.getDistributionDataByPeriod(g, true, "d", feb, null).optDouble("cost"), 1e-6);
    }

    @Test
    public void measuresAndTariffOfAGroupAndAChannel() {
        login("demo@demo.example", "DEMO_PASSWORD");
        Group g = SingletonMirubee.getInstance().getGroupSelected();
        JSONObject last = GroupController.getMeasure(g).getResponseMessage();
        assertEquals(1000, last.optDouble("power"), 0.01);
        // getMaxPowerForGroup stores its result in the singleton's bildingMaxTariff instead of
        // returning it, so the checks read that field.
        GroupController.getMaxPowerForGroup(g.getGroupID_String(), null);
        assertEquals(800f, SingletonMirubee.getInstance().bildingMaxTariff.powerLimit, 0);
        assertEquals("Over the limit", SingletonMirubee.getInstance().bildingMaxTariff.powerLimitMessage);

        Device meter = SingletonMirubee.getInstance().userData().getBuildings().get(0).meters.get(0);
        assertEquals(500, DeviceController.getDeviceChannelMeasure(10, 100, 2).getResponseMessage().optDouble("power"), 0.01);
        Device[] info = new Device[1];
        // getDeviceInfo hands the device with its firmware version to the callback, which has
        // already run when the assertion reads it.
        DeviceController.getDeviceInfo(meter, new DeviceController.IResposta_Device() {
            public void onSuccess(Device d) { info[0] = d; }
            public void onFailure(ResponseServices r) { }
        });
        assertEquals("2.1.0", info[0].fw);
    }

    @Test
    public void preferencesAreSavedLoadedAndDeleted() {
        // Login type 3 comes back from loadPreferences as the text "3" in the fourth slot.
        CredentialsCheck.savePreferences(act, "u@x.example", "tok", "pw", 3);
        CredentialsCheck.saveGroupSelected(act, 6);
        CredentialsCheck.saveBuildingSelected(act, 11);
        CredentialsCheck.savePreferencesShowInfoRealTime(act, false);
        CredentialsCheck.savePreferencesgetIconAlarmCheck(act, true);
        CredentialsCheck.savePreferencesGoogleID(act, "push");
        CredentialsCheck.savePreferencesAppVersion(act, 7);
        assertArrayEquals(new String[]{"u@x.example", "tok", "pw", "3"}, CredentialsCheck.loadPreferences(act));
        assertEquals(3, CredentialsCheck.loadLoginType(act));
        CredentialsCheck.loadGroupSelected(act);
        CredentialsCheck.loadBuildingSelected(act);
        assertEquals(6, SingletonMirubee.getInstance().groupSelected);
        assertEquals(11, SingletonMirubee.getInstance().buildingSelected);
        assertFalse(CredentialsCheck.getShowInfoRealTime(act));
        assertTrue(CredentialsCheck.getIconAlarmCheck(act));
        assertEquals("push", CredentialsCheck.getGoogleID(act));
        assertEquals(7, CredentialsCheck.getAppVersion(act));

        // deletePreferences clears every key saved above, so each getter falls back to its
        // default.
        CredentialsCheck.deletePreferences(act);
        assertArrayEquals(new String[4], CredentialsCheck.loadPreferences(act));
        assertTrue(CredentialsCheck.getShowInfoRealTime(act));
        assertEquals("", CredentialsCheck.getGoogleID(act));
        assertEquals(Integer.MIN_VALUE, CredentialsCheck.getAppVersion(act));
    }

    @Test
    public void userAndDeviceJson() throws Exception {
        // The password holds a quote and a backslash, so reading it back proves getUserJSON
        // escapes them into valid JSON.
        User user = User.createNewUser("m@x.example", "p\"w\\", "en", "ES", 1, "UTC");
        // The parsed email replaces the one given to createNewUser and is written back under the
        // key mail.
        user.setUserJSON(new JSONObject("{\"id\":4,\"email\":\"n@x.example\",\"country\":\"GB\"}"));
        JSONObject written = new JSONObject(user.getUserJSON());
        assertEquals(4, written.getInt("id"));
        assertEquals("n@x.example", written.getString("mail"));
        assertEquals("p\"w\\", written.getString("pwd"));
        // mobile_system, given as the int 1, is written as a string.
        assertEquals("1", written.getString("mobile_system"));

        login("demo@demo.example", "DEMO_PASSWORD");
        Device meter = SingletonMirubee.getInstance().userData().getBuildings().get(0).meters.get(0);
        // The first channel has id 1, and getMainChannel must return the one described as General.
        assertEquals(1, (int) meter.channels.get(0).channel_id);
        assertEquals("General", meter.getMainChannel().description);
        Map<String, Object> json = meter.getDeviceJSON();
        assertEquals("mirubox_v2", json.get("meter_type_id"));
        assertEquals("Main panel", json.get("description"));
        // getPhaseDescription maps phase_system to text from the activity's resources, and an
        // unknown value gives an empty string.
        assertEquals("Single-phase", meter.getPhaseDescription(act));
        meter.phase_system = "tri";
        assertEquals("Three-phase", meter.getPhaseDescription(act));
        meter.phase_system = "unknown";
        assertEquals("", meter.getPhaseDescription(act));
    }
}
