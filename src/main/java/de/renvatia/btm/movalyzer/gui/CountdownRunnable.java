/*
 * Runs on a background thread for each freeze-button click and talks to the UI only through the
 * controller's handler. The label decides the mode: "Restart" resumes the surface, and any other
 * label starts a countdown that ends by pausing it. Example with pauseSeconds 3: labels "t = -3
 * s", "t = -2 s", "t = -1 s" arrive one second apart, then "Restart" with the surface paused and
 * the flash. One second later the button becomes clickable again.
 */
package de.renvatia.btm.movalyzer.gui;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

class CountdownRunnable implements Runnable {

    final FreezeClickListener listener;

    CountdownRunnable(FreezeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if("Restart".equals(listener.controller.label)) {
            listener.surface.resume();
            listener.controller.label = "Pause";
            // arg1 = 1 makes the button clickable again, on the handler's UI thread.
            listener.controller.handler.sendMessage(listener.controller.handler.obtainMessage(0, 1, 0));
        } else {
            // A pause time of zero or below skips the countdown and pauses at once.
            while (listener.remainingSeconds > 0) {
                listener.controller.label = "t = -" + (listener.remainingSeconds--) + " s";
                // A fresh Message has arg1 0, so the button stays unclickable during the
                // countdown.
                listener.controller.handler.sendMessage(new Message());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The interruption is only logged, and the countdown goes on.
                    Log.d("FreezeController", "Interrupted while sleeping", e);
                }
            }
            listener.controller.label = "Restart";
            Message message = new Message();
            Bundle data = new Bundle();
            // The "freeze" key tells handleMessage to run the flash and the button fade-in.
            data.putChar("freeze", '1');
            message.setData(data);
            listener.surface.pause();
            listener.controller.handler.sendMessage(message);
            try {
                // Waits out the one-second flash before the button is enabled again.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.d("FreezeController", "Interrupted while sleeping", e);
            }
            // Restores the full countdown for the next click.
            listener.remainingSeconds = listener.pauseSeconds;
            listener.controller.handler.sendMessage(listener.controller.handler.obtainMessage(0, 1, 0));
        }
    }
}
