/*
 * Radix-2 FFT over a real input whose length must be a power of two, returning its single-sided
 * magnitude spectrum. The work arrays are static and reallocated only when the input length
 * changes. The returned array is therefore overwritten by the next call, and all callers share
 * that state.
 */
package sensor.signal;

public final class Fft {
	private static float[] real;
	private static float[] imag;
	private static float[] magnitude;

	private static int length;
	private static int levels;
	
	private static boolean needsInit = true;

	// reverses the lowest "levels" bits of index
	private static int reverseBits(int index) {
		int i, rev;

		rev = 0;
		for (i = 1; i <= levels; i++) {
			rev = (rev << 1) | (index & 1);
			index >>= 1;
		}

		return rev;
	}

	// radix-2 FFT, returns the single-sided magnitude spectrum
	static float[] fft(float[] input) {
		
		if(length != input.length)
			needsInit = true;
		
		length = input.length;

		// The number of butterfly levels is log2 of the length, for example 1024 gives 10.
		levels = (int) (Math.log(length) / Math.log(2));

		int i = 0, j = 0, k = 0;
		int n2 = length / 2;
		int shift = levels - 1;
		int p = 0;

		float c = 0.0f, s = 0.0f, t1 = 0.0f, t2 = 0.0f;

		if(needsInit){
			real = new float[length];
			imag = new float[length];
			magnitude = new float[length / 2];
			needsInit = false;
		}
		
		for (i = 0; i < length; i++) {
			real[i] = input[i];
			imag[i] = 0;
		}

		// Each level halves the span n2. The inner k++ walks the first half of a block, and the
		// outer k+n2 skips its second half; for a length of 8, the first level pairs 0..3 with
		// 4..7. The twiddle angle comes from the bit-reversed block index.
		for (i = 1; i <= levels; i++) {
			for (k = 0; k < length; k = k + n2) {
				for (j = 1; j <= n2; j++) {
					p = reverseBits(k >> shift);
					c = (float) (Math.cos(p * 6.2831855f / length));
					s = (float) (Math.sin(p * 6.2831855f / length));

					t1 = c * real[k + n2] + s * imag[k + n2];
					t2 = c * imag[k + n2] - s * real[k + n2];

					real[k + n2] = real[k] - t1;
					imag[k + n2] = imag[k] - t2;
					real[k] = real[k] + t1;
					imag[k] = imag[k] + t2;
					k++;
				}
			}

			shift--;
			n2 = n2 / 2;
		}

		// Results come out in bit-reversed order, and swapping only when j > i exchanges each pair
		// once.
		for (i = 0; i < length; i++) {
			j = reverseBits(i);
			if (j > i) {
				t1 = real[i];
				t2 = imag[i];
				real[i] = real[j];
				imag[i] = imag[j];
				real[j] = t1;
				imag[j] = t2;
			}
		}

		// Bin 0 is divided by the length, and the other bins are doubled to fold in the mirrored
		// half; a constant input of 1 over 8 samples gives real[0] 8 and magnitude[0] 1.
		magnitude[0] = (float) Math.sqrt(real[0] * real[0] + imag[0] * imag[0]) / length;
		for (i = 1; i < length / 2; i++){
			magnitude[i] = 2 * (float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i]) / length;
		}
		
		return magnitude;

	}
}
