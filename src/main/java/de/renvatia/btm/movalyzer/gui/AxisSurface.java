/*
 * Draws one axis's live view on a SurfaceView from its own DrawThread: spectrum bars across the
 * bottom, a waveform in the top-left 60% and the peak frequency in the top-right 40%. Static
 * backgrounds (grid, g scale, peak frame) are rendered once into bitmaps on the first frame and
 * copied every frame after. setValues swaps the spectrum under the holder lock that the draw
 * thread holds per frame; the waveform comes from a FloatQueue. Progress views change only through
 * a static Handler. One Paint serves every step, so color, text size and stroke width carry over
 * between steps.
 */
package de.renvatia.btm.movalyzer.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import android.widget.TextView;

import sensor.signal.FloatQueue;

import java.text.DecimalFormat;

/**
 * View that shows the bar chart based on the given values
 */
public class AxisSurface extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Shared by all instances; it must be set before the first frame without values is drawn,
	 * because that path posts to it directly.
	 */
	private static Handler uiHandler;

	private float barWidth;
	/**
	 * Pixels kept free under the bars for the frequency labels: 20 dp, e.g. 40 px at density 2.
	 */
	private float textOffset = toPixels(20);
	private float[] values;
	private boolean running;
	/**
	 * -1 marks a size not yet measured; drawFrame fills these from the view size on the first
	 * frame and never recomputes them.
	 */
	private int graphHeight = -1;
	private int axisHeight = -1;
	private int axisWidth = -1;
	private int peakHeight = -1;
	private int peakWidth = -1;
	/**
	 * Index of the first spectrum bin drawn; bins below it leave their slots empty over the grid.
	 */
	private int lowerBoundary = 0;
	private double scaledValue;
	/**
	 * Pixels per spectrum unit; while it is 0 every bar has zero height.
	 */
	private double zoomFactor = 0;
	private double maxFreq;
	private Bitmap spectrumBitmap;
	private Bitmap axisBitmap;
	private Bitmap peakBitmap;
	private Paint paint;
	private Rect bounds;
	private FloatQueue currentValues;
	/**
	 * Two decimals with at least one integer digit: 3.14159 prints as "3.14", 0.5 as "0.50".
	 */
	private DecimalFormat formatter = new DecimalFormat("#0.00");
	private ProgressBar progressBar;
	private TextView textView;
	private DrawThread drawThread;
	private float tickSpacing;

	public AxisSurface(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint();
	}

	private void hideProgress() {
		progressBar.setVisibility(INVISIBLE);
		progressBar.setEnabled(false);

		textView.setVisibility(INVISIBLE);
		textView.setEnabled(false);
	}

	/**
	 * Mathematical linear interpolation between the given two values
	 *
	 * @param a          First value
	 * @param b          Second value
	 * @param percentage Percentage of the interpolation
	 * @return Interpolated value
	 */
	private int interpolate(int a, int b, int percentage) {
		// Integer math truncates: a=0, b=255, percentage=50 gives 12750/100 = 127.
		return a + (b - a) * percentage / 100;
	}

	/**
	 * Blends the red, green and blue bytes separately by ratio percent; input alpha is ignored and
	 * the result is fully opaque.
	 */
	private int blendColor(int color1, int color2, int ratio) {
		int a = 255;
		int r = interpolate(color1 >> 16 & 0xff, color2 >> 16 & 0xff, ratio);
		int g = interpolate(color1 >> 8 & 0xff, color2 >> 8 & 0xff, ratio);
		int b = interpolate(color1 & 0xff, color2 & 0xff, ratio);

		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * Splits ratio 0..100 into four 25-wide bands, one per neighbouring color pair, and rescales
	 * ratio to 0..100 inside its band. Example: 60 lies in the third band, (60-50)/25*100 = 40, so
	 * the result is 40% of the way from color3 to color4.
	 */
	private int gradientColor(int color1, int color2, int color3, int color4, int color5, int ratio) {
		if (ratio < 25) {
			double ratioPercent = (ratio / 25.0) * 100;

			return blendColor(
					color1,
					color2,
					(int) ratioPercent
			);
		}

		if (ratio >= 25 && ratio < 50) {
			double ratioPercent = ((ratio - 25) / 25.0) * 100;

			return blendColor(
					color2,
					color3,
					(int) ratioPercent
			);
		}

		if (ratio >= 50 && ratio < 75) {
			double ratioPercent = ((ratio - 50) / 25.0) * 100;

			return blendColor(
					color3,
					color4,
					(int) ratioPercent
			);
		}

		if (ratio >= 75) {
			double ratioPercent = ((ratio - 75) / 25.0) * 100;

			return blendColor(
					color4,
					color5,
					(int) ratioPercent
			);
		}

		return 0;
	}

	private Bitmap createGridBitmap() {
		paint.setColor(Color.GREEN);

		Bitmap bitmap = Bitmap.createBitmap(getWidth(), graphHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		// 32 equal columns across the full width, e.g. 1000 px gives 31.25 px per column.
		tickSpacing = bitmap.getWidth() / 32.0f;

		// 32 ticks
		for (int i = 0; i < 32; i++) {
			// Labels only ticks 1, 3, 5, 7, 9, 11, 13, 17, 21, 25 and 28, each at x = (i+1)
			// columns on the bottom baseline.
			if (i != 28 && (i % 4 == 0 && i >= 9 || i % 2 == 0 && i < 9 || i == 10 || i == 27)) {
				canvas.drawText(i + 1 + "", tickSpacing * (i + 1), (float) bitmap.getHeight(), paint);
			}

			// Vertical lines stop textOffset above the bottom, keeping the label strip clear.
			canvas.drawLine(i * tickSpacing, (bitmap.getHeight() - textOffset), i * tickSpacing, 0, paint);
			if (i == 31) {
				// The closing line sits 1 px left of the width, since x = width would fall outside
				// the bitmap.
				canvas.drawLine((i + 1) * tickSpacing - 1, (bitmap.getHeight() - textOffset), (i + 1) * tickSpacing - 1, 0, paint);
			}
		}

		// 16 horizontal lines share the height above the label strip, the first at y = 0; the
		// strip's top edge is drawn later by drawBars.
		float lineSpacing = (bitmap.getHeight() - textOffset) / 16.f;
		for (int i = 0; i < 16; i++) {
			canvas.drawLine(0, lineSpacing * i, (float) bitmap.getWidth(), lineSpacing * i, paint);
		}

		canvas.drawText("Hz", bitmap.getWidth() - toPixels(15), bitmap.getHeight(), paint);

		return bitmap;
	}

	private Bitmap createAxisBitmap() {
		axisBitmap = Bitmap.createBitmap(axisWidth, axisHeight, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(axisBitmap);

		int h = axisBitmap.getHeight();
		int w = axisBitmap.getWidth();

		// l is a fifth of the height kept clear above +2 g and below -2 g: a 500 px height puts +2
		// g at y=100, 0 g at 250 and -2 g at 400.
		int l = axisHeight / 5;

		// draw a line representing "0g"
		float gOffset = toPixels(30);
		canvas.drawLine(0, h / 2, w - gOffset, h / 2, paint);

		// draw the vertical axis from "+2g" down to "-2g"
		canvas.drawLine(w - gOffset, 0 + l, w - gOffset, h - l, paint);

		paint.setTextSize(toPixels(12));

		canvas.drawText("0 g", w - toPixels(25), ((float) h / 2) + toPixels(5), paint);
		canvas.drawText("+2 g", w - toPixels(25), (float) l + toPixels(10), paint);
		canvas.drawText("-2 g", w - toPixels(25), ((float) h) - l, paint);

		return axisBitmap;
	}

	/**
	 * Draws the fixed parts of the peak box: the "Peak" caption, the "Hz" unit and a frame from 30
	 * dp left to 50 dp right of the centre and from 50 dp above to 40 dp below it; drawPeak writes
	 * the number inside.
	 */
	private Bitmap createPeakBitmap() {
		peakBitmap = Bitmap.createBitmap(peakWidth, peakHeight, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(peakBitmap);

		paint.setTextSize(toPixels(18));
		paint.setColor(Color.argb(255, 238, 118, 0));

		canvas.drawText("Peak", (((float) peakWidth) / 2) - toPixels(10), (((float) peakHeight) / 2) - toPixels(25), paint);

		paint.setTextSize(toPixels(16));
		paint.setColor(Color.argb(255, 238, 118, 0));

		canvas.drawText("Hz", peakWidth / 2, (peakHeight / 2) + toPixels(30), paint);

		int pw = peakWidth / 2;
		int ph = peakHeight / 2;
		int offset = toPixels(30);

		float x1 = pw - offset;
		float x2 = pw + toPixels(50);
		float y1 = ph - toPixels(50);
		float y2 = ph + toPixels(40);

		paint.setColor(Color.argb(255, 205, 102, 0));

		canvas.drawLine(x1, y1, x1, y2, paint);
		canvas.drawLine(x2, y1, x2, y2, paint);

		canvas.drawLine(x1, y1, x2, y1, paint);
		canvas.drawLine(x1, y2, x2, y2, paint);

		return peakBitmap;
	}

	/**
	 * Converts density-independent pixels to pixels and truncates: 15 dp at density 1.5 gives
	 * 22.5, returned as 22.
	 */
	private int toPixels(int value) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				value,
				getResources().getDisplayMetrics()
		);
	}

	public static void setHandler(Handler handler) {
		uiHandler = handler;
	}

	public void setValues(float[] values) {
		// Locks the same holder the DrawThread holds for a whole frame, so the array is never
		// swapped in the middle of drawBars.
		synchronized (getHolder()) {
			this.values = values;
		}
	}

	public FloatQueue getCurrentValues() {
		return currentValues;
	}

	public void resume() {
		this.running = true;
	}

	public void pause() {
		this.running = false;
	}

	public void setCurrentValues(FloatQueue currentValues) {
		this.currentValues = currentValues;
	}

	public void setLowerBoundary(int lowerBoundary) {
		this.lowerBoundary = lowerBoundary;
	}

	public void setMaxFreq(double maxFreq) {
		this.maxFreq = maxFreq;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setZoom(double zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	private void showProgress() {
		progressBar.setVisibility(VISIBLE);
		textView.setVisibility(VISIBLE);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// NOP
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// initPaint creates a new DrawThread before it is started, since a Thread object can be
		// started only once and a surface can be created again after being destroyed.
		this.running = true;
		initPaint();
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.running = false;
		// The interrupt ends the thread's loop or its sleep; join waits until the last canvas is
		// posted before the surface goes away.
		drawThread.interrupt();

		try {
			drawThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void initPaint() {
		this.paint = new Paint();

		this.paint.setAntiAlias(true);
		this.paint.setTextSize(toPixels(12));

		// Registers this view for surface callbacks and creates the DrawThread that surfaceCreated
		// starts.
		getHolder().addCallback(this);

		this.drawThread = new DrawThread(getHolder(), this);
	}

	private void drawBars(Canvas canvas, int x, int y) {
		if (canvas == null) {
			return;
		}

		int canvasWidth = getWidth();
		int barHeight = graphHeight;

		canvas.drawBitmap(this.spectrumBitmap, x, y, paint);

		if (this.values != null) {
			// Views are changed through uiHandler rather than from the draw thread; the progress
			// views are hidden once data exists while they are showing.
			if (progressBar != null && progressBar.isShown()) {
				if (uiHandler != null) {
					uiHandler.post(
							new Runnable() {
								public void run() {
									hideProgress();
								}
							}
					);
				}
			}

			// Bars split the full width evenly: 1000 px and 64 bins give 15.625 px each.
			barWidth = (float) canvasWidth / values.length;

			for (int i = lowerBoundary; i < values.length; i++) {
				// Color follows position: bin 32 of 64 gives ratio 50, the start of the
				// green-to-blue band, so pure green.
				paint.setColor(
						gradientColor(
								Color.RED,
								Color.YELLOW,
								Color.GREEN,
								Color.BLUE,
								Color.MAGENTA,
								(int) (i / (values.length / 1.0) * 100)
						)
				);

				scaledValue = values[i] * zoomFactor;

				// Bin 0 is forced to zero height whenever it is drawn.
				if (i == 0) {
					scaledValue = 0;
				}

				// A bar's height in pixels is scaledValue, capped at the chart top: value 2 with
				// zoom 40 gives 80 px, spanning barHeight-100 to barHeight-20 when textOffset is
				// 20.
				double showValue = barHeight;

				if (scaledValue + textOffset < barHeight) {
					showValue = scaledValue + textOffset;
				}

				// One Rect is reused for every bar instead of a new one per bar per frame.
				if (bounds == null) {
					bounds = new Rect(
							(int) (i * barWidth) + x,
							(int) (barHeight - showValue + y),
							(int) ((i + 1) * barWidth) + x,
							(int) (barHeight - textOffset + y)
					);
				} else {
					bounds.set(
							(int) (i * barWidth) + x,
							(int) (barHeight - showValue + y),
							(int) ((i + 1) * barWidth) + x,
							(int) (barHeight - textOffset + y)
					);
				}

				canvas.drawRect(bounds, paint);
			}
		} else {
			// Without data yet, the progress views are shown again.
			uiHandler.post(
					new Runnable() {
						public void run() {
							showProgress();
						}
					}
			);
		}

		// bottom line
		paint.setColor(Color.GREEN);
		// The stroke width stays 2 for the waveform lines drawn next.
		paint.setStrokeWidth(2);

		canvas.drawLine(
				0 + x,
				barHeight - textOffset + 1 + y,
				canvasWidth + x,
				barHeight - textOffset + 1 + y,
				paint
		);
	}

	private void drawWaveform(Canvas canvas, int x, int y) {
		canvas.drawBitmap(axisBitmap, 0 + x, 0 + y, paint);

		int l = axisHeight / 5;
		float gOffset = toPixels(30);

		paint.setColor(Color.YELLOW);

		FloatQueue queue = getCurrentValues();

		if (queue != null) {
			int size = queue.getSize();

			// The queue is rewound before polling each frame; at most axisWidth values are drawn,
			// one per pixel column.
			queue.rewind();

			if (size >= axisWidth) {
				size = axisWidth;
			}

			float lastY = -1;
			float lastX = -1;

			for (int i = 0; i < size; i++) {
				float value = queue.poll();
				// Dividing by 19.62 maps ±19.62 onto the ±2 g marks (r=1 gives y1 = l). With
				// axisHeight 500 (l=100), value 9.81 gives r=0.5 and y1 = 250 - 0.5*150 = 175.
				float r = value / 19.62f;
				float y1 = (axisHeight / 2.f) - r * (((axisHeight) - 2 * l) / 2.f);
				// Value i is drawn i pixels left of the vertical scale line, so later values
				// extend toward the left edge.
				float dx = (axisWidth) - gOffset - i;

				// Color fades from c1 at i=0 toward c2 at the last value; the loop runs only for
				// size of 1 or more, so size is never zero here.
				int mul = i * 100 / size;
				int c1 = Color.argb(255, 79, 148, 205);
				int c2 = Color.argb(255, 54, 100, 39);

				paint.setColor(
						blendColor(
								c1,
								c2,
								mul
						)
				);

				canvas.drawPoint(dx + x, y1 + y, paint);

				// -1 marks that there is no previous point yet, so the first value gets only a
				// dot.
				if (lastX != -1) {
					canvas.drawLine(lastX + x, lastY + y, dx + x, y1 + y, paint);
				}

				lastY = y1;
				lastX = dx;
			}
		}
	}

	private void drawPeak(Canvas canvas, int x, int y) {
		canvas.drawBitmap(peakBitmap, x, y, paint);

		paint.setTextSize(toPixels(22));
		paint.setColor(Color.argb(255, 255, 127, 0));

		canvas.drawText(
				formatter.format(maxFreq),
				((float) peakWidth / 2) - toPixels(10) + x,
				(float) peakHeight / 2 + toPixels(5) + y,
				paint
		);
	}

	/**
	 * Actual code that renders the view draw
	 *
	 * @param canvas Canvas to draw on, passed by {@link DrawThread}
	 */
	public void drawFrame(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		// Sizes come from the view on the first frame only: a 1000×1100 view gives graphHeight
		// 500, a 600×550 waveform area and a 400×550 peak box.
		if (graphHeight == -1) {
			graphHeight = (int) (getHeight() / 2.2);
		}

		if (axisWidth == -1) {
			axisWidth = (int) (getWidth() * 0.6);
			axisHeight = getHeight() / 2;
		}

		if (peakWidth == -1) {
			peakWidth = (int) (getWidth() * 0.4);
			peakHeight = getHeight() / 2;
		}

		// The grid is built before the axis bitmap, which draws with the green color the grid
		// leaves in the shared Paint.
		if (spectrumBitmap == null) {
			spectrumBitmap = createGridBitmap();
		}

		if (axisBitmap == null) {
			axisBitmap = createAxisBitmap();
		}

		if (peakBitmap == null) {
			peakBitmap = createPeakBitmap();
		}

		// Bars fill the bottom graphHeight pixels; waveform and peak box share the top, split at
		// axisWidth.
		drawBars(canvas, 0, getHeight() - graphHeight);
		drawWaveform(canvas, 0, 0);
		drawPeak(canvas, axisWidth, 0);
	}

	/**
	 * Thread cycle class
	 */
	public class DrawThread extends Thread {
		/**
		 * Also the monitor that setValues locks.
		 */
		private final SurfaceHolder holder;
		private AxisSurface surface;
		private Canvas pendingCanvas;

		DrawThread(SurfaceHolder holder, AxisSurface surface) {
			this.holder = holder;
			this.surface = surface;
		}

		@Override
		public void run() {
			// A canvas is locked only while the surface is running and attached; a null canvas
			// from lockCanvas ends the thread.
			while (!isInterrupted()) {
				pendingCanvas = null;

				try {
					synchronized (this.holder) {
						if (running && isAttachedToWindow()) {
							pendingCanvas = this.holder.lockCanvas();

							if (pendingCanvas != null) {
								this.surface.drawFrame(pendingCanvas);
							} else {
								break;
							}
						}
					}
				} catch (Exception e) {
					// A failing frame is logged and the loop goes on; the finally block still
					// posts the canvas so the surface is not left locked.
					Log.e("SurfaceThread", "Error while drawing", e);
				} finally {
					if (pendingCanvas != null) {
						try {
							this.holder.unlockCanvasAndPost(pendingCanvas);
						} catch (IllegalArgumentException e) {
							Log.e("SurfaceThread", "Unable to unlock canvas. Instance has changed since lock.", e);
						}
					}
				}

				// The sleep follows only a drawn frame; an interrupt during it ends the thread.
				if (pendingCanvas != null) {
					try {
						// Sleeping once the frame is posted and the lock released caps drawing at
						// about 10 frames per second.
						sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	}
}
