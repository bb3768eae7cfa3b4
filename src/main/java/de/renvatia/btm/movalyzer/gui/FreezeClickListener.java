package de.renvatia.btm.movalyzer.gui;

import android.view.View;

/**
 * Starts a countdown thread for each click; the button is made unclickable at once, until the thread
 * has paused or resumed the surface.
 */
class FreezeClickListener implements View.OnClickListener {

    final FreezeController controller;
    final int pauseSeconds;
    final AxisSurface surface;
    /**
     * Shared with the countdown thread, which counts it down and then resets it.
     */
    int remainingSeconds;

    FreezeClickListener(FreezeController controller, int pauseSeconds, AxisSurface surface) {
        this.controller = controller;
        this.pauseSeconds = pauseSeconds;
        this.surface = surface;
        this.remainingSeconds = pauseSeconds;
    }

    @Override
    public void onClick(View v) {
        v.setClickable(false);
        CountdownRunnable runnable = new CountdownRunnable(this);
        Thread t = new Thread(runnable);
        t.start();
    }
}
