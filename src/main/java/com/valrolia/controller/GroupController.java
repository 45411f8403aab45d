/*
 * Wraps the building-group server calls. Each static method builds a list of UrlArgument path
 * segments, makes one ServiceToolsV2 request and reads the ResponseServices result. Create, delete
 * and max-power lookups also update state held in SingletonMirubee: the cached group list, the
 * selected group and the max-tariff object. Results reach the caller through a per-method callback
 * interface that is invoked before the method returns. The two data queries also return the parsed
 * JSON, or null on failure.
 */
package com.valrolia.controller;

import android.app.Activity;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.Group;
import com.valrolia.model.PowerBuilding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupController {
    /**
     * The group is posted under the logged-in user's id. Success needs an OK response whose body
     * carries a positive "id", so an OK reply with no id or with id 0 is reported as a failure. On
     * success the passed Group object itself receives the new id and is appended to the cached
     * group list. Only then is it selected by that id.
     */
    public static void createNewGroup(Activity act, Group building_group, IResposta_createNewGroup callback_BC) {
        String user_id_String = SingletonMirubee.getInstance().userData().getUserID_String();

        ResponseServices response;

        ArrayList<UrlArgument> urlArguments_group_user = new ArrayList();
        urlArguments_group_user.add(new UrlArgument("users", user_id_String));

        response = ServiceToolsV2.postObjectModel("building_groups", urlArguments_group_user, building_group.getJSON());

        if (response.responseOK() && response.getResponseMessage() != null && response.getResponseMessage().optInt("id") > 0) {
            int created_group_id = response.getResponseMessage().optInt("id");
            building_group.setId(created_group_id);
            SingletonMirubee.getInstance().userData().getGroups().add(building_group);
            SingletonMirubee.getInstance().setGroupSelected(act, created_group_id);
            if (callback_BC != null)
                callback_BC.onSuccess_BC();
        } else {
            if (callback_BC != null)
                callback_BC.onFailure_BC(response);
        }
    }

    /**
     * The callbacks carry no payload, so on success callers read the result from the singleton's
     * user data.
     */
    public interface IResposta_createNewGroup {
        void onSuccess_BC();

        void onFailure_BC(ResponseServices response);
    }

    /**
     * Sends a DELETE with the group id in the path and no extra arguments. Only an OK response
     * removes the given object from the cached group list, so a failed delete leaves the cache
     * unchanged.
     */
    public static void deleteGroup(Group buildingGroup, IResposta_deleteGroup callback_BC) {
        ResponseServices response;
        String groupId_String = buildingGroup.getGroupID_String();

        ArrayList<UrlArgument> urlArguments_group_user = null;

        response = ServiceToolsV2.deleteObjectModel("building_groups/" + groupId_String, urlArguments_group_user);

        if (response.responseOK()) {
            SingletonMirubee.getInstance().userData().getGroups().remove(buildingGroup);

            if (callback_BC != null)
                callback_BC.onSuccess_BC();
        } else {
            if (callback_BC != null)
                callback_BC.onFailure_BC(response);
        }
    }

    public interface IResposta_deleteGroup {
        void onSuccess_BC();

        void onFailure_BC(ResponseServices response);
    }

    /**
     * Sends a PUT of the group's JSON, with the id as the "building_groups" argument, and applies
     * the same positive-"id" test as createNewGroup. The cached group list is not updated here. A
     * change shows up there only if buildingGroup is the same instance held in that list.
     */
    public static void modifyGroup(Group buildingGroup, IResposta_modifyGroup callback_BC) {
        ResponseServices response;

        String groupId_String = buildingGroup.getGroupID_String();

        ArrayList<UrlArgument> urlArguments = new ArrayList();
        urlArguments.add(new UrlArgument("building_groups", groupId_String));

        response = ServiceToolsV2.putObjectModel("", urlArguments, buildingGroup.getJSON());

        if (response.responseOK() && response.getResponseMessage() != null && response.getResponseMessage().optInt("id") > 0) {

            if (callback_BC != null)
                callback_BC.onSuccess_BC();
        } else {
            if (callback_BC != null)
                callback_BC.onFailure_BC(response);
        }
    }

    public interface IResposta_modifyGroup {
        void onSuccess_BC();

        void onFailure_BC(ResponseServices response);
    }

    /**
     * Fetches "last" under the group. Unlike the other methods it has no callback and hands the
     * raw response, successful or not, to the caller.
     */
    public static ResponseServices getMeasure(Group buildingGroup) {
        ArrayList<UrlArgument> urlArguments = new ArrayList();
        urlArguments.add(new UrlArgument("building_groups", buildingGroup.getId() + ""));
        return ServiceToolsV2.getObjectModel("last", urlArguments);
    }

    /**
     * Widens date to a whole period, then queries the group's distribution, or its cost when
     * get_euros is true, between the two bounds. On success the callback fires without data and
     * the JSON body is returned. On failure the callback gets the response and null is returned.
     */
    public static JSONObject getDistributionDataByPeriod(Group building_group, boolean get_euros, String period, Date date, IResposta_getDistributionDataByPeriod callback_BC) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        start.setTime(date);
        end.setTime(date);

        // "d" and any unrecognised period keep start and end on the same day. "m" stretches them
        // to the first and last day of the month, and "y" to the first day of January and the last
        // day of December. Example: a day in a 30-day month with "m" gives day 1 00:00:00 to day
        // 30 23:59:59.
        if (!period.equals("d")) {
            if (period.equals("m")) {
                start.set(Calendar.DAY_OF_MONTH, start.getActualMinimum(Calendar.DAY_OF_MONTH));
                end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else {
                if (period.equals("y")) {
                    // The month is set before the day, so getActualMaximum for the end reads
                    // December's length (31) rather than the original month's.
                    start.set(Calendar.MONTH, start.getActualMinimum(Calendar.MONTH));
                    end.set(Calendar.MONTH, end.getActualMaximum(Calendar.MONTH));
                    start.set(Calendar.DAY_OF_MONTH, start.getActualMinimum(Calendar.DAY_OF_MONTH));
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            }
        }

        // The time of day is clamped for every period, so start is the first second of its day and
        // end the last second of its own.
        start.set(Calendar.HOUR_OF_DAY, start.getActualMinimum(Calendar.HOUR_OF_DAY));
        start.set(Calendar.MINUTE, start.getActualMinimum(Calendar.MINUTE));
        start.set(Calendar.SECOND, start.getActualMinimum(Calendar.SECOND));

        end.set(Calendar.HOUR_OF_DAY, end.getActualMaximum(Calendar.HOUR_OF_DAY));
        end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
        end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));

        /*server*/
        JSONObject o = new JSONObject();
        String energy_and_soles;
        if (get_euros)
            energy_and_soles = "distribution_energy_cost";
        else
            energy_and_soles = "distribution";

        ArrayList<UrlArgument> urlArguments_getDistribution = new ArrayList();
        // The group id and the endpoint share one argument value. For example, id 12 with euros
        // gives "12/distribution_energy_cost".
        urlArguments_getDistribution.add(new UrlArgument("building_groups", building_group.getId() + "/" + energy_and_soles));
        urlArguments_getDistribution.add(new UrlArgument("start", Utils.Cal_toString_iso8601(start)));
        urlArguments_getDistribution.add(new UrlArgument("end", Utils.Cal_toString_iso8601(end)));

        ResponseServices response = ServiceToolsV2.getObjectModel("", urlArguments_getDistribution);

        if (response.responseOK()) {
            o = response.getResponseMessage();
            if (callback_BC != null)
                callback_BC.onSuccess();
        } else {
            if (callback_BC != null)
                callback_BC.onFailure(response);
            return null;
        }

        return o;
    }

    public interface IResposta_getDistributionDataByPeriod {
        void onSuccess();

        void onFailure(ResponseServices response);
    }

    /**
     * Fetches a time series for the group between start and end, picking the sample granularity
     * from the length of the span. get_euros switches to the cost series and adds aggregation_unit
     * 1. The array is both passed to onSuccess and returned; null is returned on failure.
     */
    public static JSONArray getGraphDataByPeriod(Group building_group, boolean search_for_power, boolean get_euros, Date start, Date end, IResposta_getGraphDataByPeriod callback_BC) {
        Calendar Cal_start;
        Calendar Cal_end;
        JSONArray array;
        // Days are whole days truncated from the absolute millisecond gap, so swapped dates give
        // the same unit. A gap of 2 days 23 hours counts as 2 and still uses minutes.
        long diff = Math.abs(end.getTime() - start.getTime());
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        String time_unit;

        // pick the time granularity from the length of the range
        if (diffDays <= 2) { //minutes
            time_unit = "minutes";
        } else if (diffDays > 2 && diffDays <= 7) { //hours
            time_unit = "hours";
        } else if (diffDays > 7 && diffDays <= 90) { //days
            // For power, the unit is one step finer than for energy in the 8–90 and 91–365 day
            // bands; beyond 365 days both use months. Example: a 30-day range gives "days" for
            // energy and "hours" for power.
            if (!search_for_power) {
                time_unit = "days";
            } else {
                time_unit = "hours";
            }
        } else if (diffDays > 90 && diffDays <= 365) {
            if (!search_for_power)
                time_unit = "months";
            else {
                time_unit = "days";
            }
        } else {
            time_unit = "months";
        }

        Cal_start = Calendar.getInstance();
        Cal_end = Calendar.getInstance();
        Cal_start.setTime(start);
        Cal_end.setTime(end);

        /*server*/
        array = new JSONArray();
        String energy_and_soles;
        if (!get_euros)
            energy_and_soles = "data";
        else
            energy_and_soles = "energy_cost_me";

        ArrayList<UrlArgument> urlArguments_getDistribution = new ArrayList();
        urlArguments_getDistribution.add(new UrlArgument("building_groups", building_group.getId() + "/" + energy_and_soles));
        urlArguments_getDistribution.add(new UrlArgument("start", Utils.Cal_toString_iso8601(Cal_start)));
        urlArguments_getDistribution.add(new UrlArgument("end", Utils.Cal_toString_iso8601(Cal_end)));
        urlArguments_getDistribution.add(new UrlArgument("time_unit", time_unit));
        if (get_euros) {
            urlArguments_getDistribution.add(new UrlArgument("aggregation_unit", "1"));
        }

        String urlArgumentsString = "";
        if (urlArguments_getDistribution.size() > 0) {
            for (int i = 0; i < urlArguments_getDistribution.size(); i++) {
                UrlArgument eachArgument = urlArguments_getDistribution.get(i);
                urlArgumentsString += "/" + eachArgument.getName() + "/" + eachArgument.getValue();
            }
        }

        String urlArgStr = "https://app.meterhub.example/api/v2" + urlArgumentsString + "/";
        Utils.Escriure("BARRA URL STRING: " + urlArgStr);

        // The request is built from the argument list alone, with an empty base path.
        ResponseServices response = ServiceToolsV2.getObjectModel("", urlArguments_getDistribution);

        if (response.responseOK()) {
            array = response.getResponseMessageArray();

            if (callback_BC != null)
                callback_BC.onSuccess(array);
        } else {
            if (callback_BC != null)
                callback_BC.onFailure(response);
            return null;
        }
        return array;
    }

    public interface IResposta_getGraphDataByPeriod {
        void onSuccess(JSONArray jsonArray);

        void onFailure(ResponseServices response);
    }

    /**
     * Looks up "current_tariff_cost" for the given group id string. On OK the body is wrapped in a
     * new PowerBuilding and stored in the singleton's bildingMaxTariff, replacing any earlier one,
     * before onSuccess_BC runs. A failure leaves the stored value as it was.
     */
    public static void getMaxPowerForGroup(String groupId_String, IResposta_getMaxPowerForGroup callback_BC) {
        ResponseServices response;

        ArrayList<UrlArgument> urlArguments = new ArrayList();
        urlArguments.add(new UrlArgument("building_groups", groupId_String));
        response = ServiceToolsV2.getObjectModel("current_tariff_cost", urlArguments);

        if (response.responseOK()) {
            PowerBuilding powerBuilding = new PowerBuilding();
            powerBuilding.setLastMeasureJSON(response.getResponseMessage());
            SingletonMirubee.getInstance().bildingMaxTariff = powerBuilding;

            if (callback_BC != null)
                callback_BC.onSuccess_BC();
        } else {
            if (callback_BC != null)
                callback_BC.onFailure_BC(response);
        }
    }

    public interface IResposta_getMaxPowerForGroup {
        void onSuccess_BC();

        void onFailure_BC(ResponseServices response);
    }

}
