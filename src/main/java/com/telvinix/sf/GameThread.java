/*
 * Runs the game on its own thread and keeps it in step with the surface and lifecycle callbacks
 * that arrive on the UI thread. Those callbacks place a BlockingCall under mMonitor and wait until
 * the thread running run's startup loop or handleEvents executes it, so EGL and native state
 * change only there. Touch events and Runnables are queued under their own locks and drained in
 * arrival order by handleEvents. The first positive size from surfaceChanged lets run call the
 * native runGame.
 */
package com.telvinix.sf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class GameThread
{
	private static final String LOG_TAG = "GameThread";
	
	/**
	 * Guarded by its own lock rather than mMonitor, so post only waits for other queue operations
	 * and never for a pending BlockingCall.
	 */
	private final ArrayList< Runnable > mRunnableQueue = new ArrayList< Runnable >(32);
	private final ArrayList< GestureMotionEvent > mEventsQueue = new ArrayList< GestureMotionEvent >(32);
	/**
	 * Guards the state flags and every BlockingCall; all wait and notifyAll calls here use it, so
	 * whoever calls BlockingCall.call must hold it.
	 */
	private final Object mMonitor = new Object( );
	private GameView mView;
	private TouchHandler mTouchHandler;
	private EglHelper mEglHelper;
	private boolean mHaveEglContext;
	private boolean mHaveEglSurface;
	private boolean mPaused;
	private boolean mGameRunning;
	/**
	 * Set once the thread leaves run; after that, BlockingCall.call returns at once because no
	 * thread remains to handle the request.
	 */
	private boolean mGameStopped;
	private boolean mRequestExit;
    private int mHeight;
    private int mWidth;
    
    private Thread mThread = new Thread( )
    {
        public void run( )
        {
            setName( "GameThread" );
            GameThread.this.run( );
        }
    };
        
    /**
     * A one-slot request from a calling thread: call raises mCondition and waits, and handle runs
     * the action and lowers it. Two calls made before one handle share the same flag, so the
     * action runs once.
     */
    private class BlockingCall
    {
        private boolean mCondition;
        private Runnable mCall;

        public BlockingCall(Runnable call)
    	{
        	mCall = call;
    	}
        
        /**
         * wakeup is needed when the game thread is blocked in wait rather than polling
         * handleEvents; without it the caller could block until some unrelated notify.
         */
        public void call( boolean wakeup )
        {
        	if (mGameStopped)
    			return;
        	
            mCondition = true;

            if (wakeup)
            {
            	mMonitor.notifyAll( );
            }
            
            if (mGameRunning)
            {
                MediaManager.pumpEventsIfPreparing( ); 
            }

            // wait releases mMonitor so the game thread can enter handle; the loop rechecks
            // because notifyAll also fires for other requests.
            while(mCondition)
            {
                try{ mMonitor.wait( ); }
                catch(InterruptedException ex){ Thread.currentThread( ).interrupt( ); }
            }
        }
        
        public void handle( )
        {
            if (!mCondition)
            {
            	return;
            }
            
        	if(mCall != null)
        	{
        		mCall.run( );
        	}
            
            mCondition = false;
            mMonitor.notifyAll( );
        }
    }
    
    private final BlockingCall mRequestStartGame = new BlockingCall( new Runnable( ){
        public void run( )
        {
            mGameRunning = true;
        }
    });

    /**
     * Creates the EGL context only when it is missing, so a context kept across a surface loss is
     * reused and only the back buffer surface is rebuilt.
     */
    private final BlockingCall mRequestSurfaceCreated = new BlockingCall( new Runnable( ){
        public void run( )
        {
            if(mHaveEglContext == false){
            	mEglHelper.start();
            	mHaveEglContext = true;
            }
            if(mHaveEglSurface == false){
            	mEglHelper.createBackBufferSurface( mView.getHolder( ) );
            	mHaveEglSurface = true;
            }
        }
    });

    private final BlockingCall mRequestChangeSize = new BlockingCall( new Runnable( ){
        public void run( )
        {
            CAndroidApplication.onRenderRectChanged( mWidth, mHeight );
        }
    });
            
    /**
     * While paused, the EGL context is released with the surface, so mRequestSurfaceCreated starts
     * a new one later; when not paused, only the surface goes.
     */
    BlockingCall mRequestSurfaceDestroyed = new BlockingCall( new Runnable( ){
        public void run( )
        {
        	if(mHaveEglSurface)
        	{
        		mEglHelper.destroySurface();
        		mHaveEglSurface = false;
        		
        		if(mPaused)
        		{
            		mEglHelper.finish();
            		mHaveEglContext = false;
        		}
        	}
        }
    });

    BlockingCall mRequestPause = new BlockingCall( new Runnable( ){
        public void run( )
        {
            mPaused = true;
            CAndroidApplication.pause( );
        }
    });

    /**
     * Clearing the queue drops touches that arrived during the pause instead of replaying them.
     */
    private final BlockingCall mRequestResume = new BlockingCall( new Runnable( ){
        public void run( )
        {
            mPaused = false;
            CAndroidApplication.resume( );
            
            synchronized( mEventsQueue )
            {
            	mEventsQueue.clear();
            }            
        }
    });
    
	public GameThread()
	{
		mThread.start( );
	}
	
	public void onViewCreated(GameView view, TouchHandler touchHandler, int backBufferColorDepth)
    {
        mView = view;
        mTouchHandler = touchHandler;
        
        mEglHelper = new EglHelper();
        // The depth returned by chooseDepth selects the surface pixel format for 16, 24 and 32;
        // any other value leaves the holder's format unchanged.
        switch(mEglHelper.chooseDepth(MainActivity.metrics, backBufferColorDepth))
        {
        case 16:
        	view.getHolder().setFormat(PixelFormat.RGB_565);
        	break;
        case 24:
        	view.getHolder().setFormat(PixelFormat.RGB_888);
        	break;
        case 32:
        	view.getHolder().setFormat(PixelFormat.RGBA_8888);
        	break;
        }
    }

    /**
     * Blocks until surfaceChanged starts the game or requestExit arrives, handling start and
     * surface requests after each wakeup, then runs runGame outside the lock so UI-side calls can
     * take mMonitor meanwhile.
     */
    private void run( )
    {
    	synchronized( mMonitor )
    	{
    		while( mGameRunning == false )
        	{
        		// An exit before the start ends the thread without runGame or
        		// CAndroidApplication.stop.
        		if( mRequestExit )
        		{
        			mGameStopped = true;
        			return;
        		}
        		try{ mMonitor.wait( ); }
        		catch(InterruptedException ex){ Thread.currentThread( ).interrupt( ); }
        		
        		mRequestStartGame.handle( );        		
        		mRequestSurfaceCreated.handle( );
        		mRequestSurfaceDestroyed.handle( );
        	}
    	}
    	
    	// A Throwable from the native loop is logged, and the game counts as stopped either way.
    	try
    	{
	        runGame( );
	        
	        Log.d( LOG_TAG, "game thread exited" );
    	}
    	catch( Throwable tr )
    	{
    		Log.e(LOG_TAG, "Error in game thread: " + tr.getMessage());
    	}
    	finally
    	{
	        // Marking the game stopped under the lock makes later BlockingCall.call return instead
	        // of waiting for a handler that will never run.
	        synchronized( mMonitor )
	    	{
	    		mGameRunning = false;
	    		mGameStopped = true;
	    	}
    	}
    }

    public native void runGame( );
    
    public void handleEvents( )
    {
        synchronized( mMonitor )
        {
            // After requestExit, tells native code to stop and returns at once, leaving both
            // queues undrained.
            if( mRequestExit )
            {
                CAndroidApplication.stop( );
                return;
            }
            
            mRequestSurfaceCreated.handle( );
            mRequestChangeSize.handle( );
            mRequestSurfaceDestroyed.handle( );
            
            // A pending pause is applied, then the thread waits here until onResume or requestExit
            // wakes it; surface and size requests are still served while paused, so those UI-side
            // calls do not block forever.
            mRequestPause.handle( );
            while( mPaused && !mRequestExit )
            {
                try{ mMonitor.wait( ); }
                catch(InterruptedException ex){ Thread.currentThread( ).interrupt( ); }

                mRequestResume.handle( );
                
                mRequestChangeSize.handle( );
                mRequestSurfaceCreated.handle( );
                mRequestSurfaceDestroyed.handle( );
            }
        }
        
        // Each item is removed under the queue lock but handled outside it, so addEvent is not
        // held up while the handler runs; a Runnable posted during the second drain is served in
        // the same pass.
        while( true )
        {
        	GestureMotionEvent event;
        	
            synchronized( mEventsQueue )
            {
            	if( mEventsQueue.size( ) <= 0 )
            		break;
            	event = mEventsQueue.remove( 0 );
            }
            
            mTouchHandler.handleEvent(event);
        }
        
        while( true )
        {
        	Runnable runnable;
        	
            synchronized( mRunnableQueue )
            {
            	if( mRunnableQueue.size( ) <= 0 )
            		break;
            	runnable = mRunnableQueue.remove( 0 );
            }
            
            runnable.run( );
        }
    }
    
    public void render( )
    {
        synchronized( mMonitor )
        {
            // Drawing happens under mMonitor, so the surface flags cannot change mid-frame; with
            // no surface or while paused, the frame is skipped.
            if( mHaveEglSurface == false || mPaused )
                return;
            
            CAndroidApplication.appDraw( );
            mEglHelper.swap( );
        }
    }

    public void surfaceCreated( )
    {
    	Log.d( LOG_TAG, "surfaceCreated()" );
    	synchronized( mMonitor )
        {
    		// Wakes the game thread only when it is blocked, before the start or in the pause
    		// loop; a running game picks up the request on its next handleEvents.
    		mRequestSurfaceCreated.call( !mGameRunning || mPaused );
        }
    }
    
    public void surfaceChanged( int width, int height )
    {
    	Log.d( LOG_TAG, String.format( "surfaceChanged(%d, %d)", width, height ) );
    	synchronized( mMonitor )
        {
            // Zero or negative sizes are ignored. The first positive size starts the game; after
            // that, 800x480 followed by 480x800 requests a resize, while repeating the same size
            // does nothing.
            if(width > 0 && height > 0)
            {
	        	if(mGameRunning == false)
	        	{            	
		            mHeight = height;
		            mWidth = width;	            
		            mRequestStartGame.call(true);
	        	}
	        	else if(mHeight != height || mWidth != width)
	        	{	                
		            mHeight = height;
		            mWidth = width;
		                                
		            mRequestChangeSize.call( mPaused );	                
	        	}
            }
        }
    }
    
    public void surfaceDestroyed( )
    {
    	Log.d( LOG_TAG, "surfaceDestroyed()" );
    	
        synchronized( mMonitor )
        {
            mRequestSurfaceDestroyed.call(!mGameRunning || mPaused);
        }
    }
    
    public void onPause( )
    {
    	Log.d( LOG_TAG, "onPause()" );
    	
        synchronized( mMonitor )
        {
            // Before the start, no thread handles requests, so the flag is set directly; the pause
            // loop in handleEvents then holds the game, once started, until onResume.
            if(mGameRunning == false)
            {
            	mPaused = true;
            	return;
            }
            
            mRequestPause.call(false);
        }        
    }
    
    public void onResume( )
    {
    	Log.d( LOG_TAG, "onResume()" );
    	
        synchronized( mMonitor )
        {
            if(mPaused == false)
            	return;

            // Only a running game needs CAndroidApplication.resume and a wakeup out of the pause
            // loop; before the start, clearing the flag is enough.
            if(mGameRunning == true)
            {
            	mRequestResume.call(true);
            }
            else
            {
                mPaused = false;
            }
        }        
    }
    
    public void stopGame( )
    {
    	MainActivity.post(new Runnable( )
    	 {
	         @Override
	         public void run( )
	         {
	             MainActivity.self( ).stopGame( );
	         }
    	 } );
    }
    
    /**
     * Blocks the caller until the game thread exits; runGame must observe the stop after
     * handleEvents sees mRequestExit. Before the game has started the thread ends without it.
     */
    public void requestExit( )
    {
    	synchronized( mMonitor )
    	{
    		mRequestExit = true;
    		// Wakes run's startup loop or the pause loop in handleEvents, both of which check
    		// mRequestExit.
    		mMonitor.notifyAll( );
    	}
    	
    	try
    	{
    		mThread.join( );
    	}
    	catch(InterruptedException ex)
    	{
    		Thread.currentThread().interrupt();
    	}
    }    
    
    public void showMessage(final String caption, final String message)
    {
    	// Assumes the view's context is a MainActivity; the dialog is built in a Runnable posted
    	// to the view because dialogs must be created on the UI thread.
    	final MainActivity activity = (MainActivity) mView.getContext();
    	mView.post(new Runnable() {
    		public void run() {
    	    	final AlertDialog alertDialog = new AlertDialog.Builder(
    	                activity).create();
    
    	    	alertDialog.setTitle(caption);
    	    	alertDialog.setMessage(message);
    	    	alertDialog.show();
    		}
    	});
    }

	public void post( Runnable runnable )
	{
		synchronized( mRunnableQueue )
		{
			mRunnableQueue.add( runnable );
		}
	}

	public void addEvent( GestureMotionEvent event )
	{
		synchronized( mEventsQueue )
		{
			mEventsQueue.add( event );
		}
	}
	
	public String getFilesDir( )
	{
		return MainActivity.self( ).getFilesDir( ).getAbsolutePath( );
	}	
	
	public String getExternalsFilesDir( )
	{
		return MainActivity.self( ).getExternalFilesDir( ).getAbsolutePath( );
	}
	
	public int[] getScreenSize( )
	{
		// Returns the last size stored by surfaceChanged, for example {0, 0} before any positive
		// size has arrived.
		return new int[]{ mWidth, mHeight };
	}
	
	public String getResourcesPackagePath()
	{
		return MainActivity.self().getPackageResourcePath();
	}
	
	public String getSystemLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public void showLink(final String link)
	{
        MainActivity.post(new Runnable( )
    	 {
	         @Override
	         public void run( )
	         {
	    		Intent i = new Intent(Intent.ACTION_VIEW);
	    		i.setData(Uri.parse(link));
	    		MainActivity.self( ).startActivity(i);	  
	         }
    	 } );
	}
	
}
