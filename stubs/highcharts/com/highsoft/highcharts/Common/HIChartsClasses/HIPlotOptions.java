// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HIPlotOptions {
    private HIArea area;
    public void setArea(HIArea area) { this.area = area; }
    public HIArea getArea() { return area; }
    private HIColumn column;
    public void setColumn(HIColumn column) { this.column = column; }
}
