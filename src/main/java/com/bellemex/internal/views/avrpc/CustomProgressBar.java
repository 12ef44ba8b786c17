/*
 * Draws a horizontal bar that fills its measured size: a translucent black background, with a blue
 * fill on top whose width is width times progress divided by duration. Both setters store the
 * value and trigger a redraw.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class CustomProgressBar extends View{
	private Paint progressPaint;
	private Paint backgroundPaint;
	private int width;
	private int height;
	private double progress;
	private Rect rect;
	private double duration;

	public CustomProgressBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(Color.parseColor("#1fb2ff"));
		progressPaint.setStyle(Paint.Style.FILL);
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(Color.parseColor("#80000000"));
		backgroundPaint.setStyle(Paint.Style.FILL);
		rect = new Rect();
	}
	
	/**
	 * Must use the same unit as the stored duration, which is seconds.
	 */
	public void setprogress(double progress) {
		this.progress = progress;
		invalidate();
		requestLayout();
	}
	
	public void setDuration(int duration) {
		// Integer division runs before widening, so the fraction is dropped: 90500 ms is stored as
		// 90.0 seconds.
		this.duration = (duration / 1000);
		invalidate();
		requestLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Takes the offered sizes as they are, whatever the measure mode.
	    width = MeasureSpec.getSize(widthMeasureSpec);
	    height = MeasureSpec.getSize(heightMeasureSpec);
	    setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With progress 30, duration 120 and width 400, the fill is 100 px wide.
		double draw = (progress / duration) * width;
		rect.set(0, 0, (int)draw, height);
		canvas.drawRect(0, 0 , width, height, backgroundPaint);
		canvas.drawRect(rect, progressPaint);
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
