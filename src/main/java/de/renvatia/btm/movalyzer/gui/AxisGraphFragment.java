/*
 * Shows one sensor axis as a graph page inside the pager. Configuration comes from the fragment
 * arguments, and each entry point calls initConfig when config is still null. onCreateView
 * inflates the layout and onActivityCreated binds the views and registers with the application
 * object, cast to UpdateAllocator. Each onUpdate from the allocator then pushes this axis's
 * spectrum, peak, boundary and zoom into the AxisSurface. onStart and onStop add and remove the
 * listener, and onResume and onPause show and hide the surface.
 */
package de.renvatia.btm.movalyzer.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.renvatia.btm.movalyzer.R;

import sensor.signal.FloatQueue;
import sensor.signal.PeakDetector;
import sensor.signal.SampleDispatcher;

public class AxisGraphFragment extends Fragment implements UpdateListener {

    /**
     * Holds the layout, surface, text view and progress bar resource ids of one page together with
     * its axis; it is built only by initConfig.
     */
    public static class GraphConfig {
        private int layoutId;
        private int surfaceId;
        private int textViewId;
        private int progressBarId;
        private Axis axis;

        public GraphConfig(int layoutId, int surfaceId, int textViewId, int progressBarId, Axis axis) {
            this.layoutId = layoutId;
            this.surfaceId = surfaceId;
            this.textViewId = textViewId;
            this.progressBarId = progressBarId;
            this.axis = axis;
        }
    }

    public enum Axis {
        X_AXIS,
        Y_AXIS,
        Z_AXIS
    }

    /**
     * The application object, set in onActivityCreated; it is null before then, which is why
     * onDestroy checks it.
     */
    private UpdateAllocator allocator;
    private AxisSurface axisSurface;
    private TextView textView;
    private GraphConfig config;
    private UpdateTimer updateTimer;
    private FreezeController freezeController;

    /**
     * Any axis other than X or Y falls through to the Z queue. This runs on the UI thread or on
     * the waiting background thread, whichever first sees a sensor reader.
     */
    private void applyCurrentValues() {
        SampleDispatcher dispatcher = allocator.getSensorReader();
        FloatQueue queue = (config.axis.equals(Axis.X_AXIS)) ?  dispatcher.getXQueue() : (config.axis.equals(Axis.Y_AXIS) ? dispatcher.getYQueue() : dispatcher.getZQueue());
        axisSurface.setCurrentValues(queue);
    }

    /**
     * The arguments must hold all five keys that the factories write. A null bundle, or a missing
     * or unknown axis name, makes this throw. Each call also replaces the timer and the freeze
     * controller with new ones.
     */
    public void initConfig() {
        Bundle bundle = getArguments();

        int graph = bundle.getInt("graph");
        int surface = bundle.getInt("surface");
        int text = bundle.getInt("textView");
        int progressBar = bundle.getInt("progressBar");
        String axisName = bundle.getString("axis");
        config = new GraphConfig(graph, surface, text, progressBar, Axis.valueOf(axisName));
        updateTimer = new UpdateTimer(config.axis);
        freezeController = new FreezeController(config.axis);

    }

    @Override
    public void onResume() {
        super.onResume();
        axisSurface.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Adds back the listener that onStop removed; removing it first keeps it from being added twice.
        allocator.removeListener(this);
        allocator.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops updates while the page is not shown; onStart adds the listener back, onDestroy removes it
        // again, and removing twice is tolerated only if the allocator allows it.
        allocator.removeListener(this);
    }

    @Override
    public void onUpdate(UpdateEvent event) {
        // Events from any other UpdateEvent type are ignored.
        if(event instanceof UpdateAllocator) {
            if(config == null) {
                initConfig();
            }
            // Each page shows the spectrum of its own axis.
            axisSurface.setValues(config.axis.equals(Axis.X_AXIS) ? allocator.getXSpectrum() : (config.axis.equals(Axis.Y_AXIS) ? allocator.getYSpectrum() : allocator.getZSpectrum()));
            // Until a processor exists, the surface keeps its previous peak and boundary.
            if(allocator.getProcessor() != null) {
                PeakDetector peakDetector = allocator.getProcessor();
                double peak = config.axis.equals(Axis.X_AXIS) ? peakDetector.getXPeak() : (config.axis.equals(Axis.Y_AXIS) ? peakDetector.getYPeak() : peakDetector.getZPeak());
                axisSurface.setMaxFreq(peak);
                axisSurface.setLowerBoundary(peakDetector.getBoundary());
            }
            if(allocator.isActive()) {
                // Zoom is read under the application's monitor, the same lock the waiting thread
                // in onActivityCreated uses.
                synchronized (allocator) {
                    axisSurface.setZoom(allocator.getZoom());
                }
            }
            // Counts one completed update for the timing log.
            updateTimer.tick();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(config == null) {
            initConfig();
        }
        // Views come from getView(), so this must run after onCreateView has inflated the layout.
        axisSurface = getView().findViewById(config.surfaceId);
        freezeController.bind(getView(), axisSurface);
        textView = getView().findViewById(config.textViewId);
        ProgressBar progressBar = getView().findViewById(config.progressBarId);
        // The spinner is shown at once and is handed to the surface below, together with the text
        // view.
        progressBar.setIndeterminate(true);
        progressBar.setBackground(getResources().getDrawable(R.drawable.progress_circular_background_small, null));
        progressBar.setEnabled(true);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
        // The application class must implement UpdateAllocator, or this cast throws
        // ClassCastException.
        allocator = (UpdateAllocator) getActivity().getApplication();
        allocator.addListener(this);
        axisSurface.setProgressBar(progressBar);
        axisSurface.setTextView(textView);
        // The handler is set on the class, so every page shares the one created last. It is
        // created here on the UI thread and so posts to that thread.
        AxisSurface.setHandler(new Handler());
        axisSurface.setZoom(allocator.getZoom());
        // With no sensor reader yet, a background thread waits on the application until the reader
        // exists, then applies the queues; a notify that comes before the wait is not missed.
        if(allocator.getSensorReader() == null) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        synchronized (allocator) {
                            while(allocator.getSensorReader() == null) {
                                allocator.wait();
                            }
                        }
                        applyCurrentValues();

                    } catch (InterruptedException e) {
                        // Sets the interrupt flag again; the queues are then never applied,
                        // because the exception skips applyCurrentValues.
                        interrupt();
                    }
                }
            };
            t.start();
        } else {
            applyCurrentValues();
        }

        // Timing windows start here, after registration, so the first window may include updates
        // that arrived during setup.
        updateTimer.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(config == null) {
            initConfig();
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(config.layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(allocator != null) {
            allocator.removeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches onResume, so a surface is only visible while its page is in the resumed state.
        axisSurface.setVisibility(View.INVISIBLE);
    }

}
