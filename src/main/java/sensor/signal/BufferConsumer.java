/*
 * Worker loop that waits on the shared SampleBuffer monitor and, on each wake, turns the three
 * buffered axes into magnitude spectra. It feeds them to a PeakDetector that is built on the first
 * pass and given new arrays afterwards. It then hands the detector and the spectra to the
 * UpdateAllocator and posts an empty message to the handler. Only a notify on the same buffer
 * object while this thread is waiting wakes it.
 */
package sensor.signal;

import android.os.Handler;
import android.util.Log;

import de.renvatia.btm.movalyzer.gui.UpdateAllocator;

public class BufferConsumer implements Runnable {
    
	private PeakDetector detector;
    private final SampleBuffer buffer;
    private float[] spectrumX;
    private float[] spectrumY;
    private float[] spectrumZ;
    private boolean cancelled = false;
    private UpdateAllocator allocator;
    private Handler handler;
    private double cutoff;
    private int scale;
    
    public BufferConsumer(
          Handler handler, 
          UpdateAllocator allocator, 
          SampleBuffer buffer, 
          int scale, 
          double cutoff
    ){
            this.handler = handler;
            this.allocator = allocator;
            this.buffer = buffer;
            this.scale = scale;
            this.cutoff = cutoff; // cutoff/movable lower bound
    }
    
    public void run() {
        while(!Thread.currentThread().isInterrupted()){
        	synchronized(this.buffer) {
            	try { 
            		// The wait is made with the buffer's monitor held, as Object.wait requires; an
            		// interrupt restores the flag, and one more pass runs before the loop test
            		// sees it.
            		buffer.wait();
            	}
                catch (Exception e) {
                   if(e instanceof InterruptedException)
                        Thread.currentThread().interrupt();
                   else
                        Log.e("BufferConsumer", "Error while waiting.", e);
                }
            }
        	
             // Spectra are half the buffer length, matching the single-sided magnitude Fft
             // returns; each pass fills new arrays, so the UI keeps reading the ones handed over
             // before.
             this.spectrumX = new float[buffer.getBufX().length / 2];
             this.spectrumY = new float[buffer.getBufX().length / 2];
             this.spectrumZ = new float[buffer.getBufX().length / 2];
            // Copying is required because Fft returns the same static magnitude array on every
            // call; without it, all three spectra would end up holding the Z result.
            System.arraycopy(Fft.fft(buffer.getBufX()), 0, spectrumX, 0, spectrumX.length);
            System.arraycopy(Fft.fft(buffer.getBufY()), 0, spectrumY, 0, spectrumY.length);
            System.arraycopy(Fft.fft(buffer.getBufZ()), 0, spectrumZ, 0, spectrumZ.length);
            if(detector == null) {
            	// The window size is scale*64/2, so scale 4 gives 128; the cutoff becomes the
            	// lowest bin index the detector searches.
            	detector = new PeakDetector(spectrumX, spectrumY, spectrumZ, scale, spectrumX.length, (scale * 64 / 2), cutoff);
            }
            else {
            	detector.setSpectra(spectrumX, spectrumY, spectrumZ);
            }
            
            // The allocator is filled before the message is sent, so the handler side reads this
            // pass's detector and spectra.
            if(!cancelled){
            	allocator.setProcessor(detector);
            	allocator.setXSpectrum(spectrumX);
            	allocator.setYSpectrum(spectrumY);
            	allocator.setZSpectrum(spectrumZ);
                handler.sendMessage(handler.obtainMessage());  
            }
        }
    }
}
