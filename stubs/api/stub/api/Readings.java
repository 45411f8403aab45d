// Part of the API stand-in: the meters' readings, computed from each meter's "readings" entry of
// the data file. A meter reports every every_minutes, from days ago until stopped_minutes_ago;
// its power follows watts_by_hour (consumption) and solar_watts_by_hour (generation), joined
// linearly from one hour to the next. Times are local to this machine.
package stub.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class Readings {

    static final int CONSUMPTION = 0;
    static final int GENERATION = 1;

    static JSONObject of(JSONObject meter) {
        JSONObject readings = meter.optJSONObject("readings");
        return readings == null ? new JSONObject() : readings;
    }

    private static long step(JSONObject meter) {
        return of(meter).optLong("every_minutes", 15) * 60000L;
    }

    /** The meter's reading times from..to. */
    private static long[] times(JSONObject meter, long from, long to) {
        if (!meter.has("readings")) return new long[0];
        long now = System.currentTimeMillis();
        long step = step(meter);
        long first = Math.max(from, now - of(meter).optLong("days", 400) * 86400000L);
        long last = Math.min(to, now - of(meter).optLong("stopped_minutes_ago", 0) * 60000L);
        long start = (first + step - 1) / step * step;
        if (last < start) return new long[0];
        long[] times = new long[(int) ((last - start) / step) + 1];
        for (int i = 0; i < times.length; i++) times[i] = start + i * step;
        return times;
    }

    /** The newest reading's time, or -1 when the meter has not reported for two periods. */
    static long newest(JSONObject meter, long now) {
        long[] times = times(meter, now - 2 * step(meter), now);
        return times.length == 0 ? -1 : times[times.length - 1];
    }

    static double power(JSONObject meter, long t, int kind) {
        JSONArray hours = of(meter).optJSONArray(kind == CONSUMPTION ? "watts_by_hour" : "solar_watts_by_hour");
        if (hours == null) return 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        int h = c.get(Calendar.HOUR_OF_DAY);
        double f = c.get(Calendar.MINUTE) / 60.0;
        return hours.optDouble(h, 0) * (1 - f) + hours.optDouble((h + 1) % 24, 0) * f;
    }

    /** Wh of the meters from..to. */
    static double energy(List<JSONObject> meters, long from, long to, int kind) {
        double wh = 0;
        for (JSONObject meter : meters) {
            for (long t : times(meter, from, to)) wh += power(meter, t, kind) * step(meter) / 3600000.0;
        }
        return wh;
    }

    private static long truncate(long t, String unit) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        if (unit.equals("minutes")) return t;
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        if (!unit.equals("hours")) c.set(Calendar.HOUR_OF_DAY, 0);
        if (unit.equals("months")) c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    static String label(long t, String unit) {
        String pattern = unit.equals("days") ? "yyyy-MM-dd" : unit.equals("months") ? "yyyy-MM" : "yyyy-MM-dd'T'HH:mm:ss";
        return new SimpleDateFormat(pattern, Locale.US).format(t);
    }

    /**
     * Wh per bucket of the unit: consumption, generation and self-consumed (the part of each
     * reading's generation used at once). The buckets of a unit other than minutes are all there,
     * with or without readings, when zeroFill.
     */
    static TreeMap<Long, double[]> bucketTimes(List<JSONObject> meters, long from, long to, String unit, boolean zeroFill) {
        TreeMap<Long, double[]> buckets = new TreeMap<>();
        if (zeroFill && !unit.equals("minutes")) {
            Calendar c = Calendar.getInstance();
            for (c.setTimeInMillis(truncate(from, unit)); c.getTimeInMillis() <= to; ) {
                buckets.put(c.getTimeInMillis(), new double[3]);
                c.add(unit.equals("hours") ? Calendar.HOUR_OF_DAY : unit.equals("days") ? Calendar.DATE : Calendar.MONTH, 1);
            }
        }
        for (JSONObject meter : meters) {
            double hours = step(meter) / 3600000.0;
            for (long t : times(meter, from, to)) {
                double[] bucket = buckets.get(truncate(t, unit));
                if (bucket == null) buckets.put(truncate(t, unit), bucket = new double[3]);
                double consumption = power(meter, t, CONSUMPTION) * hours;
                double generation = power(meter, t, GENERATION) * hours;
                bucket[0] += consumption;
                bucket[1] += generation;
                bucket[2] += Math.min(consumption, generation);
            }
        }
        return buckets;
    }

    static Map<String, double[]> buckets(List<JSONObject> meters, long from, long to, String unit) {
        Map<String, double[]> labelled = new LinkedHashMap<>();
        for (Map.Entry<Long, double[]> bucket : bucketTimes(meters, from, to, unit, true).entrySet()) {
            labelled.put(label(bucket.getKey(), unit), bucket.getValue());
        }
        return labelled;
    }

    /**
     * The solar answer, in Wh: consumption and generation split into purchased, self-consumed
     * and exported energy, per bucket and in sum, with the shares of self-consumption (of the
     * generation) and self-production (of the consumption).
     */
    static JSONObject solar(List<JSONObject> meters, long from, long to, String unit) throws JSONException {
        String[] names = {"total_consumption", "generated_energy", "purchased_energy", "self_consumption", "exported_energy"};
        double[] sum = new double[5];
        JSONArray time = new JSONArray();
        JSONObject series = new JSONObject();
        for (String name : names) series.put(name, new JSONArray());
        for (Map.Entry<Long, double[]> bucket : bucketTimes(meters, from, to, unit, false).entrySet()) {
            double[] b = bucket.getValue();
            double[] values = {b[0], b[1], b[0] - b[2], b[2], b[1] - b[2]};
            time.put(label(bucket.getKey(), unit));
            for (int i = 0; i < 5; i++) {
                series.getJSONArray(names[i]).put(Math.round(values[i] * 10) / 10.0);
                sum[i] += values[i];
            }
        }
        JSONObject sums = new JSONObject();
        for (int i = 0; i < 5; i++) sums.put(names[i], Math.round(sum[i] * 10) / 10.0);
        JSONObject avg = new JSONObject()
                .put("self_consumption", sum[1] > 0 ? sum[3] / sum[1] : 0)
                .put("self_production", sum[0] > 0 ? sum[3] / sum[0] : 0);
        return new JSONObject().put("sum", sums).put("avg", avg).put("time", time).put("data", series);
    }

    /**
     * The monthly maximum powers of the last twelve months, a tip from the highest of them
     * against the contracted power, and the last 30 days' energy and cost.
     */
    static JSONObject tariffAdvice(List<JSONObject> meters, JSONObject tariff, double price) throws JSONException {
        long now = System.currentTimeMillis();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(truncate(now, "months"));
        start.add(Calendar.MONTH, -11);
        TreeMap<Long, Double> months = new TreeMap<>();
        for (JSONObject meter : meters) {
            for (long t : times(meter, start.getTimeInMillis(), now)) {
                long month = truncate(t, "months");
                months.put(month, Math.max(months.containsKey(month) ? months.get(month) : 0, power(meter, t, CONSUMPTION)));
            }
        }
        JSONArray power = new JSONArray();
        double highest = 0;
        for (Map.Entry<Long, Double> month : months.entrySet()) {
            power.put(new JSONObject().put("complete_month", new SimpleDateFormat("MMM", Locale.US).format(month.getKey()))
                    .put("value", Math.round(month.getValue())));
            highest = Math.max(highest, month.getValue());
        }
        double limit = tariff == null ? 0 : tariff.optDouble("power_limit", 0);
        JSONObject tip = new JSONObject().put("message_1", "").put("message_2", "").put("message_3", "Message not available");
        if (limit > 0 && highest > limit) {
            tip.put("message_1", "Raise your contracted power")
                    .put("message_2", String.format(Locale.US, "%.1f kW", Math.ceil(highest * 1.1 / 100) / 10))
                    .put("message_3", String.format(Locale.US, "Your highest power, %.0f W, is above the contracted %.0f W.", highest, limit));
        } else if (limit > 0 && highest > 0 && highest < 0.75 * limit) {
            tip.put("message_1", "Lower your contracted power")
                    .put("message_2", String.format(Locale.US, "%.1f kW", Math.ceil(highest * 1.2 / 100) / 10))
                    .put("message_3", String.format(Locale.US, "Your highest power, %.0f W, leaves much of the contracted %.0f W unused.", highest, limit));
        }
        double kWh = energy(meters, now - 30 * 86400000L, now, CONSUMPTION) / 1000;
        return new JSONObject().put("power", power).put("tariff_tip", tip)
                .put("distribution", new JSONObject().put("energy", kWh).put("cost", kWh * price));
    }
}
