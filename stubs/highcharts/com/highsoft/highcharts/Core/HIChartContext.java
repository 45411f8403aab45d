// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Core;

import java.util.Map;

/** The chart's properties as an event hands them to its consumer. */
public class HIChartContext {
    private final Map<String, Object> properties;

    public HIChartContext(Map<String, Object> properties) { this.properties = properties; }

    public Object getProperty(String name) { return properties.get(name); }
}
