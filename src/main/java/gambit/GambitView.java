package gambit;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL surface the native game draws on; the back key and quit go through it.
 */
public class GambitView extends GLSurfaceView {

	public GambitView(Context context) {
		super(context);
	}

	public void setGambitRenderer(GambitRenderer renderer) {
		setRenderer(renderer);
	}

	public static native void nativeOnBack();

	/**
	 * Hands the back key to the native game on the GL thread.
	 */
	public void onBack() {
		queueEvent(new Runnable() {
			public void run() {
				nativeOnBack();
			}
		});
	}

	public void quit() {
		((Activity) getContext()).finish();
	}
}
