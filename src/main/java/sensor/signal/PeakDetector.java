/*
 * Finds the dominant frequency of each axis from magnitude spectra. Each getter reruns the search
 * on the arrays currently held, which setSpectra replaces, and converts the winning bin to a
 * frequency. The boundary set by updateBoundary skips the low bins below the cutoff.
 */
package sensor.signal;

public class PeakDetector {
	
	private float[] xSpectrum;
	private float[] zSpectrum;
	private float[] ySpectrum;
	private float scale;
	private float length;	
	private float windowSize;
	private float xPeak;
	private float yPeak;
	private float zPeak;
	private int boundary;
	
	public PeakDetector(float[] x, float[] y, float[] z, float scale, int length, int windowSize, double cutoff){
		this.xSpectrum = x;
		this.zSpectrum = z;
		this.ySpectrum = y;
		this.scale = scale;
		this.length = length;
		this.windowSize = windowSize;
		updateBoundary(cutoff);
	}
	
	// strongest bin above the boundary, or 0 if it is not clearly above the average
	private float findPeakBin(float[] spectrum, float limit) {
		
		 if (boundary == 0)
		 		boundary = 1;
		 
		 double binValue = 0;
		 float bin = 0;
		 
		 for(int i = boundary; i < limit; i++) {
			 if(spectrum[i] > binValue) {
				 binValue = spectrum[i];
				 bin = i;
			 }
		 }
		 
		 // The peak must exceed three times the average, which leaves bin 0 out of the sum but
		 // still divides by the full length. For example, [9,1,1,10] averages 3, and 10 > 9, so
		 // bin 3 is returned.
		 if(binValue > average(spectrum) * 3)
			 return bin;
		 else
			 return 0;
	     
	}
	
	private double average(float[] spectrum) {
		double sum = 0;
	    for(int i = 1; i < spectrum.length; i++){
	    	 sum = sum + spectrum[i];    	 	
	    }
	    
	    return sum / spectrum.length;
	}
	
	public void updateXPeak(){
		int peakBin = (int) findPeakBin(xSpectrum, length);
		// scale is a float, so the division keeps fractions: bin 20 with scale 4, window 128 and
		// length 512 gives 5*0.25 = 1.25.
		xPeak = (peakBin / scale) * (windowSize / length);		
	}
	
	public void updateYPeak(){
		int peakBin = (int) findPeakBin(ySpectrum, length);		
		yPeak = (peakBin / scale) * (windowSize / length);
	}
	
	public void updateZPeak(){
		int peakBin = (int) findPeakBin(zSpectrum, length);		
		zPeak = (peakBin / scale) * (windowSize / length);
	}
	
	public double getXPeak(){
		updateXPeak();
		return this.xPeak;
	}
	
	public double getYPeak(){
		updateYPeak();
		return this.yPeak;
	}
	
	public double getZPeak(){
		updateZPeak();
		return this.zPeak;
	}

	public int getBoundary(){
		return this.boundary;
	}
	
	public void updateBoundary(double cutoff) {
		// This inverts the peak formula; cutoff 1.0 with scale 4, window 128 and length 512 gives
		// 4/0.25 = 16. The floor of 1 keeps bin 0 out of every search.
		boundary = (int)((cutoff * scale) / (windowSize / length));
		if (boundary == 0)
			boundary = 1;
		System.out.println("Boundary="+boundary);
	}

	public void setSpectra(float[] x, float[] y, float[] z) {
		this.xSpectrum = x;
		this.ySpectrum = y;
		this.zSpectrum = z;
		
	}
}
