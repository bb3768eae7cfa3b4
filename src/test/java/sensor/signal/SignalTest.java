/*
 * Unit tests of the sensor.signal classes on hand-built inputs: FFT magnitudes, peak detection
 * above a cutoff frequency, sample buffer sizing and shifting, and FloatQueue ordering and reuse.
 */
package sensor.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignalTest {

    @Test
    public void fftPutsASineInItsBinWithItsAmplitudeAndDoesNotDoubleDc() {
        float[] input = new float[64];
        for (int i = 0; i < input.length; i++) {
            // Exactly five whole periods fit into 64 samples, so the sine falls entirely into bin
            // 5 with no leakage. The constant 2 lands in bin 0.
            input[i] = 2 + 3 * (float) Math.sin(2 * Math.PI * 5 * i / input.length);
        }
        float[] magnitude = Fft.fft(input);
        // 64 samples give 32 magnitudes. Bin 0 reads 2 rather than 4, so the DC term is not
        // doubled as the other bins are.
        assertEquals(32, magnitude.length);
        assertEquals(2, magnitude[0], 1e-3);
        assertEquals(3, magnitude[5], 1e-3);
        for (int i = 1; i < magnitude.length; i++) {
            if (i != 5) {
                assertEquals("bin " + i, 0, magnitude[i], 1e-3);
            }
        }
    }

    @Test
    public void peakDetectorSearchesAboveTheCutoffAndOnlyForAClearPeak() {
        // As BufferConsumer builds it for resolution 2: 64 bins, a window of 64, bins of 0.5 Hz.
        float[] x = new float[64];
        x[2] = 9;
        x[10] = 5;
        float[] flat = new float[64];
        java.util.Arrays.fill(flat, 1);
        // At 0.5 Hz per bin, a cutoff of 2.0 Hz is bin 4. The peak at bin 2 (1 Hz) lies below it,
        // so bin 10 wins: 10·0.5 = 5 Hz. The flat y and all-zero z give no clear peak, so both
        // read 0.
        PeakDetector detector = new PeakDetector(x, flat, new float[64], 2, 64, 64, 2.0);
        assertEquals(4, detector.getBoundary());
        assertEquals(5.0, detector.getXPeak(), 1e-9);
        assertEquals(0.0, detector.getYPeak(), 1e-9);
        assertEquals(0.0, detector.getZPeak(), 1e-9);

        // A cutoff of 0 still starts the search at bin 1, past DC, so bin 2 is found and reads 1
        // Hz.
        detector = new PeakDetector(x, flat, flat, 2, 64, 64, 0);
        assertEquals(1, detector.getBoundary());
        assertEquals(1.0, detector.getXPeak(), 1e-9);
    }

    @Test
    public void sampleBufferRoundsUpToAPowerOfTwoAndDiscardFirstShifts() {
        // 100 is rounded up to the next power of two, 128, while 4 is already a power of two and
        // stays 4.
        assertEquals(128, new SampleBuffer(100).getRawX().length);
        SampleBuffer buffer = new SampleBuffer(4);
        assertEquals(4, buffer.getBufZ().length);
        float[] raw = buffer.getRawY();
        for (int i = 0; i < raw.length; i++) {
            raw[i] = i;
        }
        buffer.copyRawToBuffers();
        // Shifts the raw samples left by one and keeps the last value in place. The buffer copy
        // made before the shift is unchanged.
        buffer.discardFirst(1);
        assertArrayEquals(new float[]{1, 2, 3, 3}, raw, 0);
        assertArrayEquals(new float[]{0, 1, 2, 3}, buffer.getBufY(), 0);
    }

    @Test
    public void floatQueuePollsNewestFirstAndReuseRecyclesTheOldest() {
        FloatQueue queue = new FloatQueue();
        // An empty queue, and one read past its end, gives Float.MIN_VALUE.
        assertEquals(Float.MIN_VALUE, queue.poll(), 0);
        queue.add(1);
        queue.add(2);
        queue.add(3);
        queue.rewind();
        assertArrayEquals(new float[]{3, 2, 1}, new float[]{queue.poll(), queue.poll(), queue.poll()}, 0);
        assertEquals(Float.MIN_VALUE, queue.poll(), 0);
        // reuse on the full queue of three overwrites the oldest value, 1, with 4, so the size
        // stays 3.
        queue.reuse(4);
        queue.rewind();
        assertArrayEquals(new float[]{4, 3, 2}, new float[]{queue.poll(), queue.poll(), queue.poll()}, 0);
        assertEquals(3, queue.getSize());
    }
}
