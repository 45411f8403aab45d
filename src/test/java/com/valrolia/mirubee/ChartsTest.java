/*
 * Drives the chart screens of the app against the local API data: the energy chart (day, month and
 * year modes, cost view, rotation), the tariff advice list, and the solar bar chart with its range
 * picker and zoom. The helpers read and call private members by reflection, so the private scale
 * and point helpers can be checked directly with worked numbers. Every expected total here is a
 * whole multiple of a 36 kWh day: 24 hourly points of 1.5 kWh, 28 days in February 2025 for 1008
 * kWh, 365 days in 2025 for 13140 kWh. Waits go through idleUntil, because each date change starts
 * a load on another thread.
 */
package com.valrolia.mirubee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.highsoft.highcharts.Common.HIChartsClasses.HIArea;
import com.highsoft.highcharts.Common.HIChartsClasses.HIColumn;
import com.highsoft.highcharts.Common.HIChartsClasses.HILine;
import com.highsoft.highcharts.Common.HIChartsClasses.HISeries;
import com.highsoft.highcharts.Core.HIChartView;
import com.valrolia.model.MonthPower;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChartsTest extends AppTest {

    /**
     * Only fields declared in the object's own runtime class are found; inherited fields throw
     * NoSuchFieldException.
     */
    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * A null target calls a static method; parameter types must match the declaration exactly, so
     * a boxed Float parameter needs Float.class, not float.class.
     */
    private static Object call(Class<?> type, String name, Object target, Class<?>[] types, Object... args) throws Exception {
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Uses the default locale and time zone, the same ones the app uses for the picker label, so
     * the two strings compare equal.
     */
    private static String day(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    /** Picks a date in the date dialog that the view opens. */
    private static void pick(View opener, Calendar date) {
        opener.performClick();
        // The cast fails unless the click opened a DatePickerDialog as the latest dialog; Calendar
        // months are zero-based, as updateDate expects.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posts, so the label and the date field are
        // updated when pick returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static LineDataPoints openEnergy(New_Activity main) throws InterruptedException {
        // Returns null if the fragment tagged energy is not added within 50 ms.
        shadowOf(main).clickMenuItem(22);
        idleFor(50);
        return (LineDataPoints) main.getSupportFragmentManager().findFragmentByTag("energy");
    }

    @Test
    public void theEnergyChartDrawsThePointsAndTotalOfEachPeriod() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        LineDataPoints chart = openEnergy(main);
        View root = chart.getView();
        LineDataPointsView view = (LineDataPointsView) root.findViewById(R.id.grafica_view);
        // The chart opens on today in day mode.
        assertEquals(day(0), text(root, R.id.data_picker));
        idleUntil(() -> text(root, R.id.txt_icon_home).length() > 0);
        List<?> today = (List<?>) get(view, "list_points");
        // Today's total is one 1.5 kWh step per point received so far; for example 10 points give
        // "15.00 kWh". %.2f follows the default locale, as the app's own label does.
        assertEquals(String.format("%.2f kWh", today.size() * 1.5), text(root, R.id.txt_icon_home));

        root.findViewById(R.id.Data_Menos).performClick();
        assertEquals(day(-1), text(root, R.id.data_picker));
        // Yesterday is complete: 24 points × 1.5 kWh = 36.00 kWh.
        idleUntil(() -> "36.00 kWh".equals(text(root, R.id.txt_icon_home)));
        assertEquals(24, ((List<?>) get(view, "list_points")).size());
        assertEquals(1500f, ((LineDataPoints.PointFloatFloat) ((List<?>) get(view, "list_points")).get(3)).Y, 0);
        // 2000 is the line scale for a 1500 W peak, the same value CalcularMaximoLinia returns for
        // 1500 in stepsAndScalesOfTheEnergyChart.
        assertEquals(2000f, (Float) get(view, "MaxValue"), 0);

        Calendar feb = Calendar.getInstance();
        feb.set(2025, Calendar.FEBRUARY, 10);
        pick(root.findViewById(R.id.Calendario), feb);
        root.findViewById(R.id.modo_mes).performClick();
        assertEquals("02/2025", text(root, R.id.data_picker));
        // Month mode shows February 2025: 28 days × 36 kWh = 1008 kWh, one point per day.
        idleUntil(() -> "1008.00 kWh".equals(text(root, R.id.txt_icon_home)));
        assertEquals(28, get(view, "MaxPoints"));

        root.findViewById(R.id.btn_coste_valor).performClick();
        // The cost view gives 201.60 € for 1008 kWh, which is 0.20 € per kWh.
        idleUntil(() -> "201.60 €".equals(text(root, R.id.txt_icon_home)));
        root.findViewById(R.id.imageRayo).performClick();
        root.findViewById(R.id.modo_año).performClick();
        assertEquals("2025", text(root, R.id.data_picker));
        // 2025 is not a leap year: 365 × 36 kWh = 13140 kWh, drawn as 12 monthly points.
        idleUntil(() -> "13140.00 kWh".equals(text(root, R.id.txt_icon_home)));
        assertEquals(12, get(view, "MaxPoints"));
        root.findViewById(R.id.Data_Mas).performClick();
        // Only the label is checked after the step to 2026; its load is not awaited.
        assertEquals("2026", text(root, R.id.data_picker));

        // a month without points draws no bars
        view.setParameters("k", "m", new ArrayList<LineDataPoints.PointFloatFloat>(), 500f, "#0ca7ea");
        view.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theEnergyChartKeepsItsDayWhenThePhoneTurns() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        LineDataPoints chart = openEnergy(main);
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped along with the orientation, as on a real turn, so resources
        // resolve as for a landscape screen.
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = main.getResources().getConfiguration().screenWidthDp;
        // The last started controller belongs to the main activity launched by startMain.
        started.get(started.size() - 1).configurationChange(landscape);
        idleFor(50);
        // The same fragment object must still be under the tag, with its date unchanged.
        assertSame(chart, main.getSupportFragmentManager().findFragmentByTag("energy"));
        assertEquals(day(0), text(chart.getView(), R.id.data_picker));
        idleUntil(() -> text(chart.getView(), R.id.txt_icon_home).length() > 0);
    }

    @Test
    public void stepsAndScalesOfTheEnergyChart() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        LineDataPoints chart = openEnergy(main);
        View root = chart.getView();
        Calendar march = Calendar.getInstance();
        march.set(2024, Calendar.MARCH, 31);
        pick(root.findViewById(R.id.Calendario), march);
        root.findViewById(R.id.modo_mes).performClick();
        // One month back from 31 March 2024 clamps the day to 29, since February 2024 has 29 days.
        root.findViewById(R.id.Data_Menos).performClick();
        Calendar stepped = Calendar.getInstance();
        stepped.setTime((Date) get(chart, "fecha"));
        assertEquals(Calendar.FEBRUARY, stepped.get(Calendar.MONTH));
        assertEquals(29, stepped.get(Calendar.DAY_OF_MONTH));

        Class<?>[] floatArg = {Float.class};
        // The line scale rounds 1500 up to 2000 and falls back to 500 when the peak is 0.
        assertEquals(2000f, (Float) call(LineDataPoints.class, "CalcularMaximoLinia", null, floatArg, 1500f), 0);
        assertEquals(500f, (Float) call(LineDataPoints.class, "CalcularMaximoLinia", null, floatArg, 0f), 0);
        // The bar scale rounds 1.234 up to 1.8; the tolerance absorbs float error.
        assertEquals(1.8f, (Float) call(LineDataPoints.class, "CalcularMaximoBarra", null, floatArg, 1.234f), 1e-6);

        Class<?>[] pointArgs = {float.class, float.class, int.class, float.class, int.class, int.class, int.class, int.class};
        android.graphics.Point p = (android.graphics.Point) call(LineDataPointsView.class, "calculatePoint", null, pointArgs, 6f, 750f, 24, 3000f, 60, 270, 480, 260);
        // The expected point equals 60 + 480 × 6 / 24 = 180 across and 270 − 260 × 750 / 3000 =
        // 205 down.
        assertEquals(180, p.x);
        assertEquals(205, p.y);

        RealTimeLineView line = new RealTimeLineView(main);
        Class<?>[] queueArg = {java.util.Queue.class};
        // The returned scale is an int: 1800 for a 1250 peak, 600 when every value is negative,
        // and 3000 for an empty queue.
        assertEquals(1800, call(RealTimeLineView.class, "getMaxValue", line, queueArg, new LinkedList<>(List.of(1250f, 300f))));
        assertEquals(600, call(RealTimeLineView.class, "getMaxValue", line, queueArg, new LinkedList<>(List.of(-5f))));
        assertEquals(3000, call(RealTimeLineView.class, "getMaxValue", line, queueArg, new LinkedList<Float>()));

        TarifaPowerView bars = new TarifaPowerView(main);
        bars.setMonthPowers(new ArrayList<>(List.of(new MonthPower("Jan", 900), new MonthPower("Feb", 2400))));
        // The bar scale is the largest month value, 2400, and 3000 once the list is empty.
        assertEquals(2400f, (Float) get(bars, "MaxPowerValue"), 0);
        bars.setMonthPowers(new ArrayList<MonthPower>());
        assertEquals(3000f, (Float) get(bars, "MaxPowerValue"), 0);
    }

    private static ExpandableListAdapter tariffList(New_Activity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(23);
        idleFor(50);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list_tarifa);
        // Also stops waiting when an alert appears, so the failing-call case returns instead of
        // timing out.
        idleUntil(() -> ((ModelTarifaChild) list.getExpandableListAdapter().getChild(0, 0)).data != null || alertMessage() != null);
        return list.getExpandableListAdapter();
    }

    @Test
    public void tariffAdviceListsPowerTipAndHabits() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        ExpandableListAdapter list = tariffList(main);
        // With a power tip there are three groups, and the tip group sits at index 1.
        assertEquals(3, list.getGroupCount());
        assertEquals(string(R.string.optimiza_tu_tarifa), ((ModelTarifaGroup) list.getGroup(1)).title);
        ArrayList<?> months = (ArrayList<?>) ((ModelTarifaChild) list.getChild(0, 0)).data;
        assertEquals(12, months.size());
        // Twelve monthly power values; the first, 1500 W, is the peak quoted in the tip text
        // below.
        assertEquals(1500f, ((MonthPower) months.get(0)).getValue(), 0);
        assertTrue(list.getChildView(0, 0, true, null, null) instanceof TarifaPowerView);
        assertEquals("Raise your contracted power\n1.7 kW\nYour highest power, 1500 W, is above the contracted 800 W.",
                ((TextView) list.getChildView(1, 0, true, null, null)).getText().toString());
        assertEquals("1080.00 kWh", ((TextView) list.getChildView(2, 0, true, null, null)).getText().toString());

        // The two shortcut layouts on the main screen open the energy chart and the real-time
        // view.
        main.findViewById(R.id.layout_energy).performClick();
        idleFor(50);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("energy"));
        main.findViewById(R.id.layout_real_time).performClick();
        idleFor(50);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentRealTime);
    }

    @Test
    public void tariffAdviceWithoutATipOrWithAFailedCall() throws Exception {
        New_Activity main = startMain("demo@provider.example", "<DEMO_PASSWORD>");
        ExpandableListAdapter list = tariffList(main);
        // This account gets no power tip, so the habits group moves up to index 1.
        assertEquals(2, list.getGroupCount());
        assertEquals(string(R.string.habitos_consumo), ((ModelTarifaGroup) list.getGroup(1)).title);

        api.stop();
        // Selecting another drawer item and then opening the tariff list again forces a new load,
        // which now fails against the stopped API server.
        main.onNavigationDrawerItemSelected(21, true);
        tariffList(main);
        assertEquals(string(R.string.no_conexion_servidor), alertMessage());
    }

    private static Activity_Grafica_Barra_Solar openSolar() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        shadowOf(main).clickMenuItem(24);
        Activity_Grafica_Barra_Solar solar = follow(main, Activity_Grafica_Barra_Solar.class);
        // The total stays "0.00 kWh" until the first load ends, so this waits for real data.
        idleUntil(() -> !"0.00 kWh".equals(text(solar.getWindow().getDecorView(), R.id.total_consumption_value)));
        return solar;
    }

    private static List<HISeries> series(Activity_Grafica_Barra_Solar solar) {
        // Reads the chart's current options, so it reflects the latest series switch.
        return ((HIChartView) solar.findViewById(R.id.hc)).getOptions().getSeries();
    }

    @Test
    public void theSolarChartShowsYesterdaysTotalsSharesAndSeries() throws Exception {
        Activity_Grafica_Barra_Solar solar = openSolar();
        View root = solar.getWindow().getDecorView();
        // The range opens on yesterday for both start and end.
        assertEquals(day(-1), text(root, R.id.data_picker_inici));
        assertEquals(day(-1), text(root, R.id.data_picker_final));
        assertEquals("36.00 kWh", text(root, R.id.total_consumption_value));
        assertEquals("12.00 kWh", text(root, R.id.generated_energy_value));
        // Bought energy is 36 − 12 = 24 kWh; all 12 kWh generated is used at home, so nothing is
        // exported.
        assertEquals("24.00 kWh", text(root, R.id.purchased_energy_value));
        assertEquals("12.00 kWh", text(root, R.id.self_consumption_value));
        assertEquals("0.00 kWh", text(root, R.id.exported_energy_value));
        assertEquals("100 %", text(root, R.id.percentage_self_consumption_value));
        // Self consumption is 12 / 12 = 100 %, self production 12 / 36 = 33.3 %, shown as 33 %.
        assertEquals("33 %", text(root, R.id.percentage_self_production_value));
        List<HISeries> shown = series(solar);
        assertEquals(2, shown.size());
        assertTrue(shown.get(0) instanceof HIArea);
        assertEquals(24, shown.get(0).getData().size());
        // The first series is an area with one value per hour; the second series starts at −500.
        assertEquals(-500.0, ((Number[]) shown.get(1).getData().get(0))[1].doubleValue(), 0.01);

        root.findViewById(R.id.purchased_energy).performClick();
        root.findViewById(R.id.total_consumption).performClick();
        // After the two toggles, generated energy is first and the second series is drawn as a
        // line.
        assertEquals("generated_energy", series(solar).get(0).getName());
        assertTrue(series(solar).get(1) instanceof HILine);
        root.findViewById(R.id.modo_barra).performClick();
        root.findViewById(R.id.modo_barra).performClick();
        // Two clicks on the bar-mode button leave the second series as columns and the first as a
        // line.
        assertTrue(series(solar).get(1) instanceof HIColumn);
        assertTrue(series(solar).get(0) instanceof HILine);

        root.findViewById(R.id.txt_time).performClick();
        assertTrue(solar.isFinishing());
        idleFor(50);
        // Reads the main activity through its static activityF, since the solar activity has
        // finished.
        assertTrue(New_Activity.activityF.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Fragment_Web_View);
    }

    @Test
    public void theSolarRangeIsClampedAndReloaded() throws Exception {
        Activity_Grafica_Barra_Solar solar = openSolar();
        View root = solar.getWindow().getDecorView();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 5);
        pick(root.findViewById(R.id.Calendario_inici), later);
        // A start date after today is clamped to today.
        assertEquals(day(0), text(root, R.id.data_picker_inici));

        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -2);
        // Lets the load from the previous pick end before the next pick.
        idleFor(200);
        pick(root.findViewById(R.id.Calendario_inici), old);
        Date start = (Date) get(solar, "fecha_inicio");
        Date end = (Date) get(solar, "fecha_final");
        // A start two years back cuts the range to 31556900000 ms, about 365.24 days, within one
        // second.
        assertEquals(31556900000L, end.getTime() - start.getTime(), 1000);

        // a range before the meter's first reading is empty
        old.add(Calendar.YEAR, -1);
        // Each pick waits for the previous load to end, because a date picked during a load is
        // handled differently, as the last part of the test checks.
        idleUntil(() -> !Boolean.TRUE.equals(getQuietly(solar, "isRequestingData")));
        pick(root.findViewById(R.id.Calendario_final), old);
        idleUntil(() -> !Boolean.TRUE.equals(getQuietly(solar, "isRequestingData")));
        pick(root.findViewById(R.id.Calendario_inici), old);
        idleUntil(() -> !Boolean.TRUE.equals(getQuietly(solar, "isRequestingData")));
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_items).getVisibility());

        // a zoom out widens the range by half of it on each side, up to the end of today
        Calendar recent = Calendar.getInstance();
        recent.add(Calendar.DATE, -3);
        pick(root.findViewById(R.id.Calendario_inici), recent);
        idleUntil(() -> !Boolean.TRUE.equals(getQuietly(solar, "isRequestingData")));
        pick(root.findViewById(R.id.Calendario_final), recent);
        // The chart's options and axis events exist only once the chart frame is visible after a
        // load.
        idleUntil(() -> root.findViewById(R.id.frame_hc).getVisibility() == View.VISIBLE);
        HIChartView chart = (HIChartView) root.findViewById(R.id.hc);
        Map<String, Object> extremes = new HashMap<>();
        extremes.put("min", 1L);
        extremes.put("max", 2L);
        extremes.put("dataMin", 1L);
        extremes.put("dataMax", 2L);
        // Fires the axis handler directly with a one-step extent, as a zoom out would; the
        // expected range widens from day −3 to days −5 through −1.
        chart.getOptions().getXAxis().get(0).getEvents().getAfterSetExtremes().fire(extremes);
        assertEquals(day(-5), text(root, R.id.data_picker_inici));
        assertEquals(day(-1), text(root, R.id.data_picker_final));

        // a date picked while a range loads (from a server that answers late) is loaded after it
        idleUntil(() -> !Boolean.TRUE.equals(getQuietly(solar, "isRequestingData")) && root.findViewById(R.id.frame_hc).getVisibility() == View.VISIBLE);
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        // Port 0 gives a free port; this socket never replies, so the load started by the first
        // pick hangs while the second pick is made.
        try (ServerSocket late = new ServerSocket(0)) {
            System.setProperty("mirubee.api.url", "http://127.0.0.1:" + late.getLocalPort() + "/api/v2");
            pick(root.findViewById(R.id.Calendario_inici), twoDaysAgo);
            pick(root.findViewById(R.id.Calendario_final), twoDaysAgo);
            // Accepts the hanging request and closes it; the 10 s timeout fails the test with an
            // exception instead of blocking forever when no request arrives.
            late.setSoTimeout(10000);
            late.accept().close();
            // Restored before the queued reload runs, so that reload reaches the API server.
            System.setProperty("mirubee.api.url", api.baseUrl());
        }
        idleUntil(() -> !Boolean.TRUE.equals(getQuietly(solar, "isRequestingData")) && root.findViewById(R.id.frame_hc).getVisibility() == View.VISIBLE);
        // The queued two-day-old date loads as a full day, 36.00 kWh.
        assertEquals("36.00 kWh", text(root, R.id.total_consumption_value));
    }

    /**
     * idleUntil takes a BooleanSupplier, which cannot throw checked exceptions; a reflection
     * failure gives null, which the callers treat as not requesting.
     */
    private static Object getQuietly(Object target, String name) {
        try {
            return get(target, name);
        } catch (Exception e) {
            return null;
        }
    }
}
