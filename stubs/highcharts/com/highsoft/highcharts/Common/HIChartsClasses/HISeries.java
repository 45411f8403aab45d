// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common.HIChartsClasses;

import com.highsoft.highcharts.Common.HIColor;
import java.util.ArrayList;

public class HISeries {
    private String type;
    public void setType(String type) { this.type = type; }
    private String name;
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    private HIColor color;
    public void setColor(HIColor color) { this.color = color; }
    private ArrayList data;
    public void setData(ArrayList data) { this.data = data; }
    public ArrayList getData() { return data; }
    private Number lineWidth;
    public void setLineWidth(Number lineWidth) { this.lineWidth = lineWidth; }
    private HIMarker marker;
    public void setMarker(HIMarker marker) { this.marker = marker; }
    private HIStates states;
    public void setStates(HIStates states) { this.states = states; }
}
