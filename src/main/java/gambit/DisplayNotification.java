/*
 * Posts one status-bar notification built from the extras of the intent that started the service,
 * then stops itself. onStartCommand reads the ID, icon, title, text and the class name of the
 * activity to open, wraps an intent for that activity in a PendingIntent, and takes the defaults
 * flags, vibration pattern and sound path from three protected hooks that subclasses can override.
 * Binding instead returns a LocalBinder, whose getService hands the same-process client this
 * instance.
 */
package gambit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class DisplayNotification extends Service {

	/**
	 * Lets a client in the same process reach the service object directly through the binder, with
	 * no IPC marshalling.
	 */
	public class LocalBinder extends Binder {
        DisplayNotification getService() {
            return DisplayNotification.this;
        }
    }
	
	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// notifID serves as both the PendingIntent request code and the notify ID, so a second
		// start with the same ID replaces the earlier notification rather than adding one.
		int notifID = intent.getExtras().getInt("NotifID");
		int notifIcon = intent.getExtras().getInt("NotifIcon");
		String notifTitle = intent.getExtras().getString("NotifTitle");
		String notifText = intent.getExtras().getString("NotifText");
		String activity_name = intent.getExtras().getString("GameActivity");
		
		 try {
			 	// activity_name must be a fully qualified class name that this service's class
			 	// loader can find; if it is not, the lookup throws, the catch below logs it and no
			 	// notification appears.
			 	Intent intentToLaunch = new Intent(getBaseContext(), getClassLoader().loadClass(activity_name));
			 	// Lets the opened activity tell which notification launched it; the request code keeps
			 	// each notification's pending intent, and so its extras, apart.
			 	intentToLaunch.putExtra("NotifID", notifID);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, notifID, intentToLaunch, 0);
				@SuppressWarnings("deprecation")
				Notification notif = new Notification(notifIcon, notifTitle, System.currentTimeMillis());
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				String soundFilePath = getSoundFilePath();
				long[] vibroPattern = getVibroPattern();
				// OR-ing keeps any default flags already set and adds those from the hook, which
				// in the base class is only DEFAULT_SOUND.
				notif.defaults |= getDefaults();
				
				notif.setLatestEventInfo(this, notifTitle, notifText, pendingIntent);
				
				// The sound is only overridden when the hook returns a path; the base hook returns
				// null, so nothing is set here.
				if(soundFilePath != null)
					notif.sound =  Uri.parse(soundFilePath); 
				if(vibroPattern != null)
					notif.vibrate = vibroPattern;

		
				nm.notify(notifID, notif);
		 }
		 catch(Exception e)
		 {
			 // Any exception from the block ends up here, not only a failed class lookup, and the
			 // service still stops below.
			 Log.e(BaseHelper.TAG, "There was an error while showing notification. Possibly GameActivity was not found");
		 }
		 
		 // One notification per start command; the service does not stay running between requests.
		 stopSelf();
		 return START_STICKY_COMPATIBILITY;
	}
	
	protected long[] getVibroPattern() {
		// Read as delay, on, off, on: wait 100 ms, vibrate 250 ms, pause 100 ms, vibrate 500 ms.
		return new long[]{100, 250, 100, 500}; 
	}
	
	protected int getDefaults() {
		return Notification.DEFAULT_SOUND;
	}
	
	protected String getSoundFilePath() {
		//There is no custom sound file by default
		return null;
	}
	
}
