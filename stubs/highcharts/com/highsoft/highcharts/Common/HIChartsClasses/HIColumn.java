// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HIColumn extends HISeries {
    private String stacking;
    public void setStacking(String stacking) { this.stacking = stacking; }
}
