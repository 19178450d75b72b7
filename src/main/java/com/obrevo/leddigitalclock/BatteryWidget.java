/*
 * Draws a battery gauge with its percentage on a canvas from battery state held in static fields.
 * loadBatteryInfo posts a read of the sticky battery broadcast at most once per clock second and
 * passes it to the receiver, which stores level and plug state. draw then paints the outline,
 * terminal, fill bar and label from those values.
 */
package com.obrevo.leddigitalclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Handler;

import com.calbera.utils.Logger;
import com.obrevo.App;

import java.util.Calendar;

public class BatteryWidget {

	private static final BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				chargingLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			} catch (Throwable e) {
				Logger.error(e);
			}
		}
	};
	private static int chargingLevel;
	private static int plugged;
	private static int sec;
	/**
	 * Charging sweep position in percent; progressStep is its change per draw.
	 */
	private static float progressLevel;
	private static float progressStep = 0.5f;
	private static Handler handler;


	public static void draw(Canvas canvas, Typeface font, int x, int y, int width) {
		Paint paint = new Paint();
		paint.setTypeface(font);
		paint.setColor(App.clockColor);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setShadowLayer(7, 0, 0, App.clockColor);

		// For width 240: stroke 3, terminal 24, body ending at x+216 and 80 tall.
		float strokeWidth = width / 80F;
		float terminalWidth = width / 10f;
		float bodyRight = width + x - terminalWidth;
		float batteryHeight = width / 3F;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);

		canvas.drawRoundRect(
				new RectF(x, y, bodyRight, y + batteryHeight),
				width / 24F,
				width / 24F,
				paint
		);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(
				new RectF(
						bodyRight,
						batteryHeight / 2F + y - terminalWidth / 2F,
						bodyRight + terminalWidth / 2F,
						batteryHeight / 2F + y + terminalWidth / 2F
				),
				paint
		);

		Paint levelPaint = new Paint();
		levelPaint.setColor(App.clockColor);
		levelPaint.setStrokeWidth(batteryHeight / 1.35F);

		float levelStartX = x + 4f * strokeWidth;
		float levelEndX = bodyRight - 4f * strokeWidth;
		float lineY = batteryHeight / 2F + y;


		if (plugged > 0 && chargingLevel < 95) {
			// The sweep restarts at the real level and reverses there, and it clamps at 100 and
			// reverses, so it bounces between the two by 0.5 per draw.
			if (progressLevel < chargingLevel ) {
				progressLevel = chargingLevel;
				progressStep *= -1;
			}
			if (progressLevel > 100) {
				progressLevel = 100;
				progressStep *= -1;
			}
			progressLevel += progressStep;
			float currentLevelEndX = levelStartX + (levelEndX - levelStartX) * (progressLevel / 100);

			levelPaint.setAlpha(100);
			canvas.drawLine(
					levelStartX,
					lineY,
					currentLevelEndX,
					lineY,
					levelPaint
			);
		}

		levelPaint.setAlpha(255);
		// On battery below 20%, the bar dims on even seconds, so it blinks.
		if (plugged == 0 && chargingLevel < 20) {
			Calendar now = Calendar.getInstance();

			int s = now.get(Calendar.SECOND);
			if ((s % 2) == 0) {
				levelPaint.setAlpha(100);
			}
		}

		// Filled width; 50% of the 192-wide track for width 240 gives 96.
		float levelWidth = (levelEndX - levelStartX) * (chargingLevel / 100f);

		canvas.drawLine(
				levelStartX,
				lineY,
				levelStartX + levelWidth,
				lineY,
				levelPaint
		);

		float textCoefficient = 5F;
		String text = chargingLevel + "%";

		Paint textPaint = new Paint();
		textPaint.setTypeface(font);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(width / textCoefficient);
		textPaint.setColor(App.backgroundColor);
		// Grows the divisor one step at a time until the label fits inside the filled bar.
		while (textPaint.measureText(text) > levelWidth) {
			textCoefficient++;
			textPaint.setTextSize(width / textCoefficient);
		}
		Rect textRect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textRect);

		// Subtracting the bounds' center, which is negative above the baseline, centers the label
		// vertically; the background color makes it look cut out of the bar.
		canvas.drawText(
				text,
				levelStartX + levelWidth/2f,
				lineY - textRect.exactCenterY(),
				textPaint
		);

	}

	public static void loadBatteryInfo(Context context) {
		Calendar now = Calendar.getInstance();
		int s = now.get(Calendar.SECOND);
		if (s != sec) {
			if (handler == null) {
				// A no-argument Handler binds to the looper of the thread making the first call,
				// so later reads run on that thread.
				handler = new Handler();
			}
			handler.post(() -> {
				try {
					// A null receiver registers nothing and returns the current sticky battery
					// intent, which onReceive then parses.
					batteryInfoReceiver.onReceive(null, context.registerReceiver(
							null,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
					));
				} catch (Throwable e) {
					Logger.error(e);
				}
			});

			sec = s;
		}
	}
}
