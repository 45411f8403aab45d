// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.highsoft.highcharts.Common.HIChartsClasses.HILang;
import com.highsoft.highcharts.Common.HIChartsClasses.HIOptions;

/** The chart's view, inflatable from a layout. */
public class HIChartView extends FrameLayout {
    public HILang lang;
    private HIOptions options;

    public HIChartView(Context context) { super(context); }

    public HIChartView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setOptions(HIOptions options) { this.options = options; }

    public HIOptions getOptions() { return options; }
}
