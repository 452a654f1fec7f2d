/*
 * A SurfaceView that forwards its surface callbacks to MainActivity.gameThread and queues accepted
 * touches for it. MainActivity.gameThread must be set before the surface is created, because the
 * callbacks use it without a null check.
 */
package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	private TouchHandler touchHandler;
	
    public GameView(Context context, TouchHandler touchHandler)
    {
        super(context);
        
        setId(0);
        
        this.touchHandler = touchHandler;
        
        SurfaceHolder holder = getHolder( );
        
        holder.addCallback( this );
        holder.setType( SurfaceHolder.SURFACE_TYPE_GPU );
    }
    
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
    	if(touchHandler != null)
		{
			// When the handler rejects the event, false is returned and nothing is queued; the
			// event is copied with MotionEvent.obtain because the framework may recycle the
			// original after dispatch.
			if(!touchHandler.onTouchEvent( event ))
				return false;
			
			if(MainActivity.gameThread != null)
			{
				MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEvent.obtain(event)));
			}
		}
    	return true;
    }
    
    public void surfaceCreated(SurfaceHolder holder) 
    {
    	MainActivity.gameThread.surfaceCreated( );
    }
 
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
    	MainActivity.gameThread.surfaceDestroyed( );
    }
 
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
    	MainActivity.gameThread.surfaceChanged( w, h );
    }
    
}
