// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HITitle {
    private String text;
    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
}
