// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

import java.util.ArrayList;

public class HILang {
    private ArrayList<String> shortMonths;
    public void setShortMonths(ArrayList<String> shortMonths) { this.shortMonths = shortMonths; }
    private ArrayList<String> months;
    public void setMonths(ArrayList<String> months) { this.months = months; }
    private ArrayList<String> weekdays;
    public void setWeekdays(ArrayList<String> weekdays) { this.weekdays = weekdays; }
}
