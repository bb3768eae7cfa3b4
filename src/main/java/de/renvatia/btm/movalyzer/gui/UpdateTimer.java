/*
 * Measures how often one axis page gets updates and logs the average time per update over each
 * window of ten ticks.
 */
package de.renvatia.btm.movalyzer.gui;

import android.util.Log;

public class UpdateTimer {

    private final AxisGraphFragment.Axis axis;
    private int counter = 0;
    /**
     * Stays 0 until start is called, so start must come before the first tick for the first
     * average to be meaningful.
     */
    private long startTime;

    UpdateTimer(AxisGraphFragment.Axis axis) {
        this.axis = axis;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void tick() {
        // The tenth tick logs and resets, so each window covers 10 ticks and is divided by 10.
        if(counter == 9) {
            long endTime = System.currentTimeMillis();
            // Example: ten ticks over 2500 ms log 250.0.
            double avgTimeInMillis = ((double) (endTime-startTime)/10);
            Log.d("UpdateTimeMeasurement", axis.toString() + ": Time for Update = " + avgTimeInMillis);
            startTime = System.currentTimeMillis();
            counter = 0;
        } else {
            counter++;
        }
    }

}
