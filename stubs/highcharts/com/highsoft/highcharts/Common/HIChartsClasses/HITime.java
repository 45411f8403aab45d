// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HITime {
    private Boolean useUTC;
    public void setUseUTC(Boolean useUTC) { this.useUTC = useUTC; }
    private String timezone;
    public void setTimezone(String timezone) { this.timezone = timezone; }
}
