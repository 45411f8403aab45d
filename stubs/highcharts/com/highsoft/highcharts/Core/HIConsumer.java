// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Core;

public interface HIConsumer<T> {
    void accept(T t);
}
