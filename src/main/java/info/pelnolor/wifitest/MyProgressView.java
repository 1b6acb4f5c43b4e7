/*
 * Paints the speed test chart on a black background: one horizontal bar per entry of uploadHistory
 * scaled against maxSpeed, scale lines at zero and full width, an optional red marker for
 * speedMaxForced relative to networkMaxSpeed, and three centred text lines. Callers write the
 * public state fields and then call invalidate(), which triggers onDraw; onDraw reconfigures every
 * Paint on each call. onSizeChanged stores the size and derives barHeight, which splits the area
 * below topOffset into speedValuesMaxCount rows. When appRunning is false the centred lines show
 * three notice strings from resources instead of readings.
 */
package info.pelnolor.wifitest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MyProgressView extends View {
	
	final public Paint barPaint          = new Paint();
	final public Paint yellowPaint       = new Paint();
	final public Paint scaleLinePaint    = new Paint();
	final public Paint maxLinePaint      = new Paint();
	final public Paint centerTextPaint   = new Paint();
	final public Paint leftTextPaint     = new Paint();
	final public Paint rightTextPaint    = new Paint();
	/**
	 * Pixels reserved above the first bar row; the bars and the red marker line start at this
	 * height.
	 */
	final public int topOffset           = 75;
	/**
	 * Fixed at 1.0, so scaled_font_size equals the base font size.
	 */
	final public float density           = 1.0f;
	final public Context context;

	public int barPadding                = 0;
	public int viewWidth                 = 0;
	public int viewHeight                = 0;
	public float barHeight               = 0;
	public boolean appRunning            = false;
	public String label                  = "";
	
	/**
	 * onDraw unboxes each entry with a (long) cast, so entries must be Long; a negative entry gets
	 * no bar but still takes its row.
	 */
	public  ArrayList downloadHistory    = new ArrayList();
	public  ArrayList uploadHistory      = new ArrayList();
	/**
	 * Row count that barHeight is divided by, so it must stay above zero.
	 */
	public int speedValuesMaxCount       = 100;
	public long maxSpeed                 = 0;
	public long networkMaxSpeed          = 0;
	public long currentSpeed             = 0;
	public int signalQuality             = 0;
	/**
	 * Zero makes the running readout show "(max N/A Mbps)".
	 */
	public long speedMaxForced           = 0;
	
	public MyProgressView(Context context, AttributeSet attrs) {
	     super(context, attrs);
	     this.context = context;
	     
	     setFocusable(true);  
	     
	     // Before layout getWidth and getHeight return 0; the real size arrives in onSizeChanged.
	     viewWidth   = getWidth();
		 viewHeight  = getHeight();
		     
	     barHeight = getResources().getDimensionPixelSize(R.dimen.base_font_size);
	     barHeight = (this.viewHeight - (barPadding + topOffset)) / speedValuesMaxCount;
	}
	
	/**
	 * Height of the digit "1" plus its descent for the given paint.
	 */
	public static int getTextHeight(Paint paint) {
	    Rect rect = new Rect();
	    paint.getTextBounds("1", 0, 1, rect);
	    // E.g. bounds with top -20 and bottom 2 have height 22, so the result is 24.
	    return rect.bottom + rect.height();
	}
	
	/**
	 * Looks up a string resource by name; returns the name itself if there is none.
	 */
	public String getStringResource (String stringName) {	
		String ret       = stringName;
		try {
			String pkgName  = context.getPackageName();
			Resources res = getResources();
			int resId = res.getIdentifier(stringName, "string", pkgName);
			if (0 == resId) {
				ret = stringName;
			} else {
				ret = context.getString(resId);
			}
			
		} catch (Exception e) {
			// On an exception the result is an empty string, not the name.
			return "";
		}
		return ret;
	}

	public int getSpeedValuesMaxCount() {
		return this.speedValuesMaxCount;
	}
	
	/**
	 * On draw function.
	 */
	@Override
	public void onDraw(Canvas canvas) 
	{	
		int textHeight;
				
		final int    base_font_size       = getResources().getDimensionPixelSize(R.dimen.base_font_size);
		final int    scaled_font_size     = (int)(base_font_size * this.density);
		
		// E.g. font size 24 gives round(2.4) = 2; font size 4 gives 0, which the check below
		// raises to 1.
		barPadding = (int)Math.round(scaled_font_size * 0.1);
		
		if (barPadding <= 0) {
			barPadding = 1;
		}
		
		 	  // Draw green color on top of background.
		barPaint.setColor(0xff42c862);
		barPaint.setStrokeWidth(1); 
		barPaint.setAntiAlias(true); 
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		  
	      // Draw red color on top of background.
		yellowPaint.setColor(0xffd84800);
		yellowPaint.setStrokeWidth(1); 
		yellowPaint.setAntiAlias(true); 
		yellowPaint.setStyle(Paint.Style.FILL);
		yellowPaint.setStrokeCap(Paint.Cap.ROUND);
		
	      // Draw red color on top of background.
		maxLinePaint.setColor(0xffeb0000);
		maxLinePaint.setStrokeWidth(2); 
		maxLinePaint.setAntiAlias(true); 
		maxLinePaint.setStyle(Paint.Style.FILL);
		maxLinePaint.setStrokeCap(Paint.Cap.ROUND);
		
	      // Draw green color on top of background.
		scaleLinePaint.setColor(0xff00b052);
		scaleLinePaint.setStrokeWidth(2); 
		scaleLinePaint.setAntiAlias(true); 
		scaleLinePaint.setStyle(Paint.Style.FILL);
		scaleLinePaint.setStrokeCap(Paint.Cap.ROUND);
		
	      // Draw center text
		centerTextPaint.setColor(0xddffffff);
		
		centerTextPaint.setAntiAlias(true); 
		centerTextPaint.setTextSize(Math.round(scaled_font_size * 1.5));
		centerTextPaint.setTextAlign(Paint.Align.CENTER);

		leftTextPaint.setColor(0xffeb0000);		
		leftTextPaint.setAntiAlias(true); 
		leftTextPaint.setTextSize(Math.round(scaled_font_size * 1.0));
		leftTextPaint.setTextAlign(Paint.Align.LEFT);
		
		rightTextPaint.setColor(0xff00b052);		
		rightTextPaint.setAntiAlias(true); 
		rightTextPaint.setTextSize(Math.round(scaled_font_size * 1.0));
		// Reset to LEFT on each frame because the max-speed label further down switches this paint
		// to RIGHT.
		rightTextPaint.setTextAlign(Paint.Align.LEFT);
		
		// Fills the whole canvas with black first, so nothing from earlier frames remains.
		canvas.drawRGB(0, 0, 0);
		
		int barViewWidth = this.viewWidth - (barPadding * 2);
	
		int i = 0;
		
		// A zero maxSpeed skips the bars, which also avoids dividing by it.
		if (maxSpeed > 0) {
			
			int total  = uploadHistory.size();
			
			for (Object obj : uploadHistory) {
				
				long value = (long)obj;
				
				if (value >= 0) {
					
					// E.g. value 500 with maxSpeed 1000 and barViewWidth 800 gives a 400-pixel
					// bar.
					int   barWidth          = (int) ((float)value / (float)maxSpeed * barViewWidth);
					
					// Rows count down from total - 1, so the first entry sits lowest and the last
					// one highest, in row 0.
					int index = total - i - 1;
					
					canvas.drawRect(
									barPadding, 
									topOffset + (barHeight * index), 
									barPadding + barWidth, 
									topOffset + (barHeight * (index + 1)) - 1, 
									barPaint);
				}

				i++;
			}
		}
		
		// draw scale lines with the minimum and maximum speed labels
		if (uploadHistory.size() > 0) {
			textHeight = getTextHeight(rightTextPaint);
			// Vertical line at the zero end of the scale, spanning the full height inside the
			// padding.
			canvas.drawLine(barPadding, barPadding, barPadding, this.viewHeight - barPadding, scaleLinePaint);	
			this.label = String.format("%.1f Mbps", (float)0);		
			canvas.drawText(this.label, barPadding + (int)(textHeight * 0.8f), barPadding + (textHeight * 1.5f), rightTextPaint);
			
			canvas.drawLine(barPadding + barViewWidth, barPadding, barPadding + barViewWidth, this.viewHeight - barPadding, scaleLinePaint);	
			// Converts with value / 1000 * 8; e.g. maxSpeed 1250 reads "10.0 Mbps".
			this.label = String.format("%.1f Mbps", (float)maxSpeed / 1000 * 8);		
			rightTextPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(this.label, barPadding + barViewWidth - (int)(textHeight * 0.8f), barPadding + (textHeight * 1.5f), rightTextPaint);
		}

		// The marker appears only when the network maximum exceeds speedMaxForced, so its fraction
		// stays below 1.
		if (networkMaxSpeed > this.speedMaxForced && uploadHistory.size() > 0) {

			textHeight = getTextHeight(leftTextPaint);
			float maxIndicator = (float)this.speedMaxForced / this.networkMaxSpeed;
			int barX = (int)(barViewWidth * maxIndicator);
			
			int textMargin;
			
			// E.g. 300 / 400 = 0.75 puts the line at three quarters of the width, with the text
			// right-aligned and shifted left by 1.3 text heights so it stays inside the view.
			if (maxIndicator > 0.5f) {
				textMargin = (int) (-(textHeight * 1.3f));
				leftTextPaint.setTextAlign(Paint.Align.RIGHT);
			} else {
				textMargin = (int) (textHeight * 1.3f);
				leftTextPaint.setTextAlign(Paint.Align.LEFT);
			}

			canvas.drawLine(barPadding + barX, topOffset, barPadding + barX, this.viewHeight - barPadding, maxLinePaint);	
			this.label = String.format("Network max %.1f Mbps", (float)this.speedMaxForced / 1000 * 8);
			// The text x is barX plus the margin, without barPadding.
			canvas.drawText(this.label, barX + textMargin, this.viewHeight - barPadding - textHeight, leftTextPaint);
		}
		
		textHeight = getTextHeight(centerTextPaint);

		if (appRunning) {
			
			if (currentSpeed > 0) {
				this.label = String.format("Speed %.1f Mbps", (float)currentSpeed / 1000 * 8);		
			} else {
				this.label = "Speed N/A Mbps";
			}
			
			// The three lines sit at the vertical centre and two text heights above and below it.
			canvas.drawText(this.label, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5 - (textHeight * 2)), centerTextPaint);
			
			if (speedMaxForced > 0) {
				this.label = String.format("(max %.1f Mbps)", (float)speedMaxForced / 1000 * 8);
			} else {
				this.label = "(max N/A Mbps)";
			}
			
			canvas.drawText(this.label, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5), centerTextPaint);
			
			// A zero reading is treated as unavailable.
			if (signalQuality != 0) {
				this.label = String.format("Signal quality: %d dbm", signalQuality);
			} else {
				this.label = "Signal quality: N/A dbm";
			}
			
			canvas.drawText(this.label, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5 + (textHeight * 2)), centerTextPaint);
		} else {
			// Each notice comes from getStringResource, which falls back to the key name when the
			// resource is missing.
			this.label = getStringResource("switch_notice_1");		
			canvas.drawText(this.label, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5 - (textHeight * 2)), centerTextPaint);
			
			this.label= getStringResource("switch_notice_2");	
			canvas.drawText(this.label, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5), centerTextPaint);
			
			this.label= getStringResource("switch_notice_3");
			canvas.drawText(this.label, (float)(viewWidth * 0.5), (float)(viewHeight * 0.5 + (textHeight * 2)), centerTextPaint);
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		 
		viewWidth   = w;
		viewHeight  = h;
		
		// Integer arithmetic truncates; e.g. height 1080 with barPadding 5 gives (1080 - 80) / 100
		// = 10.
		barHeight = (this.viewHeight - (barPadding + topOffset)) / speedValuesMaxCount;
	}

	public void setAppRunning(boolean appRunning) {
		this.appRunning = appRunning;
	}
	
	public void setSpeedMaxForced(long speed) {
		this.speedMaxForced = speed;
	}

	/**
	 * Only the count changes; barHeight is recomputed at the next size change.
	 */
	public void setSpeedValuesMaxCount(int speedValuesMaxCount) {
		this.speedValuesMaxCount = speedValuesMaxCount;
	}
}
