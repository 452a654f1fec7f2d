/*
 * Declares static native entry points for lifecycle, drawing, render size, touch and
 * hardware-button callbacks. GameThread calls appDraw, onRenderRectChanged, pause, resume and stop
 * while it handles its requests.
 */
package com.telvinix.sf;

public class CAndroidApplication {
	public static native void appDraw();
	public static native void onRenderRectChanged(int width, int height);
	public static native void resume();
	public static native void pause();
	public static native void stop();
	public static native void onTouchBegin(int index, float x, float y);
	public static native void onTouchEnd(int index, float x, float y);	
	public static native void onTouchMove(int index, float x, float y);
	public static native void onScroll(int index, float x1, float x2, float y1, float y2);
	public static native void onMenuButton();
	public static native void onBackButton();
	public static native void onSearchButton();	
}
