/*
 * Draws a scrolling line chart of recent values over seven fixed axis labels that run from a
 * rounded maximum down to zero. setValor queues each value and recomputes the maximum. Below ten
 * values it only redraws; after that it drops the oldest value and starts a ScrollAnimation, which
 * lowers the public scroll field by the point spacing desp that onMeasure computed and passed on.
 * onDraw shifts every point right by desp per dropped value while translating by scroll, so the
 * line slides left one step for each new value.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

public class RealTimeLineView extends View {


	public int scroll=0;
	private Float fValor=null;
	private final int CONST_POSICONES=10;
	
	private int parentWidth, parentHeight;
	private Queue<Float> queueValores=null;
	private Paint paint;
	private Integer iMaxValue=null;
	private Integer desp;
	private AssetManager asset=null;
    private ScrollAnimation scrollAnim=null;
    /**
     * Count of values polled from the queue; onDraw offsets the points by desp for each one to
     * match the accumulated negative scroll.
     */
    private int ValoresDesempilados=0;
    /**
     * False until the first overflow, which adds without polling, so from then on the queue holds
     * eleven values.
     */
    private boolean bPrimeroDesempilado=false;
    


	public RealTimeLineView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.desp = null;	
		
		init();
		startAnim();

	}

	public RealTimeLineView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.desp = null;
	
		init();
		startAnim();
	}

	public RealTimeLineView(Context context) {
		super(context);
		
		this.desp = null;
		
		init();
		startAnim();
	}
	
	private void init() {
		this.scroll=0;
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        Float fTamañoFuente = paint.getTextSize();
        fTamañoFuente=fTamañoFuente+5;
        paint.setTextSize(fTamañoFuente);
        
        if (this.asset!=null)
        	paint.setTypeface(Typeface.createFromAsset(asset, "Roboto-Regular.ttf"));

	}
	
	public void startAnim(){
		scrollAnim=new ScrollAnimation(this);
		scrollAnim.setDuration(800);
		scrollAnim.setRepeatCount(0);
		

	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		this.desp=Calcular_Desplazamiento(parentWidth);
		
		
		if (scrollAnim!=null)
			scrollAnim.setToSumSc(this.desp);
									
        this.setMeasuredDimension(this.parentWidth, this.parentHeight);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Spreads ten steps over the width minus 40 pixels; a width of 1080 gives (1080-40)/10 = 104.
	 */
	private static int Calcular_Desplazamiento(int parentWidth){
		int iVistesVisibles=parentWidth-40;
		int desp=(iVistesVisibles/10);
		
		return desp;
		
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (desp == null)
			this.desp=Calcular_Desplazamiento(parentWidth);
		
		scrollAnim.setToSumSc(this.desp);

		
		paint.setStrokeWidth(2);
		paint.setColor(Color.parseColor("#898989"));

	
		// A 640-pixel height gives a plot height of 600 in six bands of 100, so the seven labels
		// sit at y 30, 130 … 630.
		int iAltLiniesAltura=parentHeight-10-30;
		int iLiniesAltura=(iAltLiniesAltura/6);
		
		if (iMaxValue==null)
			iMaxValue=3000;
		
		// Axis labels from the maximum value down to zero
		Float fValorActual=iMaxValue/1F;
		for (int i=0;i<7;i++){
	
			canvas.drawText(String.valueOf(Math.round(fValorActual)), 20, iLiniesAltura*i+30, paint);
			fValorActual=fValorActual- (iMaxValue/6F);

		}

		// Applied after the labels, so only the line and points move with scroll.
		canvas.translate(this.scroll,0);
		
		if (this.queueValores!=null){
			paint.setStrokeWidth(4);
			paint.setColor(Color.parseColor("#3B96C5"));
			int iCx=90+desp*ValoresDesempilados;
			
			Object[] values=this.queueValores.toArray();
			
			// Maps a value to y between 30 (at iMaxValue) and iAltLiniesAltura+30 (at zero); with
			// the 600 plot, 1500 of 3000 lands at 630-300 = 330.
			int iCy=iAltLiniesAltura + 30 - (int)(((Float)values[0])* iAltLiniesAltura / iMaxValue);

			canvas.drawCircle(iCx-desp, iCy, 6, paint);
			if (values.length>=2){
				
				for (int i=1;i<values.length;i++){
					int iCyActual=iAltLiniesAltura + 30 - (int)(((Float)values[i])* iAltLiniesAltura / iMaxValue);
					int iCyAnt=iAltLiniesAltura + 30 - (int)(((Float)values[i-1])* iAltLiniesAltura / iMaxValue);

					canvas.drawCircle(iCx, iCyActual, 6, paint);
					canvas.drawLine(iCx-desp, iCyAnt, iCx, iCyActual, paint);
					iCx=iCx+desp;
				}

			}
		}

		
		
	}
	
	
	public Float getValor() {
		return fValor;
	}

	public void setValor(Float fValor) {
		this.fValor = fValor;
		
		if (this.queueValores==null)
			this.queueValores=new LinkedList<Float>();
		
		
		
		if ( this.queueValores.size() >= CONST_POSICONES){
			
			if (bPrimeroDesempilado==true){
				
				queueValores.poll();
			
				ValoresDesempilados++;
			}else{
				bPrimeroDesempilado=true;
			}
			
			queueValores.add(fValor);
			
			iMaxValue=getMaxValue(this.queueValores);
		

			// Starts from the current scroll, so successive animations accumulate instead of
			// restarting at zero.
			scrollAnim.initialize();
			
			startAnimation(scrollAnim);
			
			
		}else{

			queueValores.add(fValor);
			iMaxValue=getMaxValue(queueValores);
		
			
			this.invalidate();

		}
		
		
	}
	
	// Rounds the largest value up to a multiple of 600 (3000 when empty)
	private Integer getMaxValue(Queue<Float>queueValues){
		Float fValorMax=0F;
		Object[] values=queueValues.toArray();
		
		
		Float iMaxReturn;

		if (values.length>0){
			for (int i=0;i<values.length;i++){
				Float fValorActual=(Float)values[i];
				if (fValorMax < fValorActual){
					fValorMax= fValorActual;
				}
			}
		
			// Steps up from 600 while the peak is larger, so a peak of 1250 gives 1800 and a peak
			// of exactly 600 stays 600.
			iMaxReturn=600F;
			while (fValorMax > iMaxReturn){
				iMaxReturn=iMaxReturn+600F;

			}
		}else{
			iMaxReturn=3000F;
		}
		
		if (iMaxReturn==0F){
			iMaxReturn=3000F;
		}
		
		return Math.round(iMaxReturn);
		
	}
	
	public void setAsset( AssetManager asset){

		this.asset=asset;
		
		if (this.paint!=null){
        	paint.setTypeface(Typeface.createFromAsset(asset, "Roboto-Regular.ttf"));
		}
			
	}
		
}
