// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HIYAxis {
    private HITitle title;
    public void setTitle(HITitle title) { this.title = title; }
    public HITitle getTitle() { return title; }
}
