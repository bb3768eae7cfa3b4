/*
 * Robolectric tests of the accelerometer app. Most tests call start, which registers the
 * accelerometer, fixes portrait, sets up Acceloremeter and clicks one button of the consent form.
 * run then feeds sensor events and advances the main looper 10 ms per round until a condition
 * holds or a real-time limit runs out, so checks poll instead of waiting a fixed time. The tests
 * check the pages and tab titles, the pipeline threads, spectra and peaks, the pause button,
 * settings, ad consent and the application's listener list. stop tears down the current controller
 * after each test, skipping one that the test already destroyed.
 */
package de.renvatia.btm.movalyzer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.theme.overlay.ThemeOverlays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import de.renvatia.btm.movalyzer.R;
import sensor.signal.PeakDetector;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleFunction;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Each axis gets a different constant (x 1, y 2, z 3), so a page showing the wrong axis's
     * queue is caught.
     */
    private static final DoubleFunction<float[]> STILL = t -> new float[]{1, 2, 3};

    /**
     * The application object is the app's own class, which serves as update source, sensor reader
     * holder and spectrum store in these tests.
     */
    private final UpdateAllocator app = (UpdateAllocator) RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * JUnit makes a fresh test instance per test, so each test registers a new sensor object.
     */
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Set by start and read by stop, so only the controller started last is torn down after a
     * test.
     */
    private ActivityController<Acceloremeter> controller;

    /** Starts the app on a portrait phone with an accelerometer and answers the consent form. */
    private Acceloremeter start(int consentButton) {
        shadowOf(sensorManager).addSensor(sensor);
        controller = Robolectric.buildActivity(Acceloremeter.class);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // setup runs the activity up to resumed, and that is when the consent form appears.
        controller.setup();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // consentButton is a DialogInterface.BUTTON_* constant. In ConsentForm, positive means
        // personalized ads, negative non-personalized and neutral ad-free. getButton gives null
        // for a button the form did not enable.
        form.getButton(consentButton).performClick();
        // Runs the work the consent choice posted to the main looper before the test looks at the
        // activity.
        idle();
        return controller.get();
    }

    /** Moves the accelerometer and runs the main looper until done, for at most maxMillis. */
    private boolean run(DoubleFunction<float[]> motion, long maxMillis, BooleanSupplier done) throws Exception {
        long start = System.currentTimeMillis();
        // done is checked before each round, so a condition that is already true returns without
        // sending any event.
        while (!done.getAsBoolean() && System.currentTimeMillis() - start < maxMillis) {
            long now = System.currentTimeMillis() - start;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(motion.apply(now / 1000.0)).setTimestamp(now * 1000000).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is evaluated once more after the loop, so it may run one more time than
        // there were rounds. That matters where done records labels or draws a frame.
        return done.getAsBoolean();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long pipelineThreads() {
        // Counts live threads that have any frame of the sensor.signal package on their stack at
        // the moment of the snapshot.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("sensor.signal."))).count();
    }

    private SettingsFragment openSettings(ViewPager pager) {
        // Page index 3 is the fourth tab, Settings. Passing false skips the scroll animation, and
        // idle lets the pager attach the page's fragment.
        pager.setCurrentItem(3, false);
        idle();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                return (SettingsFragment) fragment;
            }
        }
        throw new AssertionError("no settings page");
    }

    @After
    public void stop() {
        // Tests that destroy the activity themselves leave nothing for this to do.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startAsksForConsentBuildsFourTabsAndDestroyEndsTheThreads() {
        Acceloremeter activity = start(DialogInterface.BUTTON_POSITIVE);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("X-Axis", "Y-Axis", "Z-Axis", "Settings"), titles);
        // Three threads run pipeline code while the activity is alive, and none are left after
        // destroy.
        assertEquals(3, pipelineThreads());

        controller.pause().stop().destroy();
        assertEquals(0, pipelineThreads());
    }

    @Test
    public void eachGraphPageDrawsTheLiveQueueOfItsOwnAxis() throws Exception {
        Acceloremeter activity = start(DialogInterface.BUTTON_POSITIVE);
        run(STILL, 300, () -> false);
        AxisSurface x = activity.findViewById(R.id.surface_x);
        AxisSurface y = activity.findViewById(R.id.surface_y);
        // The page holds the reader's X queue as the very same object, not a copy.
        assertSame(app.getSensorReader().getXQueue(), x.getCurrentValues());
        // rewind followed by poll gives the newest value first, as the FloatQueue test shows.
        // STILL put 2 on y.
        y.getCurrentValues().rewind();
        assertEquals(2, y.getCurrentValues().poll(), 0);

        // Recreated, a page waits for the new reader, even when it comes before the page's thread waits.
        synchronized (app) {
            activity = controller.recreate().get();
            idle();
        }
        AxisSurface recreated = activity.findViewById(R.id.surface_x);
        // Waits up to 3 s of real time for the recreated page to get its queue.
        assertTrue(run(STILL, 3000, () -> recreated.getCurrentValues() != null));
        assertSame(app.getSensorReader().getXQueue(), recreated.getCurrentValues());
    }

    @Test
    public void aSineOnOneAxisGivesItsSpectrumAndPeakAtItsFrequency() throws Exception {
        // Written before start, so it holds from the first spectrum on. The settings test shows
        // resolution "1" gives 32 bins.
        preferences.edit().putString("resolution", "1").apply();
        Acceloremeter activity = start(DialogInterface.BUTTON_POSITIVE);
        // Back from the background before the first spectrum, the page still gets it.
        controller.pause().stop().restart().resume();
        DoubleFunction<float[]> sine = t -> new float[]{(float) (5 * Math.sin(2 * Math.PI * 5 * t)), 0, 0};
        // Only x carries the 5 Hz sine. The wait lasts at most 15 s, until the x peak lies within
        // 1 Hz of 5.
        assertTrue(run(sine, 15000, () -> app.getProcessor() != null && Math.abs(app.getProcessor().getXPeak() - 5) <= 1));

        PeakDetector peaks = app.getProcessor();
        // y stays 0 throughout, and the detector reports 0 where it finds no clear peak.
        assertEquals(0, peaks.getYPeak(), 0);
        float[] spectrum = app.getXSpectrum();
        // The search starts at 1, leaving out the DC bin 0. The check then reads bin index 5 as 5
        // Hz, within one bin.
        int strongest = 1;
        for (int i = 1; i < spectrum.length; i++) {
            strongest = spectrum[i] > spectrum[strongest] ? i : strongest;
        }
        assertEquals(5, strongest, 1);

        // Frames, as the draw thread gives them, hide the progress bar once the spectrum has arrived.
        AxisSurface surface = activity.findViewById(R.id.surface_x);
        Canvas canvas = new Canvas(Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888));
        View progress = activity.findViewById(R.id.progress_bar_x);
        // Each round draws one frame before the visibility check, as the surface's draw thread
        // would.
        assertTrue(run(sine, 3000, () -> {
            surface.drawFrame(canvas);
            return progress.getVisibility() == View.INVISIBLE;
        }));
    }

    @Test
    public void pauseCountsDownFreezesAndRestarts() throws Exception {
        // A pause of 2 gives the two countdown labels checked below.
        preferences.edit().putInt("pause", 2).apply();
        Button button = start(DialogInterface.BUTTON_POSITIVE).findViewById(R.id.btn_freeze_x);
        assertEquals(View.VISIBLE, button.getVisibility());
        List<String> labels = new ArrayList<>(Arrays.asList("Pause"));
        button.performClick();
        // Only label changes are recorded, so the list shows the order of distinct labels. Done
        // also waits for the button to accept clicks again.
        assertTrue(run(STILL, 8000, () -> {
            String label = button.getText().toString();
            if (!label.equals(labels.get(labels.size() - 1))) {
                labels.add(label);
            }
            return "Restart".equals(label) && button.isClickable();
        }));
        assertEquals(Arrays.asList("Pause", "t = -2 s", "t = -1 s", "Restart"), labels);
        // After the fade the button is opaque again, its text readable on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int background = ((ColorDrawable) button.getBackground()).getColor();
        assertEquals(255, Color.alpha(background));
        // The gap between the red channels of text and background measures contrast; for example,
        // white text (255) on black (0) gives 255.
        assertTrue(Math.abs(Color.red(background) - Color.red(button.getCurrentTextColor())) > 128);

        button.performClick();
        // A second click returns the button to its starting label.
        assertTrue(run(STILL, 3000, () -> "Pause".contentEquals(button.getText())));
    }

    @Test
    public void leavingTheSettingsPageAppliesItsValues() throws Exception {
        Acceloremeter activity = start(DialogInterface.BUTTON_POSITIVE);
        ViewPager pager = activity.findViewById(R.id.pager);
        SettingsFragment settings = openSettings(pager);
        ((ListPreference) settings.findPreference("orientation")).setValue("0");
        ((SwitchPreferenceCompat) settings.findPreference("screen")).setChecked(false);
        ((ListPreference) settings.findPreference("resolution")).setValue("1");
        // Applying happens on leaving the settings page, so the pager moves back to the first
        // page.
        pager.setCurrentItem(0, false);
        idle();

        // The orientation value "0" maps to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(pager.getKeepScreenOn());
        assertTrue(run(STILL, 8000, () -> app.getXSpectrum() != null));
        // Resolution "1" gives a spectrum of 32 bins.
        assertEquals(32, app.getXSpectrum().length);

        // A resolution that is no number keeps the one before.
        preferences.edit().putString("resolution", "fine").apply();
        // applySettings is called directly, because here no page change triggers it.
        activity.applySettings();
        assertTrue(run(STILL, 8000, () -> app.getXSpectrum() != null));
        assertEquals(32, app.getXSpectrum().length);
    }

    @Test
    public void consentChoicesLoadTheMatchingAdAndSettingsResetsThem() throws Exception {
        Acceloremeter activity = start(DialogInterface.BUTTON_NEGATIVE);
        // The negative button chooses non-personalized ads, and that status is kept in the consent
        // SharedPreferences.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        AdView ad = (AdView) ((FrameLayout) activity.findViewById(R.id.publisherAdView)).getChildAt(0);
        // Reads the AdView's private field request by reflection to see the last request it was
        // given to load.
        Field field = AdView.class.getDeclaredField("request");
        field.setAccessible(true);
        // Non-personalized ads put npa = "1" in the AdMob network extras.
        assertEquals("1", ((AdRequest) field.get(ad)).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // Resetting removes the stored status, so the next start shows the consent form again.
        openSettings(activity.findViewById(R.id.pager)).findPreference("consent").performClick();
        assertEquals("Reset successful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        controller.pause().stop().destroy();

        activity = start(DialogInterface.BUTTON_NEUTRAL);
        // The ad-free choice opens the store page and builds no tabs.
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        controller.pause().stop().destroy();

        activity = start(DialogInterface.BUTTON_POSITIVE);
        ad = (AdView) ((FrameLayout) activity.findViewById(R.id.publisherAdView)).getChildAt(0);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        // Personalized ads still send an AdMob extras bundle, but without npa, so getString gives
        // null.
        assertNull(((AdRequest) field.get(ad)).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void preferencesActivityListsTheSettings() {
        ActivityController<PreferencesActivity> preferencesController = Robolectric.buildActivity(PreferencesActivity.class).setup();
        SettingsFragment settings = (SettingsFragment) preferencesController.get().getSupportFragmentManager().findFragmentByTag("prefs");
        // The settings screen lists seven preferences. The child count shows that rows were
        // actually laid out.
        assertEquals(7, settings.getListView().getAdapter().getItemCount());
        assertTrue(settings.getListView().getChildCount() > 0);
        preferencesController.pause().stop().destroy();
    }

    @Test
    public void updateAllocatorNotifiesListenersAndIgnoresRemovingAnAbsentOne() {
        List<UpdateEvent> events = new ArrayList<>();
        UpdateListener listener = events::add;
        app.addListener(listener);
        app.notifyListeners();
        app.removeListener(listener);
        // Removing a listener that is no longer registered does nothing and does not throw.
        app.removeListener(listener);
        app.notifyListeners();
        // Only the first notify reached the listener, and the event it got equals the application
        // itself.
        assertEquals(Arrays.asList(app), events);
    }

    @Test
    public void createOverlayContextAppliesTheOverlayWithTheViewThemeOnTop() {
        Context context = new ContextThemeWrapper(app, R.style.Theme_AppCompat);
        AttributeSet plain = Robolectric.buildAttributeSet().build();
        // Attributes without a theme overlay give back the same context, unwrapped.
        assertSame(context, ThemeOverlays.createOverlayContext(context, plain, 0, 0));

        AttributeSet overlay = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Light").build();
        Context overlaid = ThemeOverlays.createOverlayContext(context, overlay, 0, 0);
        assertEquals(R.style.ThemeOverlay_AppCompat_Light, ((ContextThemeWrapper) overlaid).getThemeResId());
        assertEquals(true, bool(overlaid, R.attr.isLightTheme));
        // A context that already carries the overlay is returned as is rather than wrapped a
        // second time.
        assertSame(overlaid, ThemeOverlays.createOverlayContext(overlaid, overlay, 0, 0));

        AttributeSet both = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Light")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.AppCompat.Dark").build();
        // The view's android:theme is applied on top of the overlay, so the dark theme wins and
        // isLightTheme reads false.
        Context themed = ThemeOverlays.createOverlayContext(context, both, 0, 0);
        assertNotSame(context, themed);
        assertEquals(false, bool(themed, R.attr.isLightTheme));
    }

    private static boolean bool(Context context, int attr) {
        // Resolves a single attribute against the context's theme, with false when the attribute
        // is unset. recycle hands the TypedArray back to the system.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        boolean value = values.getBoolean(0, false);
        values.recycle();
        return value;
    }
}
