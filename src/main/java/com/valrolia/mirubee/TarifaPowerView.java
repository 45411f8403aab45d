/*
 * Draws a bar chart of monthly power values straight onto the canvas, with a left axis carrying
 * four value labels, a baseline 30 px above the bottom, and one blue bar per MonthPower with its
 * month name below. onMeasure stores the size given by the parent, and onDraw lays everything out
 * from it. setMonthPowers stores the list and works out the scale maximum, so bars appear only
 * after it has been called with a list; with none, onDraw draws just the two axes. The example
 * drawable is only held by its accessors and never drawn.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.valrolia.model.MonthPower;

import java.util.ArrayList;

public class TarifaPowerView extends View {

    private int parentWidth;
    private int parentHeight;

    private TextPaint slicePaint;
    private ArrayList<MonthPower> monthPowers = null;
    /**
     * Top of the vertical scale, 3000 until setMonthPowers derives it from the data.
     */
    private Float MaxPowerValue = 3000f;

    private Drawable mExampleDrawable;

    public TarifaPowerView(Context context) {
        super(context);
        init(null, 0);
    }

    public TarifaPowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TarifaPowerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Obtains the styled attributes without reading any, recycles them at once, and sets up the
     * one anti-aliased, left-aligned paint used for lines, text and bars.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TarifaPowerView, defStyle, 0);

        a.recycle();

        slicePaint = new TextPaint();
        slicePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        slicePaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        slicePaint.setColor(Color.parseColor("#000000"));

        // Plot width after a 40 px left margin for the value labels and a 20 px right margin.
        int largeur = parentWidth - 40 - 20;

        int xRef = 40;

        canvas.drawLine(xRef, parentHeight - 30, parentWidth - 20, parentHeight - 30, slicePaint);

        // Height from the 20 px top margin down to the baseline at parentHeight - 30.
        int plotHeight = parentHeight - 30 - 20;

        canvas.drawLine(xRef, 20, xRef, parentHeight - 30, slicePaint);

        if(monthPowers != null){

            // Labels run from MaxPowerValue down to 0 in thirds, for example max 3000 and
            // plotHeight 300 give 3000, 2000, 1000 and 0 at y 20, 120, 220 and 320, the last on
            // the baseline.
            Float labelStep = MaxPowerValue/3;
            int Separation = plotHeight / 3;

            for(int y=0; y<4; y++){
                canvas.drawText(String.valueOf(Utils.myRound((MaxPowerValue - labelStep*y), 2)), 10, 20 + (Separation * y), slicePaint);
            }

            int totalNombre = monthPowers.size();
            // Integer width of one month's slot; 0 when the list is empty, in which case the loop
            // below draws nothing.
            int largeurHistogramme = totalNombre > 0 ? largeur/totalNombre : 0;
            int xReference;
            int hauteurHistogramme;
            slicePaint.setColor(Color.parseColor("#0ca7ea"));

            for (int w=0; w<totalNombre; w++){

                // Slot start is taken from w*largeur/totalNombre instead of adding the rounded
                // slot width, which spreads the rounding: largeur 100 with 3 months gives 40, 73
                // and 106.
                xReference = 40 + ((w*largeur)/totalNombre);
                // Bar top scales the value to plotHeight against MaxPowerValue, so the largest
                // month reaches y 20 and a zero value stays on the baseline.
                hauteurHistogramme = parentHeight - 30 - (int)(monthPowers.get(w).getValue()*plotHeight/MaxPowerValue);

                canvas.drawLine(xReference, parentHeight - 30 + 5, xReference, parentHeight - 30 + 20, slicePaint);

                // x is the slot's centre, but the paint is left-aligned, so the month text starts
                // at the centre.
                canvas.drawText(monthPowers.get(w).getComplete_month(),
                        (largeurHistogramme/2)+xReference,
                        (parentHeight - 30 + 15),
                        slicePaint
                );

                // Each bar is inset 5 px on both sides inside its slot.
                canvas.drawRect(xReference+5, hauteurHistogramme, xReference+largeurHistogramme -5, parentHeight - 30, slicePaint);
            }

            if(totalNombre > 0){
                // Closing tick at the right end of the plot, which works out to 40 + largeur.
                xRef = 40 + (largeur*totalNombre)/totalNombre;
                canvas.drawLine(xRef, parentHeight - 30 + 5, xRef, parentHeight - 30 + 20, slicePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes both spec sizes as they are, whatever the measure mode.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(parentWidth, parentHeight);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Gets the example drawable.
     *
     * @return The example drawable.
     */
    public Drawable getExampleDrawable() {
        return mExampleDrawable;
    }

    /**
     * Sets the view's example drawable.
     *
     * @param exampleDrawable The example drawable to set.
     */
    public void setExampleDrawable(Drawable exampleDrawable) {
        mExampleDrawable = exampleDrawable;
    }

    public void setMonthPowers(ArrayList<MonthPower> monthPowers){
        this.monthPowers = monthPowers;

        // Recomputed from scratch on each call; a null or empty list, or one whose values are all
        // 0 or less, falls back to 3000.
        MaxPowerValue = 0f;

        if(this.monthPowers != null && this.monthPowers.size() > 0)
            for (int i=0; i<this.monthPowers.size(); i++)
                if(MaxPowerValue < this.monthPowers.get(i).getValue()) MaxPowerValue = this.monthPowers.get(i).getValue();

        if(MaxPowerValue == 0) MaxPowerValue = 3000f;
    }
}
