/*
 * Shows a full-screen, centered large progress spinner while a purchase is pending. It keeps the
 * latest instance in a static field so that code outside the activity can close it through
 * close().
 */
package com.telvinix.amazon.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

/**
 * Wait purchase window displayer
 *
 */
public class WaitActivity extends Activity
{
	
	private static WaitActivity sThis = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		
		sThis = this;
		
		
		LinearLayout ll = new LinearLayout(this);
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);	
		setContentView(ll,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        ll.addView(pb, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Back sets RESULT_CANCELED and finishes the screen; the key event is still passed on to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);			
			finish();
		}
		
	    return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * Does nothing if no instance is recorded, and it clears the field so that a second call has
	 * no effect.
	 */
	public static void close()
	{
		if (sThis != null)
		{
			sThis.finish();
			sThis = null;
		}
	}
}
