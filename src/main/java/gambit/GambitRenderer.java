/*
 * Passes each renderer callback, which GLSurfaceView makes on its GL thread, straight to native
 * code: surface creation, then size changes, then one call per frame. It keeps no state of its
 * own.
 */
package gambit;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Forwards each GL callback to the native game.
 */
public class GambitRenderer implements GLSurfaceView.Renderer {

	public static native void nativeInit();
	public static native void nativeResize(int width, int height);
	public static native void nativeRender();

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeInit();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		nativeRender();
	}
}
