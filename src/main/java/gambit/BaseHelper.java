package gambit;

import android.app.Activity;
import android.content.Context;

/**
 * Static holder for the running activity, its context and the game view; GambitActivity fills it.
 */
public class BaseHelper {
	public static String TAG = "gambit";
	private static Activity activity;
	private static Context context;
	private static GambitView view;

	public static void setActivity(Activity act) {
		activity = act;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}

	public static void setView(GambitView v) {
		view = v;
	}

	public static GambitView getView() {
		return view;
	}
}
