/*
 * Main screen of the motion analyzer: it places an ad banner and, once the first ad load succeeds
 * or fails, builds a four-tab pager and starts the sensor pipeline. A SampleDispatcher over the
 * MotionSensor runs on its own thread and is registered with the UpdateAllocator application
 * object. A SensorSampler and a BufferConsumer share one SampleBuffer, each on its own thread, and
 * the consumer is handed an UpdateHandler whose messages make the allocator notify its listeners.
 * applySettings rebuilds the sampler and consumer from saved preferences, and onDestroy stops all
 * three threads and then the sensor.
 */
package de.renvatia.btm.movalyzer.gui;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

import de.renvatia.btm.movalyzer.R;
import sensor.signal.BufferConsumer;
import sensor.signal.MotionSensor;
import sensor.signal.SampleBuffer;
import sensor.signal.SampleDispatcher;
import sensor.signal.SensorSampler;

import java.lang.ref.WeakReference;

/**
 * Spectral analyzer app for Android
 */
public class Acceloremeter extends FragmentActivity {
	private GraphPagerAdapter pagerAdapter;
	private UpdateAllocator allocator;
	private BufferConsumer consumer;
	private MotionSensor motionSensor;
	private SensorSampler sampler;
	private Thread samplerThread;
	private Thread consumerThread;
	private Thread sensorThread;
	private AdView adView;
	private ViewPager pager;
	/**
	 * Factor for the buffer length, also passed to sampler and consumer; the default 4 gives
	 * SampleBuffer(64 * 4 = 256). Replaced by the "resolution" preference when one is stored.
	 */
	private int resolution = 4;
	/**
	 * Handed to the allocator on each applySettings; stays 40 until a "zoom" preference exists.
	 */
	private double zoom = 40;
	/**
	 * Passed to every new BufferConsumer; 0.0 unless the "boundary" preference is set.
	 */
	private double boundary = 0.0;

	private void setupUi() {
		pager = findViewById(R.id.pager);
		TabLayout tabs = findViewById(R.id.tab_layout);
		// With this behavior only the fragment of the visible page reaches the resumed state.
		pagerAdapter = new GraphPagerAdapter(getSupportFragmentManager(), GraphPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		pager.setAdapter(pagerAdapter);
		tabs.setupWithViewPager(pager);

		int primaryIcon = R.drawable.ic_tab_x_axis;
		int secondaryIcon = R.drawable.ic_tab_y_axis;

		// The first two tabs swap icons whenever the screen is not in portrait.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			primaryIcon = R.drawable.ic_tab_y_axis;
			secondaryIcon = R.drawable.ic_tab_x_axis;
		}

		// getTabAt returns null for a missing index, so the adapter must provide at least four
		// pages for these calls.
		TabLayout.Tab xAxisTab = tabs.getTabAt(0);
		xAxisTab.setIcon(primaryIcon);
		xAxisTab.setText("X-Axis");

		TabLayout.Tab yAxisTab = tabs.getTabAt(1);
		yAxisTab.setIcon(secondaryIcon);
		yAxisTab.setText("Y-Axis");

		TabLayout.Tab zAxisTab = tabs.getTabAt(2);
		zAxisTab.setIcon(R.drawable.ic_tab_z_axis);
		zAxisTab.setText("Z-Axis");

		TabLayout.Tab settingsTab = tabs.getTabAt(3);
		settingsTab.setIcon(android.R.drawable.ic_menu_preferences);
		settingsTab.setText("Settings");

		// The application object must be an UpdateAllocator, otherwise this cast throws
		// ClassCastException.
		allocator = (UpdateAllocator) getApplication();

		SampleDispatcher dispatcher = new SampleDispatcher(motionSensor);
		sensorThread = new Thread(dispatcher);
		sensorThread.start();

		// notifyAll may only be called while holding the allocator's monitor; it wakes any thread
		// blocked in wait() on the allocator once the dispatcher is set.
		synchronized (allocator) {
			allocator.setSensorReader(dispatcher);
			allocator.notifyAll();
		}

		// applySettings starts the sampler and consumer threads, so they run only after the
		// dispatcher thread is up and registered.
		applySettings();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		motionSensor = new MotionSensor(this);

		MobileAds.initialize(this);

		FrameLayout adContainer = findViewById(R.id.publisherAdView);

		adView = new AdView(this);

		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// A missing setting gives null, which compares unequal, so only the exact text "true"
		// counts.
		boolean inTestLab = "true".equals(Settings.System.getString(getContentResolver(), "firebase.test.lab"));
		boolean isEmulator = adRequest.isTestDevice(this) || inTestLab;
		// A one-element array lets the anonymous listener below change the flag, since captured
		// locals must be effectively final.
		final boolean[] showAds = {true};

		if (isEmulator) {
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
		} else {
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
		}

		adContainer.addView(adView);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e("Acceloremeter", "Error loading ad. Error code=" + errorCode);
				// The flag limits setupUi to one run, whichever callback fires first and however
				// often it fires; a second run would start another dispatcher thread.
				if (showAds[0]) {
					setupUi();
					showAds[0] = false;
				}
			}

