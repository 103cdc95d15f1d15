/*
 * Static bridge that gives the game's native side access to Android services: file paths, device
 * and install identifiers, scheduled notifications, dialogs, URL opening, connectivity, vibration
 * and screen size. Most methods fetch the current Activity or Context from BaseHelper on each
 * call, so BaseHelper must be set up first. init must run before addNotification or
 * removeNotification, because they use the alarm and notification managers it caches. The
 * external-storage flags stay false until updateExternalStorageState runs, either directly or
 * through the receiver that startWatchingExternalStorage registers. Dialog button presses are
 * reported back through native methods.
 */
package gambit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.amazon.ags.api.AmazonGamesClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.OpenUDID.OpenUDID_manager;

public class OsUtils {
	/**
	 * Icon resource id put into every scheduled notification's extras; it stays 0 unless other
	 * code assigns it.
	 */
	public static int notification_icon = 0;
	/**
	 * Both storage flags are changed only by updateExternalStorageState and read false until it
	 * first runs.
	 */
	private static boolean mExternalStorageAvailable = false;
	private static boolean mExternalStorageWriteable = false;
	private static BroadcastReceiver mExternalStorageReceiver;
	private static AlarmManager alarmManager;
	private static NotificationManager notificationManager;
	/**
	 * Carries only the notification action. Extras take no part in PendingIntent matching, so with
	 * the same request code this matches the intents built in addNotification and lets
	 * removeNotification find them.
	 */
	private static Intent notificationMask;
	
