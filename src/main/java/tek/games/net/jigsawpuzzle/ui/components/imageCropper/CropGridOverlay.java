/*
 * Draws a rule-of-thirds grid over its bounds: two vertical and two horizontal lines, each flanked
 * by faint shadow lines one pixel to either side. A ValueAnimator fades a shared alpha fraction
 * from 1 to 0. Each animation update stores that fraction and invalidates the drawable, so draw
 * repaints with lower alpha. Every setBounds call makes the grid fully opaque again and restarts
 * the fade.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * 
 * Provides an overlay image showing crop region divisions, based on the
 * "Rule of Thirds".
 * 
 */
public class CropGridOverlay extends Drawable {

	private float alphaFraction = 1.0f;
	private ValueAnimator animator = new ValueAnimator();
	private Paint linePaint = new Paint();
	private Paint shadowPaint;
	private AnimatorUpdateListener updateListener = new AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			alphaFraction = (Float) animation.getAnimatedValue();
			invalidateSelf();
		}
	};

	/**
	 * Constructor
	 */
	protected CropGridOverlay() {
		// setup paints with line/highlight color and line shadow color
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(0xFFFFFFFF);
		linePaint.setStrokeWidth(2f);
		shadowPaint = new Paint();
		shadowPaint.setStyle(Style.STROKE);
		shadowPaint.setColor(0x44888888);
		shadowPaint.setStrokeWidth(2f);

		// set default animation objects (fades the grid out)
		animator.setDuration(300);
		animator.setStartDelay(400);
		// The fade waits 400 ms, then falls linearly from opaque to invisible over 300 ms.
		animator.setFloatValues(1f, 0f);
		animator.addUpdateListener(updateListener);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
	}

	@Override
	public void draw(Canvas canvas) {
		linePaint.setAlpha(Math.round(alphaFraction * 255f));
		// The shadow peaks at 68, which equals the 0x44 alpha of its color, because setAlpha
		// replaces the alpha in the paint color.
		shadowPaint.setAlpha(Math.round(alphaFraction * 68f));

		Rect bounds = getBounds();

		int width = bounds.width();
		int height = bounds.height();

		// With left 0 and width 300, the lines fall at x1=100 and x2=200; with width 301, integer
		// division puts the spare pixel in the last column.
		int x1 = bounds.left + (width / 3);
		int x2 = x1 + (width / 3);
		int y1 = bounds.top + (height / 3);
		int y2 = y1 + (height / 3);

		// draw shadow
		canvas.drawLine(x1 - 1, bounds.top, x1 - 1, bounds.bottom, shadowPaint);
		canvas.drawLine(x1 + 1, bounds.top, x1 + 1, bounds.bottom, shadowPaint);
		canvas.drawLine(x2 - 1, bounds.top, x2 - 1, bounds.bottom, shadowPaint);
		canvas.drawLine(x2 + 1, bounds.top, x2 + 1, bounds.bottom, shadowPaint);
		canvas.drawLine(bounds.left, y1 - 1, bounds.right, y1 - 1, shadowPaint);
		canvas.drawLine(bounds.left, y1 + 1, bounds.right, y1 + 1, shadowPaint);
		canvas.drawLine(bounds.left, y2 - 1, bounds.right, y2 - 1, shadowPaint);
		canvas.drawLine(bounds.left, y2 + 1, bounds.right, y2 + 1, shadowPaint);

		// draw lines
		canvas.drawLine(x1, bounds.top, x1, bounds.bottom, linePaint);
		canvas.drawLine(x2, bounds.top, x2, bounds.bottom, linePaint);
		canvas.drawLine(bounds.left, y1, bounds.right, y1, linePaint);
		canvas.drawLine(bounds.left, y2, bounds.right, y2, linePaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// unused override
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// unused override
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// The alpha is reset before invalidating, so the next draw shows the grid at full
		// strength.
		alphaFraction = 1f;
		invalidateSelf();
		// Cancelling first makes a fade already under way start over from its delay.
		animator.cancel();
		animator.start();
	}

}
