// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

import com.highsoft.highcharts.Core.HIFunction;

public class HIEvents {
    private HIFunction afterSetExtremes;
    public void setAfterSetExtremes(HIFunction afterSetExtremes) { this.afterSetExtremes = afterSetExtremes; }
    public HIFunction getAfterSetExtremes() { return afterSetExtremes; }
}
