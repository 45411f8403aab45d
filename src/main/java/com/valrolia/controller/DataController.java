/*
 * Builds group-level API queries from the selected or given group and returns the results.
 * getSolarGraph runs synchronously and reports through a callback, while getTariffAdvice returns
 * its ResponseServices to the caller. Both send a request only when a group is available and
 * otherwise answer with a local 404 result.
 */
package com.valrolia.controller;

import android.app.Activity;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.Activity_Grafica_Barra_Solar;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.Group;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class DataController {

    /**
     * The selected group's solar data for the range: sums, shares, time labels and series. The
     * time unit is the one the solar screen's getGraphTypeResolution gives for the range.
     */
    public static void getSolarGraph(Activity activity, boolean isLine, Date start, Date end, IResposta_getSolarGraph callback_BC) {
        Group group = SingletonMirubee.getInstance().getGroupSelected();
        if (group == null) {
            // When no group is selected, the request is never sent and the caller gets a local 404
            // result.
            callback_BC.onFailure(new ResponseServices(404));
            return;
        }
        Calendar cal_start = Calendar.getInstance();
        cal_start.setTime(start);
        Calendar cal_end = Calendar.getInstance();
        cal_end.setTime(end);

        ArrayList<UrlArgument> urlArguments = new ArrayList<>();
        // The value carries its own "/solar", so with group 12 the URL becomes
        // base/building_groups/12/solar/start/<iso>/end/<iso>/time_unit/<unit>/ and the empty path
        // adds the final slash.
        urlArguments.add(new UrlArgument("building_groups", group.getId() + "/solar"));
        urlArguments.add(new UrlArgument("start", Utils.Cal_toString_iso8601(cal_start)));
        urlArguments.add(new UrlArgument("end", Utils.Cal_toString_iso8601(cal_end)));
        // The activity must be an Activity_Grafica_Barra_Solar; any other Activity makes this cast
        // throw ClassCastException.
        urlArguments.add(new UrlArgument("time_unit", ((Activity_Grafica_Barra_Solar) activity).getGraphTypeResolution()));

        // Blocks the calling thread until the request completes or fails. A 2xx answer whose body
        // is not a JSON object still goes to onFailure.
        ResponseServices response = ServiceToolsV2.getObjectModel("", urlArguments);
        if (response.responseOK() && response.getResponseMessage() != null) {
            callback_BC.onSuccess(response.getResponseMessage());
        } else {
            callback_BC.onFailure(response);
        }
    }

    public interface IResposta_getSolarGraph {
        void onSuccess(JSONObject resultat);

        void onFailure(ResponseServices responseServices);
    }

    /**
     * The group's tariff advice: monthly maximum powers, the tip and the consumption habits.
     */
    public static ResponseServices getTariffAdvice(Group group) {
        if (group == null) {
            return new ResponseServices(404);
        }
        ArrayList<UrlArgument> urlArguments = new ArrayList<>();
        urlArguments.add(new UrlArgument("building_groups", group.getGroupID_String()));
        // Gives base/building_groups/<id>/tariff_advice.
        return ServiceToolsV2.getObjectModel("tariff_advice", urlArguments);
    }
}
