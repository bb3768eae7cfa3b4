/*
 * Reads the motion sensor about every 15 ms and appends each axis to its own FloatQueue. Once the
 * queues are full, it recycles their oldest node instead, so their length stays fixed.
 */
package sensor.signal;

public class SampleDispatcher implements Runnable {
	
	private MotionSensor sensor;
	private FloatQueue xQueue = new FloatQueue();
	private FloatQueue yQueue = new FloatQueue();
	private FloatQueue zQueue = new FloatQueue();
	
	public SampleDispatcher(MotionSensor sensor){
		this.sensor = sensor;
	}
	
	public FloatQueue getXQueue(){
		return xQueue;
	}
	
	public FloatQueue getYQueue(){
		return yQueue;
	}
	
	public FloatQueue getZQueue(){
		return zQueue;
	}

	public void run() {
		while(!Thread.currentThread().isInterrupted()){
			// The size is checked before adding, so the queues settle at 1025 nodes; only the X
			// queue is checked, since all three grow in step.
			if(xQueue.getSize() <= 1024) {
				xQueue.add(sensor.getAccelX());
				yQueue.add(sensor.getAccelY());
				zQueue.add(sensor.getAccelZ());
			}
			else {
				xQueue.reuse(sensor.getAccelX());
				yQueue.reuse(sensor.getAccelY());
				zQueue.reuse(sensor.getAccelZ());
			}
			
             try {
            	 Thread.sleep(15);
             } catch (InterruptedException e) {
                     // Restoring the flag ends the outer loop at its next test.
                     Thread.currentThread().interrupt();
             }
			
		}
		
	}

}
