// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

import com.highsoft.highcharts.Common.HIColor;

public class HIArea extends HISeries {
    private HIColor fillColor;
    public void setFillColor(HIColor fillColor) { this.fillColor = fillColor; }
}
