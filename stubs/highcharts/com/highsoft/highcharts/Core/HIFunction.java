// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Core;

import java.util.HashMap;
import java.util.Map;

/** An event handler: the consumer gets the named chart properties when the event fires. */
public class HIFunction {
    private final HIConsumer<HIChartContext> consumer;
    private final String[] properties;

    public HIFunction(HIConsumer<HIChartContext> consumer, String[] properties) {
        this.consumer = consumer;
        this.properties = properties;
    }

    /** Fires the event with the chart's current values; only the listed properties reach it. */
    public void fire(Map<String, Object> chartValues) {
        Map<String, Object> given = new HashMap<>();
        for (String name : properties) given.put(name, chartValues.get(name));
        consumer.accept(new HIChartContext(given));
    }
}
