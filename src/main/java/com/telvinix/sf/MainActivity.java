/*
 * Hosts a native game: it loads the "game" library, builds a FrameLayout holding a GameView, and
 * hands that view, a touch handler and the back-buffer depth to a single GameThread. The game
 * thread, display metrics and touch handler are static and are only created when still null, so
 * later instances reuse them; `self` points at the current instance so the static post() can reach
 * its layout. Pause and resume reach MediaManager and the game thread only when the activity is
 * both resumed and focused, tracked by three flags. Back, menu and search keys run native
 * callbacks on the game thread, and helper methods give storage paths and a video overlay.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telvinix.FortumoBillingCallback;
import com.telvinix.PostCallback;

import java.io.File;

public abstract class MainActivity extends Activity implements PostCallback, FortumoBillingCallback {

	static {
		// Runs when the class is initialized, before onCreate, so the native library is loaded
		// before any instance code runs.
		System.loadLibrary("game");
	}

	/**
	 * Public and static so the touch handlers can queue gesture events on it without holding an
	 * activity reference.
	 */
	public static GameThread gameThread;
	public static DisplayMetrics metrics;
	private FrameLayout frameLayout;
	private GameView gameView = null;
	/**
	 * Only the value set before Init runs reaches the game thread; later calls to
	 * setBackBufferColorDepth have no effect on it.
	 */
	private int backBufferColorDepth = 32;

	/**
	 * mHasFocus mirrors window focus, mResume mirrors onResume/onPause, and mResumed records
	 * whether media and the game thread are currently running.
	 */
	private boolean mHasFocus = true;
	private boolean mResume = true;
	/**
	 * Starts true, so the first onResume with focus does not call MediaManager.onResume or
	 * gameThread.onResume, because resume() returns while mResumed is true.
	 */
	private boolean mResumed = true;
	private static TouchHandler touchHandler;
	private static MainActivity self = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;

		// use music channel as default
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Metrics are read once per process and kept for any later instance.
		if (null == metrics) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		// isMultitouchSupported picks the handler once; later instances reuse it.
		if (null == touchHandler) {
			if (isMultitouchSupported()) {
				touchHandler = new MultiTouchEventHandler(this);
			} else {
				touchHandler = new SingleTouchEventHandler();
			}
		}

		// Called last so the static metrics and touch handler already exist when the view and game
		// thread are wired.
		Init();

	}

	public View getView() {
		return frameLayout;
	}

	protected void Init() {
		if (null == gameThread) {
			gameThread = new GameThread();
		}

		frameLayout = new FrameLayout(this);
		this.setContentView(frameLayout);

		gameView = new GameView(this, touchHandler);
		frameLayout.addView(gameView);

		gameThread.onViewCreated(gameView, touchHandler, this.backBufferColorDepth);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != gameThread) {
			gameThread.requestExit();
		}
		self = null;

		// Ends the process, so every static field here starts again from null on the next launch.
		System.exit(0);
	}

	@Override
    protected void onPause() {
        super.onPause();
        mResume = false;
        // The mResumed guard means media and the game thread are paused at most once per resume.
        if (mResumed) {
            // paused before focus changed; thus, pausing here.
            mResumed = false;
    		if (null != gameThread) {
    			MediaManager.onPause();
    			gameThread.onPause();
    		}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResume = true;
        if (mHasFocus) {
            // focus was given before we were resumed; thus, resuming here.
            resume();
        }
    }

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        // Example: onResume runs while unfocused, so it does nothing; the later
        // onWindowFocusChanged(true) sees mResume true and resumes.
        if (mResume && mHasFocus) {
            // focus given after we were resumed; thus resuming here.
            resume();
        }
    }

	/**
	 * Does nothing unless a pause happened, so the two callers can both reach it without a double
	 * resume.
	 */
	private void resume() {
    	if (!mResumed) {
            mResumed = true;
    		if (null != gameThread) {
    			MediaManager.onResume();
    			gameThread.onResume();
    		}
    	}
	}

	public void postToMainThread(Runnable runnable) {
		// Goes through the static post, which targets the layout of the current `self` instance
		// and drops the runnable when there is none.
		this.post(runnable);
	}

	public void postToGameThread(Runnable runnable) {
		if (null != gameThread) {
			gameThread.post(runnable);
		}
	}

	/**
	 * Back, menu and search are reported as handled and forwarded; other keys get default
	 * handling. With no game thread every key returns true and nothing runs.
	 */
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		boolean ret = true;

		if (null != gameThread) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				gameThread.post(new Runnable() {
					public void run() {
						CAndroidApplication.onBackButton();
					}
				});
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				gameThread.post(new Runnable() {
					public void run() {
						CAndroidApplication.onMenuButton();
					}
				});
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				gameThread.post(new Runnable() {
					public void run() {
						CAndroidApplication.onSearchButton();
					}
				});
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		}

		return ret;
	}

	public void stopGame() {
		gameThread.requestExit();
		this.finish();
	}

	public File getExternalFilesDir() {
		File ret;

		// From FROYO on, the platform overload gives the app's external files directory, and the
		// internal files directory is used when it returns null because external storage is
		// unavailable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			ret = getExternalFilesDir(null);
			if (ret == null) {
				ret = getFilesDir();
			}
		} else {
			String packageName = this.getPackageName();
			File externalPath = Environment.getExternalStorageDirectory();
			// Before FROYO the same per-package path is built by hand under external storage and
			// created if missing.
			ret = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
			if (!ret.exists()){
			    ret.mkdirs();
			}
		}
		return ret;
	}

	public Activity getActivity() {
		return this;
	}

	public File getExternalDir() {
		return getExternalFilesDir();
	}

	public static boolean isMultitouchSupported() {
		// True from API level 5 onward, where per-pointer MotionEvent methods are available.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			return true;
		}
		return false;
	}

	/**
	 * Runs r on the UI thread through the layout's queue; if no activity or layout exists, r is
	 * silently dropped.
	 */
	public static void post(final Runnable r) {
		if (null != self && null != self.frameLayout) {
			synchronized(self.frameLayout) {
				self.frameLayout.post(r);
			}
		}
	}

	public static MainActivity self() {
		return self;
	}

	public void addVideoView(final View view) {
		// Both steps run on the UI thread: the game view is hidden and the video view is added on
		// top of it in the frame.
		MainActivity.post(new Runnable() {
			public void run() {
				self.gameView.setVisibility(View.INVISIBLE);
				self.frameLayout.addView(view);
			}
		});
	}

	public void removeVideoView(final View view) {
		// Reverses addVideoView in the opposite order: the video view is removed before the game
		// view is shown again.
		MainActivity.post(new Runnable() {
			public void run() {
				self.frameLayout.removeView(view);
				self.gameView.setVisibility(View.VISIBLE);
			}
		});
	}

	protected void setBackBufferColorDepth(int depth) {
		// Any other depth, for example 8, is logged and replaced by 32.
		if (depth != 16 && depth != 24 && depth != 32) {
			Log.e("sf", "Error value for screen buffer depth");
			depth = 32;
		}
		this.backBufferColorDepth = depth;
	}

	protected String getUniqueUserId() {
		// Returns the device's ANDROID_ID secure setting.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