			@Override
			public void onAdLoaded() {
				if (showAds[0]) {
					setupUi();
					showAds[0] = false;
				}
			}
		});

		new ConsentHelper(this, adView)
				.requestConsentInfo();
	}

	/**
	 * Listeners are cleared first, so a late UpdateHandler message finds an empty list while the
	 * workers shut down.
	 */
	@Override
	public void onDestroy() {
		((UpdateAllocator) getApplication()).clearListeners();

		// Each worker is interrupted and joined in turn; the sampler and the consumer stop before the
		// sensor dispatcher they read from.
		if (samplerThread != null) {
			samplerThread.interrupt();

			try {
				samplerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();

				// Catching InterruptedException clears the thread's flag, so it is set again for
				// the caller.
				Thread.currentThread().interrupt();
			}
		}

		if (consumerThread != null) {
			consumerThread.interrupt();

			try {
				consumerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();

				Thread.currentThread().interrupt();
			}
		}

		if (sensorThread != null) {
			sensorThread.interrupt();

			try {
				sensorThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (allocator != null) {
			// The application object outlives this activity, so the stopped dispatcher is dropped
			// from it.
			allocator.setSensorReader(null);
		}
		motionSensor.stop();

		super.onDestroy();
	}

	/**
	 * Reads the saved settings, stops any running sampler and consumer, resets the shared spectra
	 * and zoom, then starts a fresh pair over a new buffer. Settings that are absent keep their
	 * current field values.
	 */
	public void applySettings() {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String resPref = defaultSharedPreferences.getString("resolution", null);
		String boundPref = defaultSharedPreferences.getString("boundary", null);
		String zoomPref = defaultSharedPreferences.getString("zoom", null);
		String orientationPref = defaultSharedPreferences.getString("orientation", null);

		if (orientationPref != null) {
			int orientation = Integer.valueOf(orientationPref);
			// A stored "0" requests landscape; any other number requests portrait.
			if (orientation == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		if (zoomPref != null) {
			zoom = Double.valueOf(zoomPref);
		}

		if (boundPref != null) {
			boundary = Double.valueOf(boundPref);
		}

		if (resPref != null) {
			try {
				// A non-numeric value such as "abc" is logged and the previous resolution stays.
				resolution = Integer.valueOf(resPref);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// Both old workers must have finished before the new buffer and consumer replace them, so
		// each is interrupted and joined.
		if (samplerThread != null) {
			samplerThread.interrupt();

			try {
				samplerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (consumerThread != null) {
			consumerThread.interrupt();

			try {
				consumerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (allocator == null) {
			allocator = ((UpdateAllocator) getApplication());
		}

		// Nulled so the listeners notified below show no spectrum computed under the old settings.
		allocator.setXSpectrum(null);
		allocator.setYSpectrum(null);
		allocator.setZSpectrum(null);

		// setZoom also sets the allocator's active flag to true.
		synchronized (allocator) {
			allocator.setZoom(zoom);
		}

		// Listeners therefore see the new zoom, null spectra and active true; the flag is cleared
		// right after.
		allocator.notifyListeners();
		allocator.setActive(false);

		// Buffer length scales with resolution: 4 gives 256, 8 gives 512.
		SampleBuffer buffer = new SampleBuffer(64 * resolution);
		consumer = new BufferConsumer(
				new UpdateHandler(allocator),
				allocator,
				buffer,
				resolution,
				boundary
		);
		sampler = new SensorSampler(motionSensor, buffer, consumer, resolution);
		samplerThread = new Thread(sampler);
		consumerThread = new Thread(consumer);

		// The consumer starts before the sampler so it is waiting by the time the first
		// samples are written.
		consumerThread.start();
		samplerThread.start();

		// Looked up here in case this runs before setupUi has stored it.
		if (pager == null) {
			pager = findViewById(R.id.pager);
		}

		// Keeps the display awake unless the "screen" preference is false; it defaults to true.
		pager.setKeepScreenOn(defaultSharedPreferences.getBoolean("screen", true));
	}

	/**
	 * Static, so the handler holds no hidden reference to the activity; the no-argument
	 * constructor binds it to the looper of the thread that creates it.
	 */
	static class UpdateHandler extends Handler {
		private final WeakReference<UpdateAllocator> allocatorRef;

		UpdateHandler(UpdateAllocator allocator) {
			super();

			// Only a weak reference is kept; once the allocator is gone, messages are ignored.
			allocatorRef = new WeakReference<>(allocator);
		}

		/**
		 * Handler to trigger GUI update
		 */
		@Override
		public void handleMessage(Message msg) {
			UpdateAllocator allocator = allocatorRef.get();

			if (allocator != null) {
				allocator.notifyListeners();
			}
		}
	}
}
