/*
 * Keeps the latest accelerometer reading for each axis, registering a listener at the fastest rate
 * as soon as it is constructed. The getters return whatever the listener last stored, which is 0
 * before the first event. After stop unregisters the listener, the values stay at their last
 * reading.
 */
package sensor.signal;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MotionSensor {

    private float accelX;
    private float accelY;
    private float accelZ;
    private SensorManager sensorManager;
    
    private SensorEventListener listener = new SensorEventListener(){
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		public void onSensorChanged(SensorEvent event) {
			// values[0], [1] and [2] are the x, y and z acceleration in m/s², as SensorEvent
			// defines them.
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				accelX = event.values[0];
				accelY = event.values[1];
				accelZ = event.values[2];
			}
		}
    };
    
    public MotionSensor(Activity activity){
    	sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
    	sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    public void stop() {
    	sensorManager.unregisterListener(listener);
    }
    
    public float getAccelX() {
          return accelX;
    }
    
    public float getAccelY() {
          return accelY;
    }
    
    public float getAccelZ() {
          return accelZ;
    }
}
