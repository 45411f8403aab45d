/*
 * Shows a solar energy chart for a date range, with energy totals and self-consumption and
 * self-production percentages. On start the range is yesterday, and loadGraphView fetches it on a
 * background thread through DataController. The answer comes back on the main thread through
 * paintData or errorGetData, is kept in originalServerData, and loadScreenData turns it into
 * labels and Highcharts series that addChart draws. Toggling a series or the line/bar mode redraws
 * from that kept response without a new fetch. Picking a date or zooming the chart changes
 * fecha_inicio and fecha_final and fetches again. The two request flags keep at most one request
 * in flight and refetch once if the range changed during it.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.highsoft.highcharts.Common.HIChartsClasses.HIArea;
import com.highsoft.highcharts.Common.HIChartsClasses.HIChart;
import com.highsoft.highcharts.Common.HIChartsClasses.HIColumn;
import com.highsoft.highcharts.Common.HIChartsClasses.HICredits;
import com.highsoft.highcharts.Common.HIChartsClasses.HIEvents;
import com.highsoft.highcharts.Common.HIChartsClasses.HIExporting;
import com.highsoft.highcharts.Common.HIChartsClasses.HIHover;
import com.highsoft.highcharts.Common.HIChartsClasses.HILang;
import com.highsoft.highcharts.Common.HIChartsClasses.HILegend;
import com.highsoft.highcharts.Common.HIChartsClasses.HILine;
import com.highsoft.highcharts.Common.HIChartsClasses.HIMarker;
import com.highsoft.highcharts.Common.HIChartsClasses.HIOptions;
import com.highsoft.highcharts.Common.HIChartsClasses.HIPlotOptions;
import com.highsoft.highcharts.Common.HIChartsClasses.HISeries;
import com.highsoft.highcharts.Common.HIChartsClasses.HIStates;
import com.highsoft.highcharts.Common.HIChartsClasses.HITime;
import com.highsoft.highcharts.Common.HIChartsClasses.HITitle;
import com.highsoft.highcharts.Common.HIChartsClasses.HIXAxis;
import com.highsoft.highcharts.Common.HIChartsClasses.HIYAxis;
import com.highsoft.highcharts.Common.HIColor;
import com.highsoft.highcharts.Core.HIChartContext;
import com.highsoft.highcharts.Core.HIChartView;
import com.highsoft.highcharts.Core.HIConsumer;
import com.highsoft.highcharts.Core.HIFunction;
import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.controller.DataController;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_Grafica_Barra_Solar extends FragmentActivity {
    /**
     * True while the series selector panel is shown; showApplicancesShowed flips it and
     * Inicialitzar resets it to false.
     */
    private boolean showLayoutSelectAppliance;
    private LinearLayout ln_appliances;
    private ImageView fletxa_down;
    private RelativeLayout rel_ojo;
    private HIChartView chartView;
    private FrameLayout frame_hc;
    /**
     * Per-series visibility flags read by loadScreenData; checkSelected sets them from the tapped
     * checkbox, and onCreate starts with only total consumption and generated energy shown.
     */
    private boolean visible_total_consumption;
    private boolean visible_generated_energy;
    private boolean visible_purchased_energy;
    private boolean visible_self_consumption;
    private boolean visible_self_production;
    private boolean visible_exported_energy;
    private TextView data_picker_inici;
    private TextView data_picker_final;
    private ImageView Calendario_inici;
    private ImageView Calendario_final;
    private TextView no_items;
    private TextView txt_time;
    private TextView modo_barra;
    private TextView modo_linia;
    /**
     * True for line mode, false for bar mode; it picks the series type in loadScreenData, the
     * resolution in getGraphTypeResolution and is passed to DataController.getSolarGraph.
     */
    private boolean isLineSelected;
    /**
     * Last response delivered by paintData, null until the first one arrives; series toggles and
     * mode changes redraw from it instead of fetching, and null makes loadScreenData show the
     * empty message.
     */
    private JSONObject originalServerData;
    /**
     * Set while a solar graph request is in flight. Both flags are read and written on the main
     * thread only.
     */
    private boolean isRequestingData=false;
    /**
     * Set when the range changes while a request is in flight, so that the range is fetched once
     * that request ends.
     */
    private boolean isReloadPending=false;
    /**
     * Series colours as hex without a leading "#": HIColor.initWithHexValue takes them as is, and
     * InicialitzarItems prepends "#" for Color.parseColor.
     */
    private static final String total_consumptionColor = "9ADB26";
    private static final String generated_energyColor = "EEEA17";
    private static final String purchased_energyColor = "7B62CC";
    private static final String self_consumptionColor = "E67E23";
    private static final String self_productionColor = "DE1741";
    private static final String exported_energyColor = "558987";

    /**
     * Summary labels filled by loadScreenData and reset to zero text by loadGraphView before each
     * fetch.
     */
    private TextView percentage_self_consumption_value;
    private TextView percentage_self_production_value;
    private TextView total_consumption_value;
    private TextView generated_energy_value;
    private TextView purchased_energy_value;
    private TextView self_consumption_value;
    private TextView self_production_value;
    private TextView exported_energy_value;

    /**
     * Range currently shown and sent to the server; the date pickers, the zoom handler in addChart
     * and onCreate write it, and the pickers keep the span under the one-year limit.
     */
    private Date fecha_inicio;
    private Date fecha_final;

    /**
     * Created on the first tap of each calendar icon and reused afterwards; the listeners hide
     * them after a date is set.
     */
    private DatePickerDialog dialogData_in;
    private DatePickerDialog dialogData_fi;

    /**
     * Builds the series selector rows, wires the buttons, sets the default range to yesterday and
     * then calls Inicialitzar, which fetches the data; Inicialitzar must run last because
     * loadGraphView uses the summary labels and range set above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grafica_solar);
        // Day-level format shared by both range labels, so the time of day of fecha_inicio and
        // fecha_final is never shown.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        LinearLayout ll;
        visible_total_consumption = true;
        ll = (LinearLayout) findViewById(R.id.total_consumption);
        // Each row gets its key as tag, its label, its colour and its starting tick; the flag
        // passed must match the field so the tick and the plotted series agree.
        InicialitzarItems(ll, "total_consumption", getString(R.string.totalConsumption), total_consumptionColor, visible_total_consumption);

        visible_generated_energy = true;
        ll = (LinearLayout) findViewById(R.id.generated_energy);
        InicialitzarItems(ll, "generated_energy", getString(R.string.generatedEnergy), generated_energyColor, visible_generated_energy);

        visible_purchased_energy = false;
        ll = (LinearLayout) findViewById(R.id.purchased_energy);
        InicialitzarItems(ll, "purchased_energy", getString(R.string.purchasedEnergy), purchased_energyColor, visible_purchased_energy);

        visible_self_consumption = false;
        ll = (LinearLayout) findViewById(R.id.self_consumption);
        InicialitzarItems(ll, "self_consumption", getString(R.string.selfConsumption), self_consumptionColor, visible_self_consumption);

        visible_self_production = false;
        ll = (LinearLayout) findViewById(R.id.self_production);
        InicialitzarItems(ll, "self_production", getString(R.string.selfProduction), self_productionColor, visible_self_production);

        visible_exported_energy = false;
        ll = (LinearLayout) findViewById(R.id.exported_energy);
        InicialitzarItems(ll, "exported_energy", getString(R.string.exportedEnergy), exported_energyColor, visible_exported_energy);

        percentage_self_consumption_value = (TextView) findViewById(R.id.percentage_self_consumption_value);
        percentage_self_production_value = (TextView) findViewById(R.id.percentage_self_production_value);
        total_consumption_value = (TextView) findViewById(R.id.total_consumption_value);
        generated_energy_value = (TextView) findViewById(R.id.generated_energy_value);
        purchased_energy_value = (TextView) findViewById(R.id.purchased_energy_value);
        self_consumption_value = (TextView) findViewById(R.id.self_consumption_value);
        self_production_value = (TextView) findViewById(R.id.self_production_value);
        exported_energy_value = (TextView) findViewById(R.id.exported_energy_value);


        ImageView iv_fletxa = (ImageView) findViewById(R.id.fletxa_left);
        iv_fletxa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDissmis();
            }
        });

        fletxa_down = (ImageView) findViewById(R.id.fletxa_down);
        rel_ojo = (RelativeLayout) findViewById(R.id.rel_ojo);
        rel_ojo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplicancesShowed();
            }
        });

        txt_time = (TextView) findViewById(R.id.txt_time);
        /*Iconos*/
        Typeface Pe_icon_stroke = Typeface.createFromAsset(getAssets(), "Pe-icon-7-stroke.ttf");
        txt_time.setTypeface(Pe_icon_stroke);
        txt_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);

        // Captured so the anonymous listener can finish this screen before New_Activity.activityF
        // shows the instructions screen.
        final Activity act = this;
        txt_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.finish();

                New_Activity.activityF.showSolarInstructionsScreen();
            }
        });


        //Rang de temps
        fecha_inicio = new Date();
        // Default start is yesterday at 00:00:00 local time; the millisecond field is not cleared,
        // so it keeps the milliseconds of the current time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(fecha_inicio);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        fecha_inicio = cal.getTime();

        data_picker_inici = (TextView) findViewById(R.id.data_picker_inici);
        String startAsString = format.format(fecha_inicio);
        data_picker_inici.setText(startAsString);


        // Default end is yesterday at 23:59:59, giving a span of about 86399 seconds, which
        // getGraphTypeResolution maps to minute resolution.
        fecha_final = new Date();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(fecha_final);
        cal2.add(Calendar.DAY_OF_MONTH, -1);
        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);
        fecha_final = cal2.getTime();

        data_picker_final = (TextView) findViewById(R.id.data_picker_final);
        String endAsString = format.format(fecha_final);
        data_picker_final.setText(endAsString);

        ln_appliances = (LinearLayout) findViewById(R.id.ln_appliances);
        frame_hc = (FrameLayout) findViewById(R.id.frame_hc);
        no_items = (TextView) findViewById(R.id.no_items);

        modo_barra = (TextView) findViewById(R.id.modo_barra);
        modo_linia = (TextView) findViewById(R.id.modo_linia);

        modo_barra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button sets its own mode, so tapping the one already selected keeps it.
                lineBarPressed(false, true);
            }
        });

        modo_linia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineBarPressed(true, true);
            }
        });


        Calendario_inici = (ImageView) findViewById(R.id.Calendario_inici);
        Calendario_final = (ImageView) findViewById(R.id.Calendario_final);


        Calendario_inici.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MostrarCalendario_inici(v);
            }
        });
        Calendario_final.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MostrarCalendario_final(v);
            }
        });
        // Set before Inicialitzar, which sets it again through lineBarPressed(true, false).
        isLineSelected=true;
        Inicialitzar();
    }

    /**
     * Sets one series selector row: label text, a checkbox tinted with the series colour and
     * ticked or empty, and a tag holding the series key that checkSelected switches on.
     */
    private void InicialitzarItems(LinearLayout ll, String key, String text, String color, boolean check_visible) {
        TextView txt_label;
        txt_label = (TextView) ll.findViewById(R.id.text);
        txt_label.setText(text);
        TextView txt_checkbox;
        txt_checkbox = (TextView) ll.findViewById(R.id.checkbox);
        // A new drawable from the shared constant state gives each row its own instance to tint,
        // so the colour filter of one row is not applied through the resource drawable.
        Drawable mDrawable = getDrawable(R.drawable.corner_blue).getConstantState().newDrawable();
        mDrawable.setColorFilter(Color.parseColor("#" + color), PorterDuff.Mode.SRC_IN);
        txt_checkbox.setBackground(mDrawable);
        // The checkbox text is the only stored tick state: empty means unticked and the glyph
        // means ticked, and checkSelected reads it back to toggle.
        if (!check_visible)
            txt_checkbox.setText("");
        else
            txt_checkbox.setText("\uf00c");
        ll.setTag(key);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSelected(v);
            }
        });
    }

    private void MyDissmis() {
        finish();
    }

    /**
     * Toggles the selector panel and swaps the arrow and background to match the new state.
     */
    private void showApplicancesShowed() {
        showLayoutSelectAppliance = !showLayoutSelectAppliance;
        if (showLayoutSelectAppliance) {
            fletxa_down.setImageDrawable(getDrawable(R.drawable.arrow_up));
            rel_ojo.setBackground(getDrawable(R.drawable.selector_left_blue));
            ln_appliances.setVisibility(View.VISIBLE);
        } else {
            fletxa_down.setImageDrawable(getDrawable(R.drawable.arrow_down));
            rel_ojo.setBackground(getDrawable(R.drawable.selector_left_white));
            ln_appliances.setVisibility(View.GONE);
        }
    }

    /**
     * Applies line mode styling without a redraw, as there is no data yet, then starts the first
     * fetch.
     */
    private void Inicialitzar() {
        showLayoutSelectAppliance = false;
        lineBarPressed(true, false);
        loadGraphView();
    }

    /**
     * Styles the two mode buttons so the selected one is white on blue; with reload true it
     * redraws from the kept response at once, without contacting the server.
     */
    private void lineBarPressed(boolean isLinePressed, boolean reload) {
        isLineSelected = isLinePressed;
        if(!isLinePressed)
        {
            modo_barra.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_barra,getResources().getDrawable(R.drawable.selector_left_blue));
            modo_linia.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_linia,getResources().getDrawable(R.drawable.selector_right_white));
        }
        else{
            modo_barra.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_barra,getResources().getDrawable(R.drawable.selector_left_white));
            modo_linia.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_linia,getResources().getDrawable(R.drawable.selector_right_blue));
        }
        if (reload)
            loadScreenData(originalServerData);
    }

    /**
     * Fills the summary labels from "sum" and "avg", then builds one series per visible kind from
     * "time" and "data" and hands them to addChart; a null response or an empty "time" array shows
     * the empty message and hides the chart.
     */
    private void loadScreenData(JSONObject resultat) {
        if (resultat == null) {
            no_items.setVisibility(View.VISIBLE);
            frame_hc.setVisibility(View.GONE);
            return;
        }
        ArrayList<HISeries> series = new ArrayList<>();
        //DATA GRAFIC

        JSONObject sum = resultat.optJSONObject("sum");
        // All three parts are optional; a missing "sum" or "avg" leaves the zero texts set by
        // loadGraphView.
        JSONObject avg = resultat.optJSONObject("avg");
        JSONObject data = resultat.optJSONObject("data");
        // Sums come in watt-hours and are shown as kWh with two decimals, e.g. 1500 gives "1.50
        // kWh"; a missing key gives NaN from optDouble and is printed as NaN.
        float value = 0;
        if (sum != null) {
            value = (float) sum.optDouble("total_consumption") / 1000;
            total_consumption_value.setText(String.format("%.2f kWh", value));
            value = (float) sum.optDouble("purchased_energy") / 1000;
            purchased_energy_value.setText(String.format("%.2f kWh", value));
            value = (float) sum.optDouble("generated_energy") / 1000;
            generated_energy_value.setText(String.format("%.2f kWh", value));
            value = (float) sum.optDouble("self_consumption") / 1000;
            self_consumption_value.setText(String.format("%.2f kWh", value));
            value = (float) sum.optDouble("exported_energy") / 1000;
            exported_energy_value.setText(String.format("%.2f kWh", value));
            value = (float) sum.optDouble("self_consumption") / 1000;
            self_production_value.setText(String.format("%.2f kWh", value));

        }
        // Averages are ratios shown as whole percents, e.g. 0.456 gives "46 %"; a missing key is
        // NaN, which Math.round turns into 0.
        if (avg != null) {

            percentage_self_production_value.setText(Math.round(avg.optDouble("self_production") * 100) + " %");
            percentage_self_consumption_value.setText(Math.round(avg.optDouble("self_consumption") * 100) + " %");
        }

        JSONArray time = resultat.optJSONArray("time");

        // Checked after the labels so the totals still show when there are no chart points.
        if (time == null || time.length() == 0) {

            no_items.setVisibility(View.VISIBLE);
            frame_hc.setVisibility(View.GONE);
            return;
        }
        // Total consumption and generated energy are drawn as areas in line mode and as lines in
        // bar mode; the other four kinds are lines in line mode and stacked columns in bar mode.
        if (visible_total_consumption) {
            ArrayList<Number[]> chartData = getData(time, data.optJSONArray("total_consumption"), false);
            if (!isLineSelected)
                AddSerie_Line(series, chartData, total_consumptionColor, "total_consumption");
            else
                AddSerie_Area(series, chartData, total_consumptionColor, "total_consumption");
        }
        if (visible_generated_energy) {
            // Generated, self-consumption and exported values are negated by getData, so these
            // series plot below zero while the rest plot above.
            ArrayList<Number[]> chartData = getData(time, data.optJSONArray("generated_energy"), true);
            if (!isLineSelected)
                AddSerie_Line(series, chartData, generated_energyColor, "generated_energy");
            else
                AddSerie_Area(series, chartData, generated_energyColor, "generated_energy");

        }
        if (visible_purchased_energy) {
            ArrayList<Number[]> chartData = getData(time, data.optJSONArray("purchased_energy"), false);
            if (isLineSelected)
                AddSerie_Line(series, chartData, purchased_energyColor, "purchased_energy");
            else
                AddSerie_Bar(series, chartData, purchased_energyColor, "purchased_energy");
        }
        if (visible_self_consumption) {
            ArrayList<Number[]> chartData = getData(time, data.optJSONArray("self_consumption"), true);
            if (isLineSelected)
                AddSerie_Line(series, chartData, self_consumptionColor, "self_consumption");
            else
                AddSerie_Bar(series, chartData, self_consumptionColor, "self_consumption");
        }
        if (visible_self_production) {
            ArrayList<Number[]> chartData = getData(time, data.optJSONArray("self_consumption"), false);
            if (isLineSelected)
                AddSerie_Line(series, chartData, self_productionColor, "self_production");
            else
                AddSerie_Bar(series, chartData, self_productionColor, "self_production");
        }
        if (visible_exported_energy) {
            ArrayList<Number[]> chartData = getData(time, data.optJSONArray("exported_energy"), true);
            if (isLineSelected)
                AddSerie_Line(series, chartData, exported_energyColor, "exported_energy");
            else
                AddSerie_Bar(series, chartData, exported_energyColor, "exported_energy");
        }

        //END DATA GRAFIC
        no_items.setVisibility(View.GONE);
        frame_hc.setVisibility(View.VISIBLE);
        addChart(series);
    }

    /**
     * Adds an area series filled with its own line colour and with markers of radius 0, so points
     * are not drawn.
     */
    private void AddSerie_Area(ArrayList<HISeries> series, ArrayList<Number[]> data, String colorStr, String name) {
        HIArea area = new HIArea();
        area.setType("area");
        area.setName(name);
        HIColor color = HIColor.initWithHexValue(colorStr);
        area.setColor(color);
        area.setFillColor(color);
        area.setData(data);
        HIMarker marker = new HIMarker();
        marker.setRadius(0);
        area.setMarker(marker);
        series.add(area);
    }

    /**
     * Adds a 1 pixel line series without visible point markers.
     */
    private void AddSerie_Line(ArrayList<HISeries> series, ArrayList<Number[]> data, String colorStr, String name) {
        HILine line = new HILine();
        line.setType("line");
        line.setName(name);
        HIColor color = HIColor.initWithHexValue(colorStr);
        line.setColor(color);
        line.setLineWidth(1);
        line.setData(data);
        HIMarker marker = new HIMarker();
        marker.setRadius(0);
        line.setMarker(marker);
        series.add(line);
    }

    /**
     * Adds a column series; addChart sets column stacking to normal, so columns at the same time
     * stack.
     */
    private void AddSerie_Bar(ArrayList<HISeries> series, ArrayList<Number[]> data, String colorStr, String name) {
        HIColumn line = new HIColumn();
        line.setType("column");
        line.setName(name);
        HIColor color = HIColor.initWithHexValue(colorStr);
        line.setColor(color);
        line.setLineWidth(1);
        line.setData(data);
        series.add(line);
    }

    /**
     * Pairs each label in labels with the value at the same index in values and returns [epoch ms,
     * value] points; labels that none of the three date parsers accept are dropped, so the result
     * may be shorter than labels.
     */
    private ArrayList<Number[]> getData(JSONArray labels, JSONArray values, boolean inverse) {

        ArrayList<Number[]> res = new ArrayList<>();
        for (int i = 0; i < labels.length(); i++) {
            String label;
            Date date = null;
            float value = 0;
            label = labels.optString(i);
            // An index past the end of values gives NaN from optDouble rather than an exception.
            value = (float) values.optDouble(i);
            if (inverse)
                value = value * -1;
            // Full timestamp is tried first, then a date only, then a month only, so the same
            // method serves every resolution the server returns.
            date = Utils.String_To_Date(label);
            if (date == null)
                date = Utils.String_To_Date_OnlyDate(label);
            if (date == null)
                date = Utils.String_To_Date_OnlyMonth(label);
            if (date != null) {
                // The UTC calendar round trip returns the same instant as date; the time zone does
                // not shift the stored millis, and the chart later renders them in the device
                // zone.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.clear();
                calendar.setTime(date);
                res.add(new Number[]{
                        calendar.getTimeInMillis(),
                        value
                });
            }
        }
        return res;
    }

    /**
     * Builds a new chart view with all options and the given series and replaces whatever frame_hc
     * held, so each redraw starts from a fresh chart.
     */
    private void addChart(ArrayList<HISeries> series) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View inflatedView = inflater.inflate(R.layout.view_grafic, null, false);
        chartView = (HIChartView) inflatedView.findViewById(R.id.hc);

        HIOptions options = new HIOptions();
        HIChart chart = new HIChart();
        chart.setZoomType("x");
        options.setChart(chart);

        // With useUTC false and the device time zone, the epoch millis from getData are labelled
        // in local time, matching the local midnight and 23:59:59 bounds of the range.
        TimeZone tz = TimeZone.getDefault();
        HITime time = new HITime();
        time.setUseUTC(false);
        time.setTimezone(tz.getID());
        options.setTime(time);

        HITitle title = new HITitle();
        title.setText("");
        options.setTitle(title);

        // Property names the library reads from the chart into the context passed to the consumer
        // below.
        String[] extremesEvents = new String[]{"min", "max", "dataMin", "dataMax"};
        // Runs after the x axis extremes change; it takes the visible min and max as the new
        // range, shows them in the date labels and fetches data for them, so every zoom refetches
        // at the matching resolution.
        HIConsumer consumer = new HIConsumer<HIChartContext>() {
            @Override
            public void accept(HIChartContext hiChartContext) {
                Number min = (Number) hiChartContext.getProperty("min");
                Number max = (Number) hiChartContext.getProperty("max");
                Number dataMin = (Number) hiChartContext.getProperty("dataMin");
                Number dataMax = (Number) hiChartContext.getProperty("dataMax");
                // When the visible range equals the full data range it is treated as a zoom out
                // and replaced by a wider range below; otherwise these two dates are used as they
                // are.
                Date date_min = new Date(min.longValue());
                Date date_max = new Date(max.longValue());

                Utils.Escriure("Consumer!!" + " min: " + min + " max: " + max);
                Utils.Escriure("ZOOM_OUT_GRAFICA xxx IS zoom out?? " );
                //ZOOM OUT
                if (min.equals(dataMin) && max.equals(dataMax)) {
                    Utils.Escriure("ZOOM_OUT_GRAFICA xxx IS zoom out?? YEEES " );
                    // The range is widened by 1.5 times its length on each side; the division by
                    // 1000 is integer, so for yesterday 00:00:00 to 23:59:59 it gives 86399 s
                    // times 1.5, about 129598 s, adding roughly 1.5 days before and after.
                    Double diff_seconds = Math.abs((fecha_final.getTime() - fecha_inicio.getTime()) / 1000) * 1.5;
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(fecha_inicio);
                    c1.add(Calendar.SECOND, -diff_seconds.intValue());
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(fecha_final);
                    c2.add(Calendar.SECOND, diff_seconds.intValue());

                    // The widened end is then capped at 23:59:59 today, so zooming out never asks
                    // for future data.
                    date_min = c1.getTime();
                    date_max = c2.getTime();
                    Date today = new Date();
                    Calendar calendarE_New = Calendar.getInstance();
                    calendarE_New.setTime(today);
                    calendarE_New.set(Calendar.HOUR_OF_DAY, 23);
                    calendarE_New.set(Calendar.MINUTE, 59);
                    calendarE_New.set(Calendar.SECOND, 59);
                    Date endOfToday = calendarE_New.getTime();

                    long diff = date_max.getTime() - endOfToday.getTime();
                    if (diff > 0) {
                        // c2 is moved as well because the under-one-year branch below reads
                        // date_max back from c2.
                        c2.setTime(endOfToday);
                        date_max = endOfToday;
                    }

                    //MAX 365 dies
                    long diffNovesDates = date_max.getTime() - date_min.getTime();
                    // 31556900000 ms is 31556900 s, 365 days plus 5 h 48 min 20 s; the seconds
                    // value fits in an int for the Calendar.add calls.
                    BigInteger maxRange = new BigInteger("31556900000");
                    boolean isLessThan1Year_Miliseconds = (diffNovesDates < maxRange.longValue());
                    Utils.Escriure("ZOOM_OUT_GRAFICA diffNovesDates --- " + diffNovesDates );
                    Utils.Escriure("ZOOM_OUT_GRAFICA Miliseconds_1_Any --- " + maxRange );
                    // Widened ranges under the limit are kept; longer ones fall back to one
                    // limit-length span from the old start, again capped at the end of today.
                    if (isLessThan1Year_Miliseconds) {

                        date_min = c1.getTime();
                        date_max = c2.getTime();
                        Utils.Escriure("ZOOM_OUT_GRAFICA xxx --- SI " );
                    } else {
                        Calendar c1New = Calendar.getInstance();
                        c1New.setTime(fecha_inicio);
                        date_min = c1New.getTime();

                        Calendar c2New = Calendar.getInstance();
                        c2New.setTime(fecha_inicio);
                        c2New.add(Calendar.SECOND, (int) (maxRange.longValue() / 1000));
                        Date dateMaxNew = c2New.getTime();

                        Calendar calendarE = Calendar.getInstance();
                        calendarE.setTime(today);
                        calendarE.set(Calendar.HOUR_OF_DAY, 23);
                        calendarE.set(Calendar.MINUTE, 59);
                        calendarE.set(Calendar.SECOND, 59);
                        Date endOfTodayDate = calendarE.getTime();

                        long diffMaxNew = dateMaxNew.getTime() - endOfTodayDate.getTime();
                        if (diffMaxNew > 0) {
                            dateMaxNew = endOfTodayDate;
                        }
                        date_max=dateMaxNew;
                        Utils.Escriure("ZOOM_OUT_GRAFICA xxx --- No zoom OUT");
                    }
                }
                // Label and field updates happen on the thread the library calls the consumer on,
                // before loadGraphView starts the next fetch with the new range.
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");


                String startAsString = formatter.format(date_min);
                data_picker_inici.setText(startAsString);

                String endAsString = formatter.format(date_max);
                data_picker_final.setText(endAsString);


                fecha_inicio = date_min;
                fecha_final = date_max;
                loadGraphView();

            }
        };

        // The event is attached to the single datetime x axis, the only axis that zooms since
        // zoomType is "x".
        HIEvents events = new HIEvents();
        events.setAfterSetExtremes(new HIFunction(consumer, extremesEvents));
        HIXAxis xaxis = new HIXAxis();
        xaxis.setType("datetime");
        xaxis.setEvents(events);
        // Wrapped in a mutable ArrayList because setXAxis takes an ArrayList.
        ArrayList<HIXAxis> xaxisList = new ArrayList<>(Collections.singletonList(xaxis));
        options.setXAxis(xaxisList);


        // The y axis title is a single space.
        HIYAxis yaxis = new HIYAxis();
        yaxis.setTitle(new HITitle());
        yaxis.getTitle().setText(" ");
        ArrayList<HIYAxis> yaxisList = new ArrayList<>(Collections.singletonList(yaxis));
        options.setYAxis(yaxisList);


        HILegend legend = new HILegend();
        legend.setEnabled(false);
        options.setLegend(legend);

        HICredits credits = new HICredits();
        credits.setEnabled(false);
        options.setCredits(credits);


        HIPlotOptions plotOptions = new HIPlotOptions();

        // Area defaults set here apply to all area series: no markers, 1 pixel lines and a 1 pixel
        // hover line.
        plotOptions.setArea(new HIArea());
        HIColumn column = new HIColumn();
        // Normal stacking makes columns at the same time pile on each other in bar mode.
        column.setStacking("normal");
        plotOptions.setColumn(column);
        HIMarker marker = new HIMarker();
        marker.setEnabled(false);
        plotOptions.getArea().setMarker(marker);
        plotOptions.getArea().setLineWidth(1);
        HIExporting exporting = new HIExporting();
        exporting.setEnabled(false);
        options.setExporting(exporting);

        HIStates states = new HIStates();
        states.setHover(new HIHover());
        states.getHover().setLineWidth(1);
        plotOptions.getArea().setStates(states);

        options.setPlotOptions(plotOptions);

        // Localised month and weekday names from resources, in order 1 to 12 and 0 to 6, handed to
        // the chart as its language strings.
        ArrayList<String> months = new ArrayList<String>();
        months.add(getString(R.string.moment_month_complete_1));
        months.add(getString(R.string.moment_month_complete_2));
        months.add(getString(R.string.moment_month_complete_3));
        months.add(getString(R.string.moment_month_complete_4));
        months.add(getString(R.string.moment_month_complete_5));
        months.add(getString(R.string.moment_month_complete_6));
        months.add(getString(R.string.moment_month_complete_7));
        months.add(getString(R.string.moment_month_complete_8));
        months.add(getString(R.string.moment_month_complete_9));
        months.add(getString(R.string.moment_month_complete_10));
        months.add(getString(R.string.moment_month_complete_11));
        months.add(getString(R.string.moment_month_complete_12));

        ArrayList<String> weekdays = new ArrayList<String>();
        weekdays.add(getString(R.string.weekday_regular_0));
        weekdays.add(getString(R.string.weekday_regular_1));
        weekdays.add(getString(R.string.weekday_regular_2));
        weekdays.add(getString(R.string.weekday_regular_3));
        weekdays.add(getString(R.string.weekday_regular_4));
        weekdays.add(getString(R.string.weekday_regular_5));
        weekdays.add(getString(R.string.weekday_regular_6));

        // Short month names come from the one-character resources.
        ArrayList<String> shortMonths = new ArrayList<String>();
        shortMonths.add( getString(R.string.moment_month_one_char_1) );
        shortMonths.add( getString(R.string.moment_month_one_char_2) );
        shortMonths.add( getString(R.string.moment_month_one_char_3) );
        shortMonths.add( getString(R.string.moment_month_one_char_4) );
        shortMonths.add( getString(R.string.moment_month_one_char_5) );
        shortMonths.add( getString(R.string.moment_month_one_char_6) );
        shortMonths.add( getString(R.string.moment_month_one_char_7) );
        shortMonths.add( getString(R.string.moment_month_one_char_8) );
        shortMonths.add( getString(R.string.moment_month_one_char_9) );
        shortMonths.add( getString(R.string.moment_month_one_char_10) );
        shortMonths.add( getString(R.string.moment_month_one_char_11) );
        shortMonths.add( getString(R.string.moment_month_one_char_12) );

        HILang lang = new HILang();
        lang.setShortMonths(shortMonths);
        lang.setMonths(months);
        lang.setWeekdays(weekdays);

        // Language strings are set on the view before the options.
        chartView.lang = lang;
        if (series != null)
            options.setSeries(series);

        chartView.setOptions(options);

        //Add chart view to the parent layout
        frame_hc.removeAllViews();
        // The whole inflated layout is added, not only the chart view, since the chart lives
        // inside it.
        frame_hc.addView(inflatedView);
    }

    /**
     * Flips the tick of a selector row, stores the new state in the flag named by the row tag and
     * redraws from the kept response without fetching; a tag that matches no case only redraws.
     */
    private void checkSelected(View v) {
        TextView txt_checkbox;
        txt_checkbox = (TextView) v.findViewById(R.id.checkbox);
        String key = (String) v.getTag();
        // An empty checkbox means the series was hidden, so the tap makes it visible; e.g. tapping
        // an empty purchased energy row sets visible_purchased_energy to true and shows the glyph.
        boolean check_visible = txt_checkbox.getText().equals("");
        if (!check_visible)
            txt_checkbox.setText("");
        else
            txt_checkbox.setText("\uf00c");
        switch (key) {
            case "total_consumption":
                visible_total_consumption = check_visible;
                break;
            case "generated_energy":
                visible_generated_energy = check_visible;
                break;
            case "purchased_energy":
                visible_purchased_energy = check_visible;
                break;
            case "self_consumption":
                visible_self_consumption = check_visible;
                break;
            case "self_production":
                visible_self_production = check_visible;
                break;
            case "exported_energy":
                visible_exported_energy = check_visible;
                break;
        }
        loadScreenData(originalServerData);
    }

    /**
     * Handles the start date picker: start becomes the chosen day at 00:00:00, capped at 23:59:59
     * today and pulled forward when the span to fecha_final reaches the one-year limit, then the
     * data is fetched.
     */
    private class PickDate_Inicio implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // update the UI
            view.updateDate(year, month, day);
            // Starts from now, so fields not set below, such as milliseconds, keep the current
            // values.
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            fecha_inicio = calendar.getTime();

            Date today = new Date();
            Calendar calendarS = Calendar.getInstance();
            calendarS.setTime(today);
            calendarS.set(Calendar.HOUR_OF_DAY, 23);
            calendarS.set(Calendar.MINUTE, 59);
            calendarS.set(Calendar.SECOND, 59);
            Date endOfToday = calendarS.getTime();

            // A start past the end of today is replaced by 23:59:59 today.
            long diff = fecha_inicio.getTime() - endOfToday.getTime();
            if (diff > 0)
                fecha_inicio = endOfToday;

            //MAX 365 dies
            long diffNovesDates = fecha_final.getTime() - fecha_inicio.getTime();

            // Same limit as the zoom handler. With end at 31 December 23:59:59 and a start picked
            // two years earlier, start becomes end minus 31556900 s, 31 December of the previous
            // year at 18:11:39 when no 29 February lies between.
            BigInteger maxRange = new BigInteger("31556900000");
            boolean isLessThan1Year_Miliseconds = (diffNovesDates < maxRange.longValue());
            if (!isLessThan1Year_Miliseconds) {
                Calendar c1 = Calendar.getInstance();
                c1.setTime(fecha_final);
                c1.add(Calendar.SECOND, -(int) (maxRange.longValue() / 1000));
                fecha_inicio = c1.getTime();
            }

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            String dateStr = formatter.format(fecha_inicio);
            data_picker_inici.setText(dateStr);

            // The dialog is hidden, not dismissed, and is shown again by MostrarCalendario_inici.
            dialogData_in.hide();
            loadGraphView();
        }
    }

    /**
     * Handles the end date picker: end becomes the chosen day at 23:59:59, capped at the end of
     * today and pulled back to start plus the one-year limit when the span reaches it, then the
     * data is fetched.
     */
    private class PickDate_Final implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // update the UI
            view.updateDate(year, month, day);
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);

            // Ending at 23:59:59 makes the chosen day fully part of the range.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            fecha_final = calendar.getTime();

            Date today_date = new Date();
            Calendar calendarE = Calendar.getInstance();
            calendarE.setTime(today_date);
            calendarE.set(Calendar.HOUR_OF_DAY, 23);
            calendarE.set(Calendar.MINUTE, 59);
            calendarE.set(Calendar.SECOND, 59);
            Date endOfToday = calendarE.getTime();

            // An end in the future is replaced by 23:59:59 today.
            long diff = fecha_final.getTime() - endOfToday.getTime();
            if (diff > 0)
                fecha_final = endOfToday;

            //MAX 365 dies
            long diffNovesDates = fecha_final.getTime() - fecha_inicio.getTime();
            BigInteger maxRange = new BigInteger("31556900000");
            boolean isLessThan1Year_Miliseconds = (diffNovesDates < maxRange.longValue());
            // Here the end moves toward the start, unlike the start picker, which moves the start
            // toward the end.
            if (!isLessThan1Year_Miliseconds) {
                Calendar c2 = Calendar.getInstance();
                c2.setTime(fecha_inicio);
                c2.add(Calendar.SECOND, (int) (maxRange.longValue() / 1000));
                fecha_final = c2.getTime();
            }

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            String dateStr = formatter.format(fecha_final);
            data_picker_final.setText(dateStr);

            dialogData_fi.hide();
            loadGraphView();
        }
    }
    /**
     * Shows the start picker at the current fecha_inicio; the dialog is built once and its date is
     * refreshed on each show, since zooming may have changed the range since the last show.
     */
    private void MostrarCalendario_inici(View v) {
        try {
            Utils.Escriure("calendari XXX inici");

            Calendar c = Calendar.getInstance();
            c.setTime(fecha_inicio);
            if (dialogData_in == null) {
                dialogData_in = new DatePickerDialog(v.getContext(), new PickDate_Inicio(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
            // Needed on every show because a reused dialog would otherwise open at the date it
            // last held.
            dialogData_in.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dialogData_in.show();
        } catch (Exception ex) {
            // Any exception while building or showing the dialog is only logged, so the tap then
            // does nothing visible.
            Utils.Escriure("calendari XXX inici ex:" + ex.toString());
        }
    }

    /**
     * Shows the end picker at the current fecha_final, built once and refreshed on each show as
     * for the start picker.
     */
    private void MostrarCalendario_final(View v) {
        try {
            Utils.Escriure("calendari XXX final");

            Calendar c = Calendar.getInstance();
            c.setTime(fecha_final);
            if (dialogData_fi == null) {
                dialogData_fi = new DatePickerDialog(v.getContext(), new PickDate_Final(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
            dialogData_fi.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dialogData_fi.show();
        } catch (Exception ex) {
            Utils.Escriure("calendari XXX final ex:" + ex.toString());
        }
    }

    /**
     * Maps the range length to a resolution name: two days or less gives minutes, up to 7 days
     * hours, up to 90 days hours in line mode or days in bar mode, up to 365 days days or months,
     * and longer gives months.
     */
    public String getGraphTypeResolution() {
        String granularity;
        long diff = fecha_final.getTime() - fecha_inicio.getTime();
        diff = Math.abs(diff);

        // Whole days, truncated; yesterday's default span of about 86399 s gives 0 and minute
        // resolution, and a 10-day picker range of 9 days 23:59:59 gives 9, hours in line mode.
        long day_diff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        if (day_diff <= 2) {
            granularity = getString(R.string.single_minutes);
        } else if (day_diff > 2 && day_diff <= 7) {
            granularity = getString(R.string.single_hours);
        } else if (day_diff > 7 && day_diff <= 90) {
            granularity = isLineSelected ? getString(R.string.single_hours) : getString(R.string.single_days);
        } else if (day_diff > 90 && day_diff <= 365) {
            granularity = isLineSelected ? getString(R.string.single_days) : getString(R.string.single_months);
        } else {
            granularity = getString(R.string.single_months);
        }
        return granularity;
    }

    /**
     * Resets the summary to zero, hides both the chart and the empty message while waiting, and
     * starts a fetch for fecha_inicio to fecha_final unless one is already running.
     */
    private void loadGraphView() {
        percentage_self_consumption_value.setText("0 %");
        percentage_self_production_value.setText("0 %");
        total_consumption_value.setText("0.00 kWh");
        generated_energy_value.setText("0.00 kWh");
        purchased_energy_value.setText("0.00 kWh");
        self_consumption_value.setText("0.00 kWh");
        self_production_value.setText("0.00 kWh");
        exported_energy_value.setText("0.00 kWh");
        no_items.setVisibility(View.GONE);
        frame_hc.setVisibility(View.GONE);
        // A call made while a request is in flight only resets the labels and asks for a new
        // fetch when that request ends. The flag is cleared on the main thread after either
        // callback.
        if (isRequestingData) {
            isReloadPending = true;
            return;
        }
        isRequestingData = true;

        final Activity activity=this;
        // The network call runs off the main thread; its callbacks hand results to paintData or
        // errorGetData, which post back to the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The range and the mode are read when the thread runs, so they are the values
                // current at that moment.
                DataController.getSolarGraph(activity, isLineSelected,fecha_inicio,fecha_final,
                        new DataController.IResposta_getSolarGraph() {
                            @Override
                            public void onSuccess(final JSONObject resultat) {
                                paintData(resultat);
                            }

                            @Override
                            public void onFailure(final ResponseServices responseServices) {
                                errorGetData(responseServices);
                            }
                        });
            }
        });
        // Nothing keeps a reference to the thread, so a started request cannot be cancelled here.
        t.start();
    }

    /**
     * Clears the request flag and, when the range changed meanwhile, fetches it instead of showing
     * the answer for the old range. True in that case.
     */
    private boolean requestEnded() {
        // If a range change came in meanwhile, the request is started again with the new range,
        // and the caller drops the older answer. Example: a picker change during a fetch sets
        // isReloadPending; when that fetch answers, this starts a new one and returns true.
        isRequestingData = false;
        if (!isReloadPending) return false;
        isReloadPending = false;
        loadGraphView();
        return true;
    }

    /**
     * Delivers a response on the main thread, where the flags live; the response is stored and
     * drawn only when no newer range is waiting.
     */
    private void paintData(final JSONObject resultat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestEnded()) return;
                originalServerData=resultat;
                loadScreenData(originalServerData);
            }
        });
    }
    /**
     * Delivers a failure on the main thread; unless a refetch was started, it shows the empty
     * message, and originalServerData keeps the last good response for toggles.
     */
    private void errorGetData(final ResponseServices responseServices) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestEnded()) return;
                no_items.setVisibility(View.VISIBLE);
                frame_hc.setVisibility(View.GONE);
            }
        });
    }

}
