/*
 * Sets up EGL for an OpenGL ES 2 context in stages. chooseDepth picks the color depth; start
 * initializes the display and creates a matching config and context; createBackBufferSurface wraps
 * the view's surface and makes everything current; swap presents a frame. destroySurface and
 * finish undo the surface stage and the context stage separately. Every setup failure throws a
 * RuntimeException.
 */
package com.telvinix.sf;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * EGL context and window surface of the game view, used on the game thread only. The context
 * outlives the surface: GameThread finishes it only when the surface goes while paused.
 */
public class EglHelper {
	private static final String LOG_TAG = "EglHelper";

	/**
	 * start reads this, so chooseDepth must run before start to take effect; otherwise the depth
	 * is 32.
	 */
	private int mDepth = 32;
	private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLConfig mConfig;
	private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

	/**
	 * The back buffer depth: 16, 24 or 32 as asked; any other value falls back to 32.
	 */
	public int chooseDepth(DisplayMetrics metrics, int depth) {
		// For example, 24 stays 24, while 20 or 0 become 32.
		mDepth = (depth == 16 || depth == 24) ? depth : 32;
		Log.d(LOG_TAG, "depth " + mDepth + " for " + metrics.widthPixels + "x" + metrics.heightPixels);
		return mDepth;
	}

	public void start() {
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
			throw new RuntimeException("eglInitialize failed");
		}
		// A depth of 16 asks for RGB 565 with no alpha, 24 asks for RGB 888 without alpha, and 32
		// asks for RGBA 8888. Every depth also asks for a 16-bit depth buffer.
		int[] attribs = {
			EGL14.EGL_RED_SIZE, mDepth == 16 ? 5 : 8,
			EGL14.EGL_GREEN_SIZE, mDepth == 16 ? 6 : 8,
			EGL14.EGL_BLUE_SIZE, mDepth == 16 ? 5 : 8,
			EGL14.EGL_ALPHA_SIZE, mDepth == 32 ? 8 : 0,
			EGL14.EGL_DEPTH_SIZE, 16,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Only one config is requested, the best match in EGL's sort order; a count of 0 means
		// nothing matched.
		if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
			throw new RuntimeException("eglChooseConfig failed");
		}
		mConfig = configs[0];
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT) {
			throw new RuntimeException("eglCreateContext failed");
		}
		Log.d(LOG_TAG, "context created");
	}

	public void createBackBufferSurface(SurfaceHolder holder) {
		// Needs start first, because it uses the display, config and context that start set.
		mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, holder.getSurface(), new int[] { EGL14.EGL_NONE }, 0);
		if (mSurface == null || mSurface == EGL14.EGL_NO_SURFACE) {
			throw new RuntimeException("eglCreateWindowSurface failed");
		}
		if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
		Log.d(LOG_TAG, "surface created");
	}

	public void destroySurface() {
		if (mSurface != EGL14.EGL_NO_SURFACE) {
			// The context is released before the surface is destroyed, so the context stays valid
			// for the next surface.
			EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(mDisplay, mSurface);
			mSurface = EGL14.EGL_NO_SURFACE;
			Log.d(LOG_TAG, "surface destroyed");
		}
	}

	public void finish() {
		// The guard makes a second call, or a call before start, do nothing.
		if (mContext != EGL14.EGL_NO_CONTEXT) {
			EGL14.eglDestroyContext(mDisplay, mContext);
			mContext = EGL14.EGL_NO_CONTEXT;
			EGL14.eglTerminate(mDisplay);
			mDisplay = EGL14.EGL_NO_DISPLAY;
			Log.d(LOG_TAG, "context finished");
		}
	}

	public void swap() {
		EGL14.eglSwapBuffers(mDisplay, mSurface);
	}
}
