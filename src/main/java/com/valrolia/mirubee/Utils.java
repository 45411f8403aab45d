/*
 * Static helpers used across the screens: date parsing and formatting, conversion of a data
 * point's datetime to hour, day and month, density and color arithmetic, spinner and list setup,
 * the shared error alert, and tests on the singleton's user data and on device type ids. The
 * datetime helpers share one path: toCalendar tries the full, date-only and month-only patterns in
 * that order and reads the field from a calendar in the default time zone.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Building;
import com.valrolia.model.Country;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static void Escriure(String text) {
        Log.d("Mirubee", text);
    }

    /**
     * The instant in UTC, as "2024-03-01T23:00:00Z": no character that a URL path would change.
     */
    public static String Cal_toString_iso8601(Calendar calendar) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; the zone is
        // forced to UTC so the output does not depend on the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    /** A local date and time, "yyyy-MM-dd'T'HH:mm:ss"; null when the text does not fit. */
    public static Date String_To_Date(String text) {
        return parse(text, "yyyy-MM-dd'T'HH:mm:ss");
    }

    public static Date String_To_Date_OnlyDate(String text) {
        // Same strict parsing as String_To_Date, for text with only year, month and day.
        return parse(text, "yyyy-MM-dd");
    }

    public static Date String_To_Date_OnlyMonth(String text) {
        return parse(text, "yyyy-MM");
    }

    /**
     * Strict parsing that must consume the whole text: "yyyy-MM-dd" against a full datetime stops
     * at the 'T' and gives null instead of dropping the time, and non-lenient mode rejects a month
     * 13.
     */
    private static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }

    /**
     * Tries the longest pattern first; because parse demands the whole text, a date-only value
     * fails the first pattern and matches the second.
     */
    private static Calendar toCalendar(String datetime) {
        Date date = String_To_Date(datetime);
        if (date == null) date = String_To_Date_OnlyDate(datetime);
        if (date == null) date = String_To_Date_OnlyMonth(datetime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /** The hour of a data point's datetime, with the minutes as a fraction: 10:30 gives 10.5. */
    public static float getHour(String datetime) {
        Calendar calendar = toCalendar(datetime);
        // Minutes become a fraction of 60: 10:45 gives 10 + 45/60 = 10.75.
        return calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60f;
    }

    public static float getDay(String datetime) {
        return toCalendar(datetime).get(Calendar.DAY_OF_MONTH);
    }

    /** The month of a data point's datetime, 1 to 12. */
    public static float getMonth(String datetime) {
        // Calendar.MONTH counts from 0, so one is added: March is 2 in Calendar and 3 here.
        return toCalendar(datetime).get(Calendar.MONTH) + 1;
    }

    public static float convertDpToPixel(float dp, Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline where one dp is one pixel; at 480 dpi, 10 dp is 10 × 3 = 30 px.
        // The result is not rounded; callers round it.
        return dp * (metrics.densityDpi / 160f);
    }

    /** Blends c0 into c1 by factor, 0 giving c0 and 1 giving c1. */
    public static int getColor(int c0, int c1, float factor) {
        // Each channel, alpha included, moves linearly and is rounded: red from 0 to 200 at factor
        // 0.25 gives 50.
        return Color.argb(
                Math.round(Color.alpha(c0) + (Color.alpha(c1) - Color.alpha(c0)) * factor),
                Math.round(Color.red(c0) + (Color.red(c1) - Color.red(c0)) * factor),
                Math.round(Color.green(c0) + (Color.green(c1) - Color.green(c0)) * factor),
                Math.round(Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * factor));
    }

    public static float myRound(float value, int decimals) {
        // Scales, rounds to the nearest integer and scales back: 3.14159 with 2 decimals becomes
        // 314.159, rounds to 314, then gives 3.14. Float arithmetic can leave the result slightly
        // off the exact decimal.
        float scale = (float) Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    public static int getNextIdVista() {
        // Gives an id that no other generated view has in this process, for views built in code.
        return View.generateViewId();
    }

    public static Drawable MyGetDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static void mySetBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Fills the spinner with the country names in the singleton's order, so that the selected
     * item id is the country's index in that list.
     */
    public static void CargarSpinnerCountry(Activity act, Spinner spinner, int layout, boolean dropDown) {
        ArrayList<Country> countries = SingletonMirubee.getInstance().getCountryList();
        // A null country list gives an empty spinner instead of an adapter over null.
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(act, layout, countries == null ? new ArrayList<Country>() : countries);
        if (dropDown) {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        spinner.setAdapter(adapter);
    }

    /** Puts the group indicator of the list at its right edge. */
    public static void IndicatorRight(Activity act, Resources resources, ExpandableListView list) {
        int width = act.getResources().getDisplayMetrics().widthPixels;
        // The bounds are measured from the list's left edge but based on the screen width, so they
        // fall 50 dp to 10 dp from the right edge only when the list spans the whole screen.
        list.setIndicatorBounds(width - Math.round(convertDpToPixel(50, resources)), width - Math.round(convertDpToPixel(10, resources)));
    }

    /**
     * An alert with the text, and the server's own message when it gave one, closed with OK.
     */
    public static void mostrarOneButton_Error(Activity act, ResponseServices response, String text) {
        String message = text;
        // The server's text is added only when the response has a message field; a null response,
        // as the Wi-Fi step passes, shows the given text alone.
        if (response != null && response.getResponseMessage() != null && response.getResponseMessage().has("message")) {
            message = text + "\n" + response.getResponseMessage().optString("message");
        }
        // Not cancelable, so only the OK button, which just closes it, dismisses the alert.
        new AlertDialog.Builder(act)
                .setTitle(act.getResources().getString(R.string.aviso))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** True when one of the user's buildings has a meter. */
    public static boolean getMiruboxInstalado() {
        // No user data or no building list counts as no meter; New_Activity uses this to start on
        // installation rather than real time.
        if (SingletonMirubee.getInstance().userData() == null || SingletonMirubee.getInstance().userData().getBuildings() == null) {
            return false;
        }
        for (Building building : SingletonMirubee.getInstance().userData().getBuildings()) {
            if (building.meters != null && !building.meters.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null id never matches any of these type tests.
     */
    public static boolean isWiBeeeDevice(String typeId) {
        return typeId != null && typeId.startsWith("wibeee");
    }

    /**
     * These are prefix tests, so "mirubox_v2_tri" also passes isMiruboxV2, while isMiruboxV2Tri
     * needs the exact id.
     */
    public static boolean isMiruboxV2(String typeId) {
        return typeId != null && typeId.startsWith("mirubox_v2");
    }

    public static boolean isMiruboxV2Tri(String typeId) {
        return "mirubox_v2_tri".equals(typeId);
    }
}
