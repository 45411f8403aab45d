// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HIStates {
    private HIHover hover;
    public void setHover(HIHover hover) { this.hover = hover; }
    public HIHover getHover() { return hover; }
}
