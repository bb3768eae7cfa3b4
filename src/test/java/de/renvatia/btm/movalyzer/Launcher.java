/*
 * Runs the app under Robolectric for a set number of real seconds and saves one composed
 * screenshot to target/screen.png. Each 10 ms round does four things in order: it sends one
 * accelerometer event with a sine of amplitude 5 on each axis, fires at most one due tap, advances
 * the main looper by 10 ms, and draws the decor view offscreen. After the loop, the graph
 * surface's frame, the window background, the content view and any showing dialog are painted into
 * one bitmap. tap and visible share a depth-first search for the first shown view whose text
 * matches. The sensor is registered with the shadow SensorManager before the activity is built.
 */
package de.renvatia.btm.movalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import de.renvatia.btm.movalyzer.gui.Acceloremeter;
import de.renvatia.btm.movalyzer.gui.AxisSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, which stands in for the phone: moves the accelerometer stand-in
 * as sines of the given frequencies, taps the named views, then saves the screen as a PNG.
 * mvn test -Dtest=Launcher -Dhz=X,Y,Z -Dseconds=N -Dtaps="text,text"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        // Each axis reads its own entry, parsed as a double inside the loop, so the property needs
        // at least three comma-separated numbers.
        String[] hz = System.getProperty("hz", "0,0,0").split(",");
        // A limit of -1 keeps trailing empty strings. An unset property splits into a single empty
        // string, which the next line turns into no taps at all.
        String[] taps = System.getProperty("taps", "").split(",", -1);
        taps = taps[0].isEmpty() ? new String[0] : taps;
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(sensor);
        ActivityController<Acceloremeter> controller = Robolectric.buildActivity(Acceloremeter.class);
        // A phone applies the manifest's screenOrientation; Robolectric leaves it unset.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        controller.setup();

        // The decor view has a size only after setup has laid it out, so it is read here and not
        // before.
        View window = controller.get().getWindow().getDecorView();
        // A phone draws the window every frame, which also runs scrolls such as the pager's.
        Canvas display = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        long start = System.currentTimeMillis();
        int tapped = 0;
        // The loop runs on wall-clock time, but the looper moves exactly 10 ms per round while
        // each round takes at least 10 ms of real time, so looper time never runs ahead of the
        // event timestamps.
        while (System.currentTimeMillis() < start + seconds * 1000) {
            long now = System.currentTimeMillis() - start;
            float[] values = new float[3];
            for (int i = 0; i < 3; i++) {
                // Worked example: at 5 Hz and now = 50 ms this is 5·sin(2π·5·0.05) = 5·sin(π/2) =
                // 5.
                values[i] = (float) (5 * Math.sin(2 * Math.PI * Double.parseDouble(hz[i]) * now / 1000.0));
            }
            // The timestamp is converted from milliseconds to the nanoseconds that sensor events
            // carry.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(values).setTimestamp(now * 1000000).build());
            // Tap k (counting from 0) fires in the first round with now ≥ (k+1)·1000 ms, so taps
            // come one second apart starting at 1 s. With seconds = N, at most N−1 taps fire; for
            // example, N = 3 with four taps fires only the first two.
            if (tapped < taps.length && now >= (tapped + 1) * 1000L) {
                tap(controller.get(), taps[tapped++].trim());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            window.draw(display);
            Thread.sleep(10);
        }

        // The surface's own frame, as its draw thread would give it (Robolectric has no surface).
        AxisSurface surface = visible(window, AxisSurface.class, null);
        Bitmap frame = null;
        if (surface != null) {
            frame = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap starts black, so any pixel that drawFrame leaves untouched shows as
            // black.
            frame.eraseColor(Color.BLACK);
            surface.drawFrame(new Canvas(frame));
            // This runs whatever drawFrame left queued on the main looper, so that work shows in
            // the content drawn below.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // A phone composes the surface under the window, which shows it through a hole.
        window.getBackground().draw(canvas);
        int[] location = new int[2];
        if (frame != null) {
            // The frame is pasted at the surface's offset in window coordinates, underneath the
            // content drawn next.
            surface.getLocationInWindow(location);
            canvas.drawBitmap(frame, location[0], location[1], null);
        }
        View content = window.findViewById(android.R.id.content);
        content.getLocationInWindow(location);
        canvas.save();
        // View.draw paints in the view's own coordinates, so the canvas is moved to the content's
        // offset. restore then undoes the move, so the dialog's centring below starts from the
        // screen origin.
        canvas.translate(location[0], location[1]);
        content.draw(canvas);
        canvas.restore();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            // This centres the dialog's decor view. For example, a 1080 px wide screen and a 900
            // px wide dialog give a shift of 90 px.
            canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        // The path is relative to the working directory. If the target folder does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /** Taps the shown view with the given text, in a dialog first, as a finger would. */
    private static void tap(Acceloremeter activity, String text) {
        // A showing dialog is searched first because it lies above the activity. Only when nothing
        // there matches does the search fall back to the activity's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing()
                ? visible(dialog.getWindow().getDecorView(), TextView.class, text) : null;
        if (view == null) {
            view = visible(activity.getWindow().getDecorView(), TextView.class, text);
        }
        // The matched text view may be a label inside a clickable container, so the search climbs
        // to the nearest clickable ancestor and clicks that instead.
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        System.out.println("Tap " + text + (view == null ? ": not shown" : ""));
        if (view != null) {
            view.performClick();
        }
    }

    /**
     * Depth-first, pre-order search that returns the first match. getGlobalVisibleRect is false
     * for a view that is hidden or wholly clipped, such as a pager page that is not the current
     * one. A null text matches any text. A non-null text needs type to be a TextView type, because
     * of the cast.
     */
    private static <T extends View> T visible(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.getGlobalVisibleRect(new Rect())
                && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = visible(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
