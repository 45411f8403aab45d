/*
 * Draws a half-donut gauge whose wedge angle and color follow one value. setValor stores the value
 * and a direction flag that sets the scale, 6000 when true and 3000 when false. onMeasure sizes an
 * outer circle centred on the bottom edge and a smaller inner one. onDraw turns the value into a
 * sweep angle and a color, then paints the background half, the value wedge and the inner cover in
 * that order.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RealTimeView extends View {

	private Paint slicePaint;
	private boolean direction;
	private float fMax;
	private Float fValor;
	private RectF rectDibujoF;	
	private Rect rectDibujo;
	private RectF rectCirculo;
	private Bitmap bitmapFondoCirculo;
	private int parentHeight,parentWidth;
	private int colorFons;
	
	
	public RealTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public RealTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	
	public RealTimeView(Context context){
		super(context);
		init(null, 0);
	}


	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.RealTimeView, defStyle, 0);

		a.recycle();

		slicePaint = new Paint();
		slicePaint.setAntiAlias(true);
		slicePaint.setDither(true);
		slicePaint.setStyle(Paint.Style.FILL);

		colorFons=getResources().getColor(R.color.PuntsSlide);

		bitmapFondoCirculo = BitmapFactory.decodeResource(getResources(), R.drawable.rodona2);

	}

	private static int ColorInterpolate(int c0, int c1, float factor){
		return Utils.getColor(c0, c1, factor);
	}
	
	/**
	 * Uses the magnitude: up to a third of fMax a fixed first color, up to two thirds a blend into
	 * a second, up to fMax a blend into a third, and the third itself beyond fMax; null or any
	 * exception gives the fallback color.
	 */
	private static int getColor(Float fValorActual, float fMax){
		int iColor;
		
		try{
			if (fValorActual==null){
				iColor = Color.parseColor("#ffffff");			
			}else{
				float fValorActualAbs=Math.abs(fValorActual);
				
				if (fValorActualAbs > fMax){
					iColor = Color.parseColor("#ff0000");
				}
				else{
					Float fMaxTemp= fMax / 3;
					
					if (fValorActualAbs <= fMaxTemp){	
						iColor = Color.parseColor("#a9d70b");					
					}else if (fValorActualAbs <= (2*fMaxTemp) ){
						// With fMax 3000 a third is 1000, so 1500 gives fRestant 500 and a blend
						// factor of 0.5.
						Float fRestant=fValorActualAbs-fMaxTemp;
						iColor = ColorInterpolate(Color.parseColor("#a9d70b"), Color.parseColor("#f9c802"), fRestant/(fMaxTemp));	
					}else{
						Float fRestant=fValorActualAbs-(2*fMaxTemp);
						iColor = ColorInterpolate(Color.parseColor("#f9c802"),Color.parseColor("#ff0000"), fRestant/(fMaxTemp));	
					}
				}
			}
			
		}catch(Exception e){
			iColor = Color.parseColor("#ffffff");				
		}
		
		
		
		return iColor;
	}
	
	/**
	 * Scales to 0–180 degrees of the full scale, capped at 180 above fmax; 1500 of 6000 gives 45,
	 * and negative values give negative angles.
	 */
	private static int CacularGrados(Float fValorActual, float fmax){
		int iAngleDegrees=90;
		
		try {
			if (fValorActual==null){
				iAngleDegrees=0;
			}else if (fValorActual>fmax){
				iAngleDegrees=180;
			}else{
				iAngleDegrees= (int)((180*fValorActual)/fmax);
			}
		} catch (Exception e) {
		}


		
		return iAngleDegrees;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Float fValorActual=this.fValor;
		float fmax;
		// Both cases come to 3000 (6000/2 or 3000), so the color bands stay fixed while the angle
		// uses the full fMax.
		if (this.direction)
			fmax = this.fMax / 2;
		else
			fmax=this.fMax;
		
		DrawHalfDonut(canvas, CacularGrados(fValorActual,this.fMax),getColor(fValorActual,fmax));


	}

	
	private void DrawHalfDonut(Canvas canvas, int iAngleDegrees,int iColor) {

		slicePaint.setColor(colorFons);
		canvas.drawArc(rectCirculo, 180, 180, true, slicePaint);
		
		slicePaint.setColor(iColor);
		// When true the wedge starts at the top (270 degrees) and a negative sweep spreads it to
		// the left; otherwise it starts at the left end (180 degrees).
		if (this.direction){
			canvas.drawArc(rectCirculo, 270, iAngleDegrees, true, slicePaint);
		}else{
			canvas.drawArc(rectCirculo, 180, iAngleDegrees, true, slicePaint);
		}

		slicePaint.setColor(Color.parseColor("#ffffff"));
		
		canvas.drawArc(rectDibujoF, 180, 180, true, slicePaint);

	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Doubling the height puts the circle's centre on the bottom edge, so only its upper half
		// falls inside the view.
		rectCirculo=new RectF(0,0,this.parentWidth,this.parentHeight*2);
		rectDibujo=new Rect(0,0,this.parentWidth,this.parentHeight);
		int iXinici=this.parentWidth/2;
		// The inner circle spans two thirds of the width, centred; a 600-pixel width gives width
		// 400, left edge 100 and radius 200.
		iXinici=iXinici-(Math.round(this.parentWidth/1.5f)/2);
		int iWidth=Math.round(this.parentWidth/1.5f);
		int iRadi=iWidth/2;
		
		rectDibujoF=new RectF(iXinici,this.parentHeight-iRadi,iXinici+iWidth,this.parentHeight+iRadi);

		
		this.setMeasuredDimension(this.parentWidth, this.parentHeight);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
	

	public Float getValor() {
		return fValor;
	}

	/**
	 * Only stores the state; no redraw is requested here.
	 */
	public void setValor(Float fValor, boolean direction) {
		this.fValor = fValor;
		this.direction = direction;
		if (direction)
			this.fMax = 6000F;
		else
			this.fMax = 3000F;
	}

}