	/**
	 * Caches the system managers and the action intent. It must be called once the activity exists
	 * and before any notification is scheduled or cancelled, or those calls hit null fields.
	 */
	public static void init()
	{
		alarmManager = (AlarmManager) BaseHelper.getActivity().getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) BaseHelper.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMask = new Intent(BaseHelper.getActivity().getPackageName() + ".GameNotification");
	}

    /**
     * Looks up this package's sourceDir, the installed APK path. A lookup failure becomes a
     * RuntimeException because the caller cannot go on without the assets.
     */
    public static String getAPKPath(){
        String s = BaseHelper.getActivity().getApplication().getPackageName();
        PackageManager pm = BaseHelper.getActivity().getApplication().getPackageManager();
        ApplicationInfo ai;
        String sourceDir;

        try 
        {
            ai = pm.getApplicationInfo(s, 0);
            sourceDir = ai.sourceDir;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	e.printStackTrace();
        	throw new RuntimeException("Unable to locate assets, aborting...");
        }
        
        return sourceDir;
    }
    
    /**
     * Per-install random id kept in a file; see Installation.
     */
    public static String getUDID()
    {
		return Installation.id(BaseHelper.getContext());
	}
    
    /**
     * Returns the calling thread's id, or 0 if the lookup throws.
     */
    public static int getTid()
    {
    	int tid = 0;
    	try{
    		tid = android.os.Process.myTid();
    	}catch(Exception ex){
    		Log.e(BaseHelper.TAG,ex.getMessage());
    	}
    	return tid;
    }
    
    public static String getLanguage()
    {
    	return Locale.getDefault().getLanguage();
    }
    
    public static boolean isExternalStorageAvailable()
    {
    	return mExternalStorageAvailable;
    }

    public static boolean isExternalStorageWritable()
    {
    	return mExternalStorageWriteable;
    }

	/**
	 * Returns "" when the external files directory is null, for example when storage is not
	 * mounted, or when the call throws.
	 */
	public static String getExternalFilesStoragePath()
	{
		String path = "";
		try{
			File dir = BaseHelper.getContext().getExternalFilesDir(null);
			if(dir != null)
				path = dir.getAbsolutePath();
		}
		catch(Exception ex){
			//Do nothing
		}
				
		return path;
	}
	
	public static String getInternalFilesStoragePath()
	{
		String path = "";
		try{
			File dir = BaseHelper.getContext().getFilesDir();
			if(dir != null)
				path = dir.getAbsolutePath();
		}
		catch(Exception ex){
			//Do nothing
		}
		
		// Fallback when getFilesDir gave nothing: the path is built by hand, "/data" + "/data/" +
		// package + "/files", giving /data/data/<package>/files.
		if(path.equals(""))
		{
			String DATA_DIR;
			File dir = Environment.getDataDirectory();
			if(dir != null)
				DATA_DIR = dir.getAbsolutePath();
			else
				DATA_DIR = "/data";

			String PACKAGE_NAME = BaseHelper.getActivity().getPackageName();
			path = DATA_DIR + "/data/" + PACKAGE_NAME + "/files";
		}
				
		return path;
	}
    
    /**
     * Downloads and decodes an image, then copies its pixels into a buffer whose width and height
     * are rounded up to powers of two, after a 4-int header of padded width, padded height, real
     * width and real height. Pixels start at index 4 with a row stride of the padded width, so the
     * image sits top-left and the padding stays 0. Example: 300x200 gives 512x256, an array of
     * 131076 ints. Returns null on any exception, undecodable data, or a side of 1 pixel or less.
     */
    public static int[] loadImageFromURL(String link){
    	int[] pixels = null;
    	try {
    		 URL url = new URL(link);
    		 InputStream in = url.openConnection().getInputStream();
    		 Bitmap bitmap = BitmapFactory.decodeStream(in);
    		 in.close();
    		 if(bitmap != null)
    		 {
    			 int width = bitmap.getWidth();
	             int height = bitmap.getHeight();
	             if (width > 1 && height > 1) 
	             {
	            	 // Example: log2(300) is about 8.23, ceil gives 9, and 2^9 = 512.
	            	 int aimWidth = (int)Math.pow(2.0, Math.ceil(Math.log(width) / Math.log(2.0)) );
	            	 int aimHeight = (int)Math.pow(2.0, Math.ceil(Math.log(height) / Math.log(2.0)) );
	            	 pixels = new int[aimWidth*aimHeight+4];
	            	 bitmap.getPixels(pixels, 4, aimWidth, 0, 0, width, height);
	            	 pixels[0] = aimWidth;
	            	 pixels[1] = aimHeight;
	            	 pixels[2] = width;
	            	 pixels[3] = height;
	             }
    		 }
		} catch(Exception e) {
		    Log.e(BaseHelper.TAG, e.toString());
		}  
		return pixels;
    }
    
    /**
     * Returns the manifest versionName, or "0.0 Error" if the lookup throws.
     */
    public static String getVersionName() {
    	Activity activity = BaseHelper.getActivity();
    	String res;
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
		    res = pinfo.versionName;
		} catch (Exception ex) {
			Log.e(BaseHelper.TAG, ex.toString());
			res = "0.0 Error";
		}
		return res;
	}

    public static void vibrate(int ms) {
    	Vibrator vi = (Vibrator) BaseHelper.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    	vi.vibrate(ms);
    }
    
    /**
     * Milliseconds since boot, counting time spent in deep sleep.
     */
    public static long getUptimeMillis()
    {
    	return SystemClock.elapsedRealtime();
    }
    
    /**
     * Schedules a wall-clock alarm that fires a service intent carrying the notification details
     * as extras. With RTC_WAKEUP, `when` is epoch milliseconds and wakes the device. The id serves
     * as the PendingIntent request code and is also sent as NotifID, and removeNotification uses
     * it to cancel.
     */
    public static void addNotification(String title, String text, long when, int id) {
    	String package_name = BaseHelper.getActivity().getPackageName();

    	Intent i = new Intent(package_name + ".GameNotification");
    	i.putExtra("NotifID",id);
    	i.putExtra("NotifIcon",notification_icon);
    	i.putExtra("NotifText",text);
    	i.putExtra("GameActivity", package_name + ".GameActivity");
    	// With no title, falls back to the app's "app_name" string resource.
    	if(title != null && title.length() > 0)
    		i.putExtra("NotifTitle", title);
    	else
    	{
	    	Resources res = BaseHelper.getActivity().getResources();
	    	CharSequence name = res.getText(res.getIdentifier("app_name", "string", package_name));
	    	i.putExtra("NotifTitle",name);
    	}    	

        // AlarmManager replaces an earlier alarm with a matching PendingIntent, so reusing an id
        // reschedules instead of adding a second alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, PendingIntent.getService(BaseHelper.getContext(), id, i, 0));

        Log.i(BaseHelper.TAG, "Alarm is set with id " + id + " at " + when);
    }
    
    /**
     * Cancels both a notification already shown with this id and its pending alarm, so it works
     * whether or not the alarm has fired.
     */
    public static void removeNotification(int id) {
    	Log.i(BaseHelper.TAG,"Cancelling note with id "+ id);
    	notificationManager.cancel(id);
    	alarmManager.cancel(PendingIntent.getService(BaseHelper.getContext(), id, notificationMask, 0));
    	Log.i(BaseHelper.TAG,"Done!");
    }
    
    /**
     * Opens the URL in an app that handles ACTION_VIEW. If none can, startActivity throws and a
     * short toast is shown on the UI thread instead.
     */
    public static void openUrl(String url) {
    	final Activity activity = BaseHelper.getActivity();
    	try{
    		Intent browserIntent =  new Intent(Intent.ACTION_VIEW,
    	    		Uri.parse(url));
    		activity.startActivity(browserIntent);
    	}catch(Exception e1){
    		activity.runOnUiThread(new Runnable() {   			
    			public void run() {
    				Toast.makeText(activity.getApplicationContext(), "No suitable application found",Toast. LENGTH_SHORT).show();
    			}
    		});
    	}
    }
    
    /**
     * True only when an active network exists and reports both available and connected. Any
     * exception gives false.
     */
    public static boolean checkInternetConnection() {
    	Activity a = BaseHelper.getActivity();
    	boolean res = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm != null
			  && cm.getActiveNetworkInfo() != null
			  && cm.getActiveNetworkInfo().isAvailable()
			  && cm.getActiveNetworkInfo().isConnected() )
				res = true;
		} catch (Exception ex) {
			res = false;
		}
		
		return res;        
    }
    
    
    /**
     * Implemented in native code; called when the single button of showAlertDialog is pressed.
     */
    public static native void alertDialogResponse();
    /**
     * Builds a one-button dialog and shows it on the UI thread, so callers on other threads can
     * use it. It is not cancelable, so the back key cannot dismiss it and it closes through the
     * button.
     */
    public static void showAlertDialog(String title, String message, String label)
    {
    	final Activity activity = BaseHelper.getActivity();
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
    	builder.setNeutralButton(label, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				alertDialogResponse();
			}
		});

		activity.runOnUiThread(new Runnable() {   			
			public void run() {
				try
				{
					AlertDialog alert = builder.create();
					alert.setOwnerActivity(activity);
					alert.show();
				}
				catch(Exception e){
					Log.e("mygame", e.toString());
				}
			}
		});
    }
    
    /**
     * Native callback that gets the pressed button's index. The two-button dialog sends 0 for yes
     * and 1 for no; the three-button dialog sends 0, 1 and 2 for yes, neutral and no.
     */
    public static native void alertDialogQuestionResponse(int button_id);
    /**
     * Two-button question dialog, not cancelable and shown on the UI thread like showAlertDialog.
     */
    public static void showAlertDialogQuestion( String title, String message, String yes, 
    																String no )
    {
    	final Activity activity = BaseHelper.getActivity();
    	 
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
    	builder.setPositiveButton(yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				alertDialogQuestionResponse(0);
			}
		});
		
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int id) 
		    {
		    	alertDialogQuestionResponse(1);
		    }
		});

		activity.runOnUiThread(new Runnable() {   			
			public void run() {
				try
				{
					AlertDialog alert = builder.create();
					alert.setOwnerActivity(activity);
					alert.show();
				}
				catch(Exception e){
					Log.e("mygame", e.toString());
				}
			}
		});
    }
    
    /**
     * Three-button variant. Here index 1 means neutral, while in the two-button form it means no.
     */
    public static void showAlertDialogQuestion( String title, String message, String yes, 
    											String neutral, String no )
    {
    	final Activity activity = BaseHelper.getActivity();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
    	builder.setPositiveButton(yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				alertDialogQuestionResponse(0);
			}
		});
		
		builder.setNeutralButton(neutral, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				alertDialogQuestionResponse(1);
			}
		});
		
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int id) 
		    {
		    	alertDialogQuestionResponse(2);
		    }
		});

		activity.runOnUiThread(new Runnable() {   			
			public void run() {
				try
				{
					AlertDialog alert = builder.create();
					alert.setOwnerActivity(activity);
					alert.show();
				}
				catch(Exception e){
					Log.e("mygame", e.toString());
				}
			}
		});
    }
    
    /**
     * Path of the app's internal cache directory.
     */
    public static String getCacheDirPath()
    {
    	Activity activity = BaseHelper.getActivity();
    	return activity.getCacheDir().getPath();
    }
    
    /**
     * Builds "manufacturer model (product, hardware)" and leaves out the manufacturer when the
     * model string already starts with it, so it isn't repeated.
     */
    public static String getDeviceModel()
    {
    	return Build.MODEL.startsWith(Build.MANUFACTURER)
				    ? Build.MODEL + " (" + Build.PRODUCT + ", " + Build.HARDWARE + ")"
				    : Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ", " + Build.HARDWARE + ")";
    }
    
    /**
     * Returns the secure ANDROID_ID, or "" if the query throws.
     */
    public static String getDeviceId()
    {
    	String s = "";
    	try{
	    	s = Settings.Secure.getString(BaseHelper.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    	}catch(Exception e){
    		s = "";
    	}
    	
    	return s;
    }
    
    /**
     * Returns the name of the first account, in the order AccountManager lists them, that matches
     * the email address pattern, or "" when none does.
     */
    public static String getPrimaryEmail()
    {
    	String res = "";
    	
    	Pattern email_pattern = Patterns.EMAIL_ADDRESS;
    	AccountManager manager = (AccountManager) BaseHelper.getActivity().getSystemService(Context.ACCOUNT_SERVICE); 
    	Account[] accounts = manager.getAccounts(); 
    	for (Account account : accounts) { 
    	      if (email_pattern.matcher(account.name).matches()) { 
    	         res = account.name; 
    	         break;
    	      } 
    	}
    	
    	return res;
    }
    
    /**
     * Returns "" until the OpenUDID manager reports it is initialized.
     */
    public static String getOpenUDID()
    {
    	if(!OpenUDID_manager.isInitialized())
    		return "";
    	
    	return OpenUDID_manager.getOpenUDID();
    }
    
    /**
     * Treats the argument as a package name. Only NameNotFoundException counts as not installed.
     */
    public static boolean appIsInstalled(String uri)
    {
        PackageManager pm = BaseHelper.getActivity().getPackageManager();
        boolean app_installed = false;
        try {
               pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
               app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
               app_installed = false;
        }
        return app_installed;
    }
    
    public static void checkUpdates()
    {
    }
    
    /**
     * On the first call, writes a random UUID to a file named INSTALLATION in internal storage,
     * then reads it back and caches it in sID. Later calls and later launches return the same
     * string for as long as the file exists.
     */
    private static class Installation {
        private static final String INSTALLATION = "INSTALLATION";
        private static String sID = null;

        /**
         * Synchronized so that two concurrent first calls cannot both create the file; any I/O
         * failure is rethrown as a RuntimeException.
         */
        public synchronized static String id(Context context) {
            if (sID == null) {  
                File installation = new File(BaseHelper.getContext().getFilesDir(), INSTALLATION);
                try {
                    if (!installation.exists())
                        writeInstallationFile(installation);
                    sID = readInstallationFile(installation);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return sID;
        }

        private static String readInstallationFile(File installation) throws IOException {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // Reads the whole file; it only ever holds the 36-character UUID string.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        }

        private static void writeInstallationFile(File installation) throws IOException {
            FileOutputStream out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
            out.close();
        }
    }
    
    /**
     * Maps the storage state to the two flags: mounted means readable and writable, mounted
     * read-only means readable only, and anything else means neither.
     */
    public static void updateExternalStorageState()
    {
	    String state = Environment.getExternalStorageState();
	    if ( Environment.MEDIA_MOUNTED.equals(state) )
	    {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    }
	    else
	    if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
	    {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    }
	    else
	    {
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	}

    /**
     * Registers for mount and removal broadcasts so the flags follow later changes, then updates
     * once right away because no broadcast arrives for the current state.
     */
    public static void startWatchingExternalStorage()
    {
	    mExternalStorageReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            updateExternalStorageState();
	        }
	    };
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    BaseHelper.getActivity().registerReceiver(mExternalStorageReceiver, filter);
	    updateExternalStorageState();
	}

    /**
     * Call only after startWatchingExternalStorage, because unregistering a receiver that isn't
     * registered throws IllegalArgumentException.
     */
    public static void stopWatchingExternalStorage()
    {
	    BaseHelper.getActivity().unregisterReceiver(mExternalStorageReceiver);
	}

    /**
     * Delegates to the view held by BaseHelper.
     */
    public static void quit()
    {
    	BaseHelper.getView().quit();
    }
    
    /**
     * Diagonal in inches from the pixel size divided by densityDpi, using the same density for
     * both axes. Example: 1080x1920 at 480 dpi gives 2.25 and 4 inches, and sqrt(5.0625 + 16) is
     * about 4.59.
     */
    public static double getScreenSizeInches()
    {
    	final DisplayMetrics dm = new DisplayMetrics();
        BaseHelper.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        final int width, height, dens;

        width = dm.widthPixels;
        height = dm.heightPixels;
        dens = dm.densityDpi;

        double wi = (double)width / dens;
        double hi = (double)height / dens;
        double x = Math.pow(wi,2);
        double y = Math.pow(hi,2);
        double screenInches = Math.sqrt(x+y);

        return screenInches;
    }
    
    /**
     * Asks the Amazon GameCircle Whispersync client to sync game data with the cloud.
     */
    public static void synchronizeAmazonWhisperSync()
    {
    	Log.d(BaseHelper.TAG, "AGC: try synch to cloud");
    	AmazonGamesClient.getWhispersyncClient().synchronize();
    }
}
