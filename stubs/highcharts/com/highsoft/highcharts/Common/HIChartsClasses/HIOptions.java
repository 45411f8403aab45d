// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

import java.util.ArrayList;

/**
 * Holds the options the app sets; unlike the Highcharts class, which has a getter per option, only
 * xAxis and series can be read back here.
 */
public class HIOptions {
    private HIChart chart;
    public void setChart(HIChart chart) { this.chart = chart; }
    private HITime time;
    public void setTime(HITime time) { this.time = time; }
    private HITitle title;
    public void setTitle(HITitle title) { this.title = title; }
    private ArrayList<HIXAxis> xAxis;
    public void setXAxis(ArrayList<HIXAxis> xAxis) { this.xAxis = xAxis; }
    public ArrayList<HIXAxis> getXAxis() { return xAxis; }
    private ArrayList<HIYAxis> yAxis;
    public void setYAxis(ArrayList<HIYAxis> yAxis) { this.yAxis = yAxis; }
    private HILegend legend;
    public void setLegend(HILegend legend) { this.legend = legend; }
    private HICredits credits;
    public void setCredits(HICredits credits) { this.credits = credits; }
    private HIPlotOptions plotOptions;
    public void setPlotOptions(HIPlotOptions plotOptions) { this.plotOptions = plotOptions; }
    private HIExporting exporting;
    public void setExporting(HIExporting exporting) { this.exporting = exporting; }
    private ArrayList<HISeries> series;
    public void setSeries(ArrayList<HISeries> series) { this.series = series; }
    public ArrayList<HISeries> getSeries() { return series; }
}
