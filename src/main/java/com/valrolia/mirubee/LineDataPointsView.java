/*
 * Draws a chart onto the canvas: axes, grid lines, x labels and y value labels scaled to a
 * maximum, and then the data points. Callers pass the data through setParameters and the font
 * through setAsset. onMeasure records the size that onDraw uses for every coordinate. In mode "d"
 * the x axis runs from 0 to 24, and drawPoint joins the points into a line through previousPoint;
 * in any other mode each point becomes a bar in one of MaxPoints divisions. calculatePoint does
 * all scaling from values to pixels.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee_b.FragEnergy;

import java.util.List;

public class LineDataPointsView extends View {

    /**
     * When this is "e", the y labels carry the user's currency; any other value appends the power
     * unit from FragEnergy instead.
     */
    private String type = "k";
    /**
     * "d" gives 24 hour ticks and a line. "m" or "y" gives numbered divisions and bars. Any other
     * value draws no x labels but still draws bars.
     */
    private String sFormatFecha = "d";
    private Drawable mExampleDrawable;
    private TextPaint mTextPaint;
    private TextPaint mTextPaintSolar;
    private List<LineDataPoints.PointFloatFloat> list_points = null;

    /**
     * This is the top of the y scale, and onDraw splits it into five grid steps.
     */
    private Float MaxValue = 3000.0f;
    /**
     * This is the number of x divisions in bar mode; setParameters sets it from the list size.
     */
    private int MaxPoints = 30;
    private String lineColor;
    /**
     * These stay zero until onMeasure runs, and onDraw takes every position from them.
     */
    private int parentHeight;
    private int parentWidth;
    private AssetManager asset = null;
    /**
     * This holds the last point drawn in line mode. onDraw clears it before each pass, so lines
     * never join points across redraws.
     */
    private Point previousPoint;

    public LineDataPointsView(Context context) {
        super(context);
        init(null, 0);
    }

    public LineDataPointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LineDataPointsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * The styled attributes are obtained and recycled without being read. Only the two
     * antialiased, left-aligned paints come out of this; their typeface comes from setAsset.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LineDataPointsView, defStyle, 0);

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        mTextPaintSolar = new TextPaint();
        mTextPaintSolar.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaintSolar.setTextAlign(Paint.Align.LEFT);


        a.recycle();
    }

    /**
     * Both paints get the same asset font. They are non-null after any constructor because init
     * creates them. The size of 15 is replaced by the dp-based size in onDraw.
     */
    public void setAsset(AssetManager asset) {
        this.asset = asset;

        if (mTextPaint != null) {
            mTextPaint.setTypeface(Typeface.createFromAsset(asset, "Eurostib.TTF"));
            mTextPaint.setTextSize(15);
        }

        if (mTextPaintSolar != null) {
            mTextPaintSolar.setTypeface(Typeface.createFromAsset(this.asset, "Eurostib.TTF"));
            mTextPaintSolar.setTextSize(15);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fontSize = 0;
        int rgbColor = 0;
        Resources res = getResources();
        float ratioTextSize = 0.6f;

        // One paint draws the axes, the labels and, after its colour and stroke change, the data.
        // So the data styling has to come after all axis drawing.
        fontSize = Utils.convertDpToPixel(10, res);

        //ejeX
        mTextPaint.setStrokeWidth(0);
        rgbColor = Color.parseColor("#A3A3A3");
        mTextPaint.setColor(rgbColor);
        mTextPaint.setTextSize(fontSize);

        //x start point
        int axisX = Math.round(Utils.convertDpToPixel(60, res));

        //x de los textos del eje y
        int yLabelsX = Math.round(Utils.convertDpToPixel(10, res));


        int rightPoints = Math.round(Utils.convertDpToPixel(10, res));
        int topPoints = Math.round(Utils.convertDpToPixel(10, res));
        int bottomPoints = Math.round(Utils.convertDpToPixel(30, res));
        int yPoints = Math.round(Utils.convertDpToPixel(15, res));

        int Xpan = 0;
        int Ypan = 0;
        int iPst = 0;


        //dibujamos x
        canvas.drawLine(axisX, parentHeight - bottomPoints, parentWidth - rightPoints, parentHeight - bottomPoints, mTextPaint);

        //dibujamos y
        canvas.drawLine(axisX, topPoints, axisX, parentHeight - bottomPoints, mTextPaint);

        // Labels on the x axis are drawn at 60% of the font size, and the full size is restored
        // before the y labels are drawn.
        mTextPaint.setTextSize(fontSize * ratioTextSize);

        // ancho util del eje x
        Xpan = parentWidth - rightPoints - axisX;
        // Only the x result of calculatePoint is used on the x axis, so the y span is a dummy 1.
        // With a Xpan of 480, hour 6 lands at axisX + 6*480/24 = axisX + 120.
        Ypan = 1;

        Point point;
        if (sFormatFecha == "d") {

            // There are 25 hour labels, 0 to 24. The tick and vertical grid line are skipped at 0
            // because the y axis already sits there.
            for (int i = 0; i <= 24; i++) {

                point = calculatePoint(i, 1, 24, 1, axisX, 1, Xpan, Ypan);

                if (i > 0) {
                    //marca bajo el eje x
                    canvas.drawLine(point.x, parentHeight - bottomPoints, point.x, parentHeight - bottomPoints + 5, mTextPaint);
                    //grid verticales
                    canvas.drawLine(point.x, parentHeight - bottomPoints, point.x,
                            topPoints, mTextPaint);
                }

                //centramos el numero
                iPst = Math.round(Utils.convertDpToPixel(2, res));
                // Two-digit hours shift left by 4dp instead of 2dp so that the number stays
                // centred on its tick.
                if (i >= 10) {
                    iPst = Math.round(Utils.convertDpToPixel(4, res));
                }

                //numero
                canvas.drawText(String.valueOf(i), point.x - iPst,
                        parentHeight - bottomPoints + yPoints, mTextPaint);
            }

        } else if ((sFormatFecha == "m") || (sFormatFecha == "y")) {
            int i = 0;
            // This is the width of one division, and each label is centred in it. With 600px and
            // 30 points the width is 20px, so the label goes at point.x + 10 - iPst. A period
            // without points has no division.
            int divisionWidth = (parentWidth - rightPoints - axisX) / Math.max(MaxPoints, 1);

            // Division i is labelled i + 1, so the labels run from 1 to MaxPoints.
            for (i = 0; i < MaxPoints; i++) {

                point = calculatePoint(i, 1, MaxPoints, 1, axisX, 1, Xpan, Ypan);
                //centramos el numero
                iPst = Math.round(Utils.convertDpToPixel(2.5f, res));

                // i >= 9 means the label i + 1 has two digits, which needs the larger shift.
                if (i >= 9) {
                    iPst = Math.round(Utils.convertDpToPixel(5, res));
                }

                //numero centrado en su division
                canvas.drawText(String.valueOf(i + 1), point.x + (divisionWidth / 2) - iPst, parentHeight - bottomPoints + yPoints, mTextPaint);
                //separador de la division
                canvas.drawLine(point.x, parentHeight - bottomPoints + 5, point.x, parentHeight - bottomPoints + yPoints, mTextPaint);
            }

            //margen derecho
            if (i > 0) {
                // Here i equals MaxPoints, so this separator closes the last division at axisX +
                // Xpan.
                point = calculatePoint(i, 1, MaxPoints, 1, axisX, 1, Xpan, Ypan);
                canvas.drawLine(point.x, parentHeight - bottomPoints + 5, point.x, parentHeight - bottomPoints + yPoints, mTextPaint);
            }
        }

        mTextPaint.setTextSize(fontSize);


        float yValueLine = 0;
        // With MaxValue 3000 the steps are 600, giving labels 0, 600, … 3000.
        int numberYLine = 5;
        float iMaxValue = MaxValue;
        float iYValue1 = iMaxValue / numberYLine;

        String sValue = "";

        for (int i = 0; i <= numberYLine; i++) {
            yValueLine = iYValue1 * i;

            // The x inputs of 1/1 over a span of 1 are ignored. y = (height − bottom) −
            // value*(height − top − bottom)/max, so the maximum value lands exactly on topPoints.
            point = calculatePoint(1, yValueLine, 1, iMaxValue, 1, parentHeight - bottomPoints, 1, parentHeight - topPoints - bottomPoints);

            if (i > 0) {
                //marcas del eje y
                canvas.drawLine(axisX, point.y, axisX - 5, point.y, mTextPaint);
                //Lineas Grid horizontales
                canvas.drawLine(axisX, point.y, parentWidth - rightPoints, point.y, mTextPaint);
            }

            if (sFormatFecha != "d") {
                // Outside day mode, multiples of 10 show no decimals and other values show one:
                // 600 gives "600" and 12.5 gives "12.5".
                sValue = yValueLine % 10 == 0 ? String.format("%.0f", yValueLine) : String.format("%.1f", yValueLine);
            } else {
                sValue = String.format("%.0f", yValueLine);
            }

            //escribir los valores del eje y
            canvas.drawText(this.type == "e" ? sValue + " " + SingletonMirubee.getInstance().getUserCurrency() : sValue + FragEnergy.UnidadesPotencia((this.sFormatFecha == "d"), true), yLabelsX, point.y + 4, mTextPaint);

        }

        // The points: a line in day mode, one bar per day or month otherwise
        if (list_points != null) {
            // lineColor must be a string that Color.parseColor accepts, because it is parsed on
            // every draw.
            mTextPaint.setColor(Color.parseColor(lineColor));
            mTextPaint.setStrokeWidth(Utils.convertDpToPixel(2, res));
            previousPoint = null;
            for (LineDataPoints.PointFloatFloat p : list_points) {
                // Bars use X − 1 because labels start at 1 while divisions start at 0. With 30
                // points and a Xpan of 600, the width is 20, so X = 1 fills axisX+5 to axisX+15.
                if (sFormatFecha == "d")
                    drawPoint(p.X, p.Y, 24, MaxValue, mTextPaint, canvas, axisX, parentHeight - bottomPoints, Xpan, parentHeight - topPoints - bottomPoints);
                else
                    drawBar(p.X - 1, p.Y, MaxPoints, MaxValue, mTextPaint, canvas, axisX, parentHeight - bottomPoints, Xpan, parentHeight - topPoints - bottomPoints, Xpan / MaxPoints);
            }
        }

        canvas.save();
    }

    /**
     * The bar runs from the value down to the x axis, inset 5px on each side of its division. If
     * the division is under 1px wide, a fixed bar from 5px to 20px right of the point is drawn
     * instead.
     */
    private static void drawBar(float xValue, float yValue, int xValueMax, float yValueMax, Paint paint, Canvas canvas, int xOrigin, int yOrigin, int Xpan, int Ypan, int distance) {

        Point point = calculatePoint(xValue, yValue, xValueMax, yValueMax, xOrigin, yOrigin, Xpan, Ypan);
        if (distance > 0)
            canvas.drawRect(point.x + 5, point.y, point.x + distance - 5, yOrigin, paint);
        else
            canvas.drawRect(point.x + 5, point.y, point.x + 20, yOrigin, paint);
    }


    /**
     * The mapping is linear from the value range to pixels and is truncated to int. y is
     * subtracted because canvas y grows downward: value 1500 of 3000 over a 200px span gives
     * yOrigin − 100.
     */
    private static Point calculatePoint(float xValue, float yValue, int xValueMax, float yValueMax, int xOrigin, int yOrigin, int Xpan, int Ypan) {
        return new Point(xOrigin + (int) ((xValue * Xpan) / xValueMax), yOrigin - (int) ((yValue * Ypan) / yValueMax));
    }

    /**
     * The joining line depends on previousPoint, so points must arrive in x order within one
     * onDraw pass.
     */
    private void drawPoint(float xValue, float yValue, int xValueMax, float yValueMax, Paint paint, Canvas canvas, int xOrigin, int yOrigin, int Xpan, int Ypan) {

        Point point;
        point = calculatePoint(xValue, yValue, xValueMax, yValueMax, xOrigin, yOrigin, Xpan, Ypan);
        canvas.drawPoint(point.x, point.y, paint);
        // Each point is joined to the one drawn before it
        if (previousPoint != null)
            canvas.drawLine(previousPoint.x, previousPoint.y, point.x, point.y, paint);
        previousPoint = point;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);
        // super.onMeasure runs afterwards and sets the measured dimension again, so onDraw relies
        // on the stored fields rather than on the measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * A null list keeps the previous list and MaxPoints, but the maximum and colour are always
     * replaced. Nothing here calls invalidate.
     */
    public void setParameters(String _type, String sFormatFechaAux, List<LineDataPoints.PointFloatFloat> list_points, Float _MaxValue, String _lineColor) {

        this.type = _type;
        this.sFormatFecha = sFormatFechaAux;

        if (list_points != null) {
            this.list_points = list_points;
            MaxPoints = list_points.size();
        }

        MaxValue = _MaxValue;
        lineColor = _lineColor;
    }

    /**
     * Gets the example drawable.
     *
     * @return the example drawable
     */
    public Drawable getExampleDrawable() {
        return mExampleDrawable;
    }

    /**
     * Sets the view's example drawable.
     *
     * @param exampleDrawable The example drawable.
     */
    public void setExampleDrawable(Drawable exampleDrawable) {
        mExampleDrawable = exampleDrawable;
    }
}
