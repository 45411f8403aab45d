// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HIHover {
    private Number lineWidth;
    public void setLineWidth(Number lineWidth) { this.lineWidth = lineWidth; }
}
