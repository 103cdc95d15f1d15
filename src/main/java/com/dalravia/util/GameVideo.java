/*
 * Plays video files from the app's assets on a SurfaceView placed behind the other children of a
 * given FrameLayout. The static playVideo and stopVideo act on the last constructed instance and
 * post their work to the UI thread. playVideo records the path, releases any current player and
 * shows the layer. Playback starts at once if the surface exists, otherwise when surfaceCreated
 * arrives. Completion, an error or losing the surface releases the player and hides the layer.
 * Each callback and posted step first calls checkLoop, which ends the process off the main thread.
 */
package com.dalravia.util;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import gambit.BaseHelper;

import java.io.IOException;

public class GameVideo implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	/**
	 * The static methods act only on the most recently constructed instance.
	 */
	private static GameVideo inst = null;
	private SurfaceView view = null;
	private MediaPlayer mp = null;
	private AssetFileDescriptor afd = null;
	private AssetManager asset_manager = null;
	/**
	 * Written on the caller's thread and read on the UI thread. Non-null means a request has not
	 * yet started playing.
	 */
	private volatile String request_play_path = null;
	/**
	 * Captured once, at the first playback, and reused to size every later video.
	 */
	private Rect screen = null;
	private boolean surface_created = false;
	private FrameLayout layout;	
		
	public GameVideo(FrameLayout _layout, AssetManager asset_mgr, Application app) {
		inst = this;
		layout = _layout;
		asset_manager = asset_mgr;
		
		view = new SurfaceView(app);		
        // Index 0 puts the video behind the layout's other children.
        layout.addView(view, 0);
        
		view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		view.getHolder().addCallback(this);
		hide();
	}
    
    public void show() {
    	layout.setVisibility(View.VISIBLE);
    	view.setVisibility(View.VISIBLE);
    	Log.i(BaseHelper.TAG, "Video Show");
    }
    
    public void hide() {
    	// Hides the whole layout, not only the video surface.
    	layout.setVisibility(View.INVISIBLE);
    	view.setVisibility(View.INVISIBLE);
    	Log.i(BaseHelper.TAG, "Video Hide");
    }
    
    public static boolean isPlaying() {
    	// Reports true from the moment playVideo is called, before the UI thread has done
    	// anything, until the player is released or the request is dropped.
    	return ( inst != null && (inst.request_play_path != null || inst.mp != null) );
    }
    
	public static void playVideo(String path) {
		Log.i(BaseHelper.TAG, "playVideo: " + path);
		if(inst != null && inst.view != null) {
			// If two calls are posted before either runs, the first runnable plays the later path
			// and the second finds the path already null and does nothing.
			inst.request_play_path = path;
			BaseHelper.getActivity().runOnUiThread(new Runnable() {
			    public void run() {
			    	Log.i(BaseHelper.TAG, "Video Run");
			    	try {
			    		inst.checkLoop();
			    		
						if(inst.request_play_path != null) {
			    			inst._releaseVideo();
			    			inst.show();
			    			
			    			// Without a surface the path stays pending, and surfaceCreated plays
			    			// it.
			    			if(inst.surface_created) {
			    				inst._playVideo();
			    			}
			    			Log.i(BaseHelper.TAG, "Video Done");						
						}
					} 
			    	catch (Exception e) {
			    		Log.e(BaseHelper.TAG, "Run exception: " + e.toString());
					}
			    }
			});
		}
	}
	public static void stopVideo() {
		if(inst != null && inst.view != null) {
			BaseHelper.getActivity().runOnUiThread(new Runnable() {
			    public void run() {
			    	try {						
			    		inst.stop();
			    		Log.i(BaseHelper.TAG, "Video Stop");
					} 
			    	catch (Exception e) {
			    		Log.e(BaseHelper.TAG, "Run exception: " + e.toString());
					}
			    }
			});
		}
	}
	
	public void stop() {
		// A request still waiting for its surface is dropped, and the layer hidden, too.
		request_play_path = null;
		_releaseVideo();
		hide();
	}
	
	private void _releaseVideo() {
		// The asset descriptor is closed only together with a player, since _playVideo sets the
		// two together.
		if(mp != null) {		
			mp.release();
			mp = null;
			hide();
			try {
				if(afd != null) {
					afd.close();
					afd = null;
				}
			} 
			catch (IOException ioexp) {
				Log.e(BaseHelper.TAG, "Close afd exception: " + ioexp.toString());
			}
		}
	}
	
	@Override 
	public void onCompletion(MediaPlayer _mp)
    {
		Log.i(BaseHelper.TAG, "Video On Complete");
		checkLoop();
		// Ignores callbacks from a player that has already been replaced.
		if(mp == _mp) {
			_releaseVideo();
		}
    }
	 
	@Override
	public boolean onError(MediaPlayer _mp, int what, int extra)
    {
		Log.i(BaseHelper.TAG, "Video On Error");
		checkLoop();
		Log.e(BaseHelper.TAG, "Media player error (what: "+what+", extra: "+extra+")");
		if(mp == _mp) {
			_releaseVideo();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
    }
			
	@Override
	public void onPrepared(MediaPlayer _mp)
    {
		Log.i(BaseHelper.TAG, "Video On Prepared");
		if(mp == _mp) {
			_mp.start();
		}
    }
	
	private void _playVideo() {
		if(request_play_path != null)
		{
			String path = request_play_path;
			// Cleared before trying, so a path that fails is not retried by later surface events.
			request_play_path = null;
			
			try {
	    		mp = new MediaPlayer();
	    		afd = asset_manager.openFd(path);
	    		mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mp.setDisplay(view.getHolder());
				// Prepares synchronously on the UI thread, before the listeners are attached.
				mp.prepare();
					
				mp.setOnCompletionListener(this);
				mp.setOnErrorListener(this);	
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				layout.setPadding(0, 0, 0, 0);
				
				if(screen == null) {
					screen = new Rect(view.getHolder().getSurfaceFrame());
	            }
				
	    		float vw=mp.getVideoWidth();
	    		float vh=mp.getVideoHeight();
	    		float sw=screen.width();
	    		float sh=screen.height();
	    		// Fits the video inside the screen. For example, 640x480 on 1280x720 gives min(2,
	    		// 1.5) = 1.5, which is 960x720.
	    		float scale = Math.min(sw/vw, sh/vh);
	    		int width = (int)(vw * scale);
	    		int height = (int)(vh * scale);
	    		
	    		Log.v(BaseHelper.TAG, "Scale: "+scale+" "+width+"x"+height+" "+vw+"x"+vh+" "+sw+"x"+sh);
	    		
	    		// Centres the video with equal padding. In the example, (1280 - 960) / 2 = 160 on
	    		// the left and right, and 0 on the top and bottom.
	    		int woffset = (int)(sw - width) / 2;
	    		int hoffset = (int)(sh - height) / 2;
	    		
	    		layout.setPadding(woffset, hoffset, woffset, hoffset);
	    		
				mp.start();
	    	}
	    	catch(Exception exp) {
	    		Log.e(BaseHelper.TAG, "Play video exception: " + exp.toString());
	    		// Any failure releases a player that was already created and hides the layer.
	    		_releaseVideo();
	        }
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		checkLoop();
		
		surface_created = true;
		Log.i(BaseHelper.TAG, "Video surface created");
		// Starts any request that arrived before the surface existed.
		_playVideo();		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		checkLoop();
		
		// The pending path is not restored, so playback does not resume on a new surface. A later
		// request waits for surfaceCreated.
		surface_created = false;
		_releaseVideo();
	}

	@Override 
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		checkLoop();
	}
	
	private void checkLoop() {
		// Exits the process with status 100 when called on a thread that has no looper or is not
		// the main one.
		if(Looper.myLooper() != null && Looper.getMainLooper() == Looper.myLooper()) {
			// it's ui loop
		} else {
			Log.v(BaseHelper.TAG, "Is not UI thread");
			System.exit(100);
		}
	}
}
