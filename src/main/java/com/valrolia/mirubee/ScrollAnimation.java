/*
 * Moves RealTimeLineView.scroll from the value captured by initialize down by toSumSc over the
 * animation, invalidating the view each frame.
 */
package com.valrolia.mirubee;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScrollAnimation extends Animation {

	private int sumSc=0;
	private int toSumSc=48;
	private RealTimeLineView realTimeLView=null;
	
	public ScrollAnimation(RealTimeLineView realTimeLView){
		this.realTimeLView=realTimeLView;
	}
	
	
	public void setToSumSc(int toSumSc) {
		this.toSumSc=toSumSc;
	}
	
	public void initialize() {
		this.sumSc=realTimeLView.scroll;
	}
	

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		super.applyTransformation(interpolatedTime, t);

		// With sumSc 0 and toSumSc 104, interpolatedTime 0.5 gives scroll -52.
		realTimeLView.scroll=sumSc-(int)(toSumSc*interpolatedTime);

		realTimeLView.invalidate();

	}
}
