/*
 * Producer that writes accelerometer readings into the buffer's raw arrays every 15 ms until
 * blockCount*64 samples are held. It then copies them to the snapshot arrays and notifies the
 * consumer under the buffer lock. After that it drops the 16 oldest samples and keeps writing, so
 * each later snapshot shares all but 16 samples with the one before.
 */
package sensor.signal;

public class SensorSampler implements Runnable {

	private final SampleBuffer buffer;
    private MotionSensor sensors;
    private int blockCount;
    private int writeIndex;
    private float[] outX;
    private float[] outY;
    private float[] outZ;
    private int limit = -1;
    private boolean firstSample;
    
    private long lastTime = 0;
    private long elapsed = 0;
    
    public SensorSampler(MotionSensor sensors, SampleBuffer buffer, BufferConsumer consumer, int size){
    	this.sensors = sensors;
    	this.buffer = buffer;
    	this.blockCount = size;
	this.writeIndex = 0;
    }
    
    private void sampleLoop() {
            while(!Thread.currentThread().isInterrupted()){
                  if (limit == -1){
                	  // The limit must not exceed the raw array length; blockCount 16 gives 1024,
                	  // which fits SampleBuffer(1024).
                	  limit = blockCount * 64;
                	  outX = buffer.getRawX();
                      outY = buffer.getRawY();
                      outZ = buffer.getRawZ();
                  }
                  
                  if(lastTime !=0)
                	  elapsed = System.currentTimeMillis() - lastTime;
                  
                  // Time spent since the last block ended is taken off the first sleep, and the
                  // cap at 15 keeps that sleep from going negative.
                  if(elapsed > 15)
                	  elapsed = 15;
                  
                  firstSample = true;
                 
                  long window = System.currentTimeMillis();
                  while(writeIndex < limit) {
                	  try {
                	     if(firstSample){
                	    	 Thread.sleep(15-elapsed);
                	    	 firstSample = false;
                	     }
                	     else{
                	    	 Thread.sleep(15);
                	     }
                	  } 
                	  catch (InterruptedException e) {
                          Thread.currentThread().interrupt();
                	  }
                	  
                      outX[writeIndex] = sensors.getAccelX();
                      outY[writeIndex] = sensors.getAccelY();
                      outZ[writeIndex++] = sensors.getAccelZ();
                  }
                  
                  lastTime = System.currentTimeMillis();
                  
                  // Copying and notifying under the lock the consumer waits on means it wakes to a
                  // complete snapshot.
                  synchronized (buffer) {
                          buffer.copyRawToBuffers();
                          buffer.notify();
                  }
                  
                  // writeIndex drops from limit to limit-16, so the next block gathers 16 new
                  // samples, about 240 ms.
                  buffer.discardFirst(16);
                  writeIndex -= 16;
            }
    }
    
    public void run(){
    	sampleLoop();
    }
    
}
