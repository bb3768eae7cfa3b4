/*
 * Holds three raw arrays that the sampler fills and three snapshot arrays that the consumer
 * analyses. All six are sized to the next power of two at or above the requested size, as Fft
 * needs; 1000 gives 1024. copyRawToBuffers takes a snapshot, and discardFirst slides the raw data
 * left.
 */
package sensor.signal;

public class SampleBuffer {
    private float[] rawX;
    private float[] rawY;
    private float[] rawZ;
    private float[] bufX;
    private float[] bufY;
    private float[] bufZ;
    
    public SampleBuffer(int size){
    	int pow = (int)Math.pow(2, Math.ceil(Math.log(size)/Math.log(2.0)));
        rawX = new float[pow];
        rawY = new float[pow];
        rawZ = new float[pow];
        bufX = new float[pow];
        bufY = new float[pow];
        bufZ = new float[pow];
    }
    
    public void copyRawToBuffers(){
    	System.arraycopy(this.rawX, 0, this.bufX, 0, rawX.length);
          System.arraycopy(this.rawY, 0, this.bufY, 0, rawY.length);
          System.arraycopy(this.rawZ, 0, this.bufZ, 0, rawZ.length);
    }
    
    public float[] getRawX(){
    	return rawX;
    }
    
    public float[] getBufX(){
    	return bufX;
    }
    
    public float[] getRawY(){
    	return rawY;
    }
    
    public float[] getBufY(){
    	return bufY;
    }
    
    public float[] getRawZ(){
    	return rawZ;
    }
    
    public float[] getBufZ(){
    	return bufZ;
    }
    
    /**
     * The last num slots keep their old values until the writer overwrites them.
     */
    public void discardFirst(int num) {
          for(int i = num; i < rawX.length; i++){
                  rawX[i - num] = rawX[i];
                  rawY[i - num] = rawY[i];
                  rawZ[i - num] = rawZ[i];
          }
          
    }
}
