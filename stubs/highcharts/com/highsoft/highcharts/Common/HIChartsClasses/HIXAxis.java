// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

public class HIXAxis {
    private String type;
    public void setType(String type) { this.type = type; }
    private HIEvents events;
    public void setEvents(HIEvents events) { this.events = events; }
    public HIEvents getEvents() { return events; }
}
