/*
 * Hosts the game on screen. onCreate registers the activity with BaseHelper as activity and
 * context, syncs OpenUDID, builds the GambitView through the overridable createView and registers
 * that view too. Lifecycle events go to collaborators: start and stop toggle external storage
 * watching, pause and resume toggle the accelerometer listener and the view, and Back is passed to
 * the view. Destroying the activity ends the whole process.
 */
package gambit;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import org.OpenUDID.OpenUDID_manager;

public class GambitActivity extends Activity {

    /**
     * Static, so it is shared with code that reaches the view without an activity instance.
     */
    protected static GambitView view;
    
    private SensorManager mSensorManager;
    
    public SensorListener mSensorListener = new SensorListener();
    
    /**
     * Keeps the latest accelerometer reading in public fields for other code to poll; events from
     * other sensor types are ignored.
     */
    public class SensorListener implements SensorEventListener{
		public float x;
		public float y;
		public float z;
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];
			}
		}		
	}

    @Override
    protected void onCreate(Bundle icicle) {
    	BaseHelper.setActivity(this);
    	BaseHelper.setContext(this);
        super.onCreate(icicle);
        try {
        	OpenUDID_manager.sync(this);
        } catch (SecurityException e) {
        	Log.e(BaseHelper.TAG, "Security exception: " + e);
        }
        
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        
        createView();
        BaseHelper.setView(view);
    }

    /**
     * Subclasses that override this must still assign the static view, because onCreate passes
     * that field to BaseHelper right after this call.
     */
    protected void createView() {
        view = new GambitView(this);
        setContentView(view);
    }
    
    @Override
	protected void onStart() {
    	super.onStart();
    	OsUtils.startWatchingExternalStorage();
	}
    
    @Override
	protected void onStop() {
    	super.onStop();
    	OsUtils.stopWatchingExternalStorage();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Readings stop while paused, so x, y and z keep the last values received before the
    	// pause.
    	mSensorManager.unregisterListener(mSensorListener);
    	view.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        view.onResume();
    }

    @Override
    public void onBackPressed() {
        view.onBack();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Heavy handed, but it ensures that everything is killed
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Returns one of the Surface.ROTATION_* values for the default display.
     */
    public int getRotation() {
        Display display = getWindowManager().getDefaultDisplay();

        return display.getRotation();
    }
}
