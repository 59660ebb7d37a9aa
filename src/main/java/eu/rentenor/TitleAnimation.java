/*
 * A Drawable that paints the background bitmap centred vertically and fades in an info icon over
 * one second. It also draws the title on an arc as a stroked outline with a filled body, with the
 * last word on its own line below. As a Runnable on a Handler it reposts itself every 20 ms while
 * startTime is non-zero, invalidating itself each time. draw resets startTime to 0 once a second
 * has passed, which ends the loop, and notifies the weakly held listener once. pause removes
 * pending callbacks and keeps the icon in a SoftReference; resume reloads the icon and restarts an
 * interrupted fade from zero.
 */
package eu.rentenor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;

import eu.bl.common.base.AppHolder;
import eu.bl.common.graphics.GraphicsResources;
import eu.bl.common.graphics.OffsetDrawable;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class TitleAnimation extends OffsetDrawable implements Runnable {

	Bitmap icon;
	Handler handler;
	String mainText;
	String subText;
	Paint paint;
	Path textPath;
	float textX;
	float textY;
	float textSize;
	SoftReference<Bitmap> iconCache;
	long startTime;
	WeakReference<AnimationListener> listener;
	boolean endNotified;

	public TitleAnimation() {
		super(((JewelApp)AppHolder.instance).backgroundBitmap, 0, 0);
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			// Centres the background in the display height.
			offsetY = (AppHolder.instance.getResources().getDisplayMetrics().heightPixels - bitmap.getHeight()) / 2;
		}
		startTime = 0;
		handler = new Handler();
		mainText = AppHolder.instance.getResources().getString(R.string.title_excl);
		// the last word goes on its own line below the arc
		int index = mainText.lastIndexOf(' ');
		// Without a space, subText stays null and the whole title goes on the arc.
		if (index > -1) {
			subText = mainText.substring(index + 1);
			mainText = mainText.substring(0, index);
		}
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setTypeface(AppHolder.instance.largeFont.typeface);
		textSize = 90 * GraphicsResources.density;
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
	}


	public void start() {
		startTime = SystemClock.uptimeMillis();
		endNotified = false;
		run();
	}


	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// The arc is built on the first setBounds only. Later bounds keep the first path.
		if (textPath == null) {
			textPath = new Path();
			float y = (top + bottom) / 2.0f - GraphicsResources.density * 500;
			float cx = (left + right) / 2.0f;
			float lx = GraphicsResources.unitSize * 0.8f;
			float dy = GraphicsResources.unitSize * 1.5f;
			// Sweeping 180 degrees from 180 traces the top half of the oval, so the text runs left
			// to right over it.
			textPath.addArc(new RectF(cx - lx, y, cx + lx, y + dy), 180, 180);
			textX = cx;
			textY = y + textSize * 1.5f;
		}
	}


	public void resume() {
		if (icon == null && iconCache != null) {
			icon = iconCache.get();
		}
		if (icon == null) {
			icon = GraphicsResources.instance.loadBitmap(R.drawable.infobkg, R.drawable.infobkg_ldpi, 2);
		}
		if (startTime != 0) {
			start();
		}
	}


	public void pause() {
			handler.removeCallbacks(this);
			// A new reference is made only when the cache does not already hold this icon.
			if (iconCache == null || iconCache.get() != icon) {
				iconCache = new SoftReference<Bitmap>(icon);
			}
		}


	public void run() {
		invalidateSelf();
		scheduleNext(SystemClock.uptimeMillis());
	}


	public void scheduleNext(long time) {
		// Removing first keeps a single pending post. Once draw has cleared startTime, nothing is
		// posted and the loop stops.
		handler.removeCallbacks(this);
		if (startTime != 0) {
			handler.postAtTime(this, time + 20);
		}
	}


	public void draw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		// The phase runs from 0 to 1 over 1000 ms. Example: at 250 ms the icon alpha is 63. With
		// no run in progress the phase is 1, which means opaque.
		float phase = startTime != 0 ? (now - startTime) / 1000.0f : 1.0f;
		// The listener fires on the first frame drawn after the one-second fade, once per start.
		if (phase > 1.0f && !endNotified && listener != null && listener.get() != null) {
			endNotified = true;
			listener.get().onAnimationEnd();
		}
		if (phase > 1.0f) {
			// Clearing startTime stops scheduleNext from posting again.
			startTime = 0;
			phase = 1.0f;
		}
		super.draw(canvas);
		Paint paint = null;
		if (phase < 1.0f) {
			paint = GraphicsResources.instance.alphaPaint;
			paint.setAlpha((int)(255 * phase));
		}
		if (icon != null) {
			Rect bounds = getBounds();
			// The icon sits at the right edge, shifted down by a fifth of its own height.
			canvas.drawBitmap(icon, bounds.right - icon.getWidth(), bounds.top + offsetY - padding[5] + icon.getHeight() * 0.2f, paint);
		}
		if (paint != null) {
			// The shared alpha paint is returned to opaque for other users.
			paint.setAlpha(255);
		}
		if (textPath != null) {
			paint = this.paint;
			// A stroke 15% of the text size with a drop shadow is drawn first. The fill without a
			// shadow then goes over it, leaving an outline.
			paint.setStrokeWidth(textSize * 0.15f);
			paint.setShadowLayer(textSize * 0.1f, textSize * 0.05f, textSize * 0.05f, 0xc0000000);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xffe0e0e0);
			canvas.drawTextOnPath(mainText, textPath, 0, 0, paint);
			if (subText != null) {
				canvas.drawText(subText, textX, textY, paint);
			}
			paint.setShadowLayer(0, 0, 0, 0);
			paint.setColor(0xff176335);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawTextOnPath(mainText, textPath, 0, 0, paint);
			if (subText != null) {
				canvas.drawText(subText, textX, textY, paint);
			}
		}
	} // draw
}
