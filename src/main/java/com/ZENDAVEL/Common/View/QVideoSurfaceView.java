/*
 * Shows a single bitmap on a SurfaceView, with zoom by pinch or scroll wheel, drag panning, and
 * OSD and status text drawn on top. Setters store the bitmap or text under a lock and call
 * triggerUpdate, which sets a flag and interrupts a background draw thread. That thread is started
 * in surfaceCreated and stopped in surfaceDestroyed; it calls drawPicture once per raised flag and
 * otherwise sleeps. drawPicture applies the zoom and pan, scales the bitmap according to the app's
 * display setting, then draws the text unzoomed. Touch and generic motion handlers change
 * mScaleFactor, mPosX and mPosY and report scale changes to the LiveView.
 */
package com.ZENDAVEL.Common.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ZENDAVEL.NVR.VMobile.Activity.LiveView;
import com.ZENDAVEL.NVR.VMobile.Activity.Playback;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRChannelInformation;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNVMobileAppSettings;

public class QVideoSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	
	/**
	 * Namespace used by the XML constructor to read the standard "src" attribute.
	 */
	private static final String androidns = "http://schemas.android.com/apk/res/android";
	static final int IMAGE_X_POS = 560;
	static final int IMAGE_Y_POS = 20;
	
	/**
	 * Bounds for mScaleFactor, applied after each scroll-wheel step and each pinch step; a double
	 * tap at any other zoom resets it to MIN_ZOOM.
	 */
	static final float MIN_ZOOM = 1.0f;
	static final float MAX_ZOOM = 2.0f;
	static final String TAG = "QVideoSurfaceView";

	private final Handler handler = new Handler();

	/**
	 * A 1×1 placeholder, so the draw path has a bitmap before setImageBitmap is first called.
	 */
	private Bitmap mBitmap = Bitmap.createBitmap(1, 1,
			Bitmap.Config.ALPHA_8);
	/**
	 * Guards mBitmap between the setter on the caller's thread and DrawDisplayBitmap on the draw
	 * thread.
	 */
	private final Object mBitmapLock = new Object();
	private String mOSDText = "";
	private final Object mOSDLock = new Object();

	private String mStatusText = "";
	private int mOSDOffset = 0;
	/**
	 * The display setting is read again on every draw, so a change to it applies at the next
	 * redraw.
	 */
	protected QNVMobileAppSettings VMobileAppSettings = QNNVRDataService.sharedInstance()
			.getAppSettings();
	
	protected QNNVRChannelInformation mChannelInformation=null;
	/**
	 * Set by triggerUpdate and cleared by the draw thread before drawing. A request that arrives
	 * during a draw raises it again, so the next loop pass picks it up.
	 */
	private boolean mShouldUpdate = false;
	protected int mOriginalWidth = 0, mOriginalHeight = 0;
	Matrix matrix = new Matrix();
	float sx, sy;

	protected ScaleGestureDetector mScaleDetector;
	/**
	 * Last pointer position divided by mScaleFactor, so pan deltas are in unzoomed units.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * Pointer whose movement drives panning; INVALID_POINTER_ID once all fingers are up or the
	 * gesture is cancelled.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;

	private boolean bCancelDrawThread = false;

	private float mScaleFactor = 1.f;
	private float mPosX = 0;
	private float mPosY = 0;

	/**
	 * Pivot for canvas.scale in drawPicture. It stays -1 until a pinch happens, so zooming with
	 * only the scroll wheel pivots at (-1,-1), near the top-left corner.
	 */
	private float focusX = -1; // x coordinate of the latest focus
	private float focusY = -1; // y coordinate of the latest focus
	/**
	 * -1 means the current pinch has no earlier focus yet; onScaleBegin and a double-tap reset
	 * both set it.
	 */
	private float lastFocusX = -1; // x coordinate of the last touch
	private float lastFocusY = -1; // y coordinate of the last touch

	
	private SurfaceHolder holder=null;
	protected ScaleGestureDetector.OnScaleGestureListener mScaleListener;
	protected GestureDetector.OnGestureListener mGestureListener;
	protected GestureDetector mGestureDetector;
	
	LiveView mLiveView=null;
	Playback mPlayback=null;
	
	/**
	 * Both factories are protected and called from init before the detectors are built, so a
	 * subclass override supplies the listeners actually used.
	 */
	protected GestureDetector.OnGestureListener getGestureListener(){
		return new GestureListener() ;
	};
	
	protected ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
		return new ScaleListener();
	}
	
	/**
	 * Written on the UI thread and read by the draw loop's exit test, so it is volatile; a thread
	 * that no longer matches this field leaves its loop.
	 */
	volatile Thread threadUpdateView=null;
	/**
	 * The LiveView receives UpdateScaleFactor after every zoom change and is consulted on double
	 * tap.
	 */
	public void setScaleChangedCallBack(LiveView view){
		mLiveView=view;
	}
	
	/**
	 * Only checked for null in onDoubleTap, where a non-null Playback stops the switch to single
	 * channel.
	 */
	public void setScaleChangedCallBack(Playback play){
		mPlayback=play;
	}
	
	public void setChannel(QNNVRChannelInformation ch){
		mChannelInformation=ch;
	}

	public QVideoSurfaceView(Context context) {
		super(context);
		init();
	}

	public QVideoSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QVideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// attrs must be non-null here. This runs before init, so the triggerUpdate it causes finds
		// no thread and only leaves mShouldUpdate set for the first draw.
		int resId = attrs.getAttributeResourceValue(androidns, "src", 0);
		if(resId != 0) {
	        setImageResource(resId, true);
	    }				
		init();
	}

	protected void init() { 
		mGestureListener = getGestureListener(); 
		
		mScaleListener = getScaleListener();
		mScaleDetector = new ScaleGestureDetector(getContext(),mScaleListener);
		// The fourth argument asks GestureDetector to ignore multitouch, so taps are not detected
		// during a pinch.
		mGestureDetector = new GestureDetector(getContext(),mGestureListener,null,true);
		holder = getHolder();
		// Registering the callback ties starting and stopping the draw thread to the surface's
		// lifecycle.
		holder.addCallback(this);

	}
	
	private Thread CreatThread(){
		return new Thread(new Runnable() {
			@Override
			public void run() {
				bCancelDrawThread = false;
				// The interrupt from triggerUpdate ends the 60-second sleep early and is caught
				// here, so the loop runs again. An interrupt that arrives during a draw stays
				// pending and makes the next sleep return at once, so no request is lost.
				while (!bCancelDrawThread && threadUpdateView == Thread.currentThread())
				{
					try {
						try {
							if (mShouldUpdate){
								mShouldUpdate = false;
								drawPicture();
							}
							
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Sleep until triggerUpdate() interrupts the thread
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}
				}
			}

		}); 
	}

	/**
	 * The flag must be set before the interrupt so the woken thread sees it. With no thread
	 * running, the flag simply waits for the next thread to start.
	 */
	private void triggerUpdate() {
		mShouldUpdate = true;
		try{
			if(threadUpdateView!=null)
				threadUpdateView.interrupt();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}

	public void setOSDText(String strOSDText, int nOffset) {
		setOSDText(strOSDText, nOffset, false);
	}

	public void setStatusText(String strStatusText) {
		setStatusText(strStatusText, true);
	}

	/**
	 * With reset false the text is only stored and shows on the next redraw triggered by something
	 * else.
	 */
	public void setOSDText(String strOSDText, int nOffset, boolean reset) {
		synchronized (mOSDLock) {
			mOSDText = strOSDText;
			mOSDOffset = nOffset;
		}
		if (reset) {
			triggerUpdate();
		}

	}

	public void setStatusText(String strStatusText, boolean reset) {
		synchronized (mStatusText) {
			mStatusText = strStatusText;
		}
		if (reset) {
			triggerUpdate();
		}

	}

	public void setImageBitmap(Bitmap bm) {
		setImageBitmap(bm, true);
	}

	public void setImageResource(int resId, boolean reset) {
		try {
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resId), reset);
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public void setImageResource(int resId) {
		setImageResource(resId, true);
	}

	/**
	 * A null bitmap makes getWidth throw, and the exception is swallowed. mBitmap is already null
	 * by then, so DrawDisplayBitmap logs an error and draws nothing.
	 */
	public void setImageBitmap(Bitmap bitmap, boolean reset) {
		try {
		synchronized (mBitmapLock) {
			mBitmap = bitmap;

			setOriginalBitmapSize(mBitmap.getWidth(), mBitmap.getHeight());
		}
		if (reset) {
			triggerUpdate();
		}
		
		} catch(Exception e) {
		}

	}

	public void setOriginalBitmapSize(int w, int h) {
		if (w != mOriginalWidth || h != mOriginalHeight) {
			matrix = new Matrix();
			sx = 550.0f / w;
			sy = 700.0f / h;
			matrix.setScale(sx, sy);
			matrix.postTranslate(IMAGE_X_POS + sx, IMAGE_Y_POS + sy);
			mOriginalWidth = w;
			mOriginalHeight = h;
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Handles only the mouse scroll wheel on pointer-class sources. A negative vertical scroll
		// multiplies zoom by 0.9, anything else by 1.1, then the result is clamped: 1.0 goes to
		// 1.1, then 1.21, and reaches the 2.0 cap after eight steps up.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_SCROLL:
				float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

				if (vScroll < 0) {
					mScaleFactor *= 0.9f;
				} else {
					mScaleFactor *= 1.1f;
				}

				// Don't let the object get too small or too large.
				mScaleFactor = Math.max(MIN_ZOOM,
						Math.min(mScaleFactor, MAX_ZOOM));
					
				final float x = event.getX()/mScaleFactor;
				final float y = event.getY()/mScaleFactor;
				// Only move if the ScaleGestureDetector isn't processing a gesture.
				if (mScaleFactor > 1.0f && !mScaleDetector.isInProgress()) {
					final float dx = x - mLastTouchX;
					final float dy = y - mLastTouchY;

					mPosX += dx;
					mPosY += dy;
				}
				mLastTouchX = x;
				mLastTouchY = y;
				
				if(mLiveView!=null){
					mLiveView.UpdateScaleFactor(mScaleFactor);
				}
				triggerUpdate();
					return true;
			default:
				// user didn't actually push the scroll wheel.
				break;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Let the ScaleGestureDetector inspect all events.
		mGestureDetector.onTouchEvent(ev);
		mScaleDetector.onTouchEvent(ev);
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX()/mScaleFactor;
			final float y = ev.getY()/mScaleFactor;
			mLastTouchX = x;
			mLastTouchY = y;
			mActivePointerId = ev.getPointerId(0);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Indices change as fingers lift, so the active pointer is found by id on every move.
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			final float x = ev.getX(pointerIndex)/mScaleFactor;
			final float y = ev.getY(pointerIndex)/mScaleFactor;

			// Only move if the ScaleGestureDetector isn't processing a gesture.
			if (mScaleFactor > 1.0f && !mScaleDetector.isInProgress()) {
				final float dx = x - mLastTouchX;
				final float dy = y - mLastTouchY;

				mPosX += dx;
				mPosY += dy;
			}

			mLastTouchX = x;
			mLastTouchY = y;

			break;
		}
		case MotionEvent.ACTION_UP: {
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// Index of the lifting finger taken from the action bits. If it was the active
			// pointer, control passes to index 1 when index 0 lifts, and otherwise to index 0, and
			// the last position is re-based there to avoid a jump.
			final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastTouchX = ev.getX(newPointerIndex)/mScaleFactor;
				mLastTouchY = ev.getY(newPointerIndex)/mScaleFactor;
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		}

		// Every touch event requests a redraw, even ones that changed nothing.
		triggerUpdate();
		return true;
	}
	
	 /**
     * A simple pinch zoom and pan listener to zoom in/out the view
     */
    public class ScaleListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = -1;
            lastFocusY = -1;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A move of the pinch focus also pans. For example, a focus going from (100,200) to
            // (110,195) adds 10 to mPosX and -5 to mPosY. The clamp comes after the log, so the
            // logged factor may be outside 1.0–2.0.
            mScaleFactor *= detector.getScaleFactor();

            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            if (lastFocusX == -1) {
                lastFocusX = focusX;
            }
            if (lastFocusY == -1) {
                lastFocusY = focusY;
            }

            mPosX += (focusX - lastFocusX);
            mPosY += (focusY - lastFocusY);
            
            Log.v(TAG, "Factor:"+mScaleFactor);
            
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_ZOOM, Math.min(mScaleFactor, MAX_ZOOM));
        
            lastFocusX = focusX;
            lastFocusY = focusY;
            
			if(mLiveView!=null){
				mLiveView.UpdateScaleFactor(mScaleFactor);
			}
			
            triggerUpdate();
            return true;

        }
    }
    public class GestureListener extends GestureDetector.SimpleOnGestureListener{
    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
        	boolean isProcessed=false;
        	
            // Ignore double taps while a pinch gesture is in progress.
            if (mScaleDetector.isInProgress()) {
            	isProcessed=false;
            }
            else{
            	// At minimum zoom, a double tap switches to single-channel view only when a
            	// LiveView is set, its view mode is not 0, and no Playback is set. When zoomed in,
            	// it resets zoom, pan and pinch focus instead.
            	if(mScaleFactor==MIN_ZOOM){
                	if((mLiveView ==  null) || (mLiveView.getViewMode()!= 0)){
	            		if(mPlayback==null){
		            		if((mLiveView!=null)&&(mLiveView.getViewMode()!= 0)){
		            			mLiveView.switchToSingleChannel(mChannelInformation);
		            		}
	            		}
                	}
	            
	            }else{
	            	mScaleFactor=MIN_ZOOM;
		            lastFocusX = -1;
		            lastFocusY = -1;
		            mPosX=mPosY=0;
		            if(mLiveView!=null){
						mLiveView.UpdateScaleFactor(mScaleFactor);
					}
	            }
            	triggerUpdate();
            
            	// The return value comes from SimpleOnGestureListener, which reports the double
            	// tap as not consumed.
            	isProcessed=super.onDoubleTap(e);

        	
            }
        	return isProcessed;
		}

		@Override
		public void onLongPress(MotionEvent e){
			
			// A long press fires only on a long-clickable view and never during a pinch.
			if(isLongClickable() && (!mScaleDetector.isInProgress())){
				setPressed(true);
				performLongClick();
				
			}
			
		}
    }
    
    private void DrawDisplayBitmap(Canvas inCanvas)
	{
		int nViewWidth = this.getWidth();
		int nViewHeight = this.getHeight();

		if (mBitmap == null || nViewWidth == 0 || nViewHeight == 0 || inCanvas == null) {
			Log.e(TAG, "Bitmap error");
			return;
		}

		// Ordinal 0 stretches the image to fill the view, 1 fits it centred with its aspect ratio
		// kept, and 2 shows it at source size when it fits.
		int scaleMethod = VMobileAppSettings.getDisplay().ordinal();

		int imageWidth = mBitmap.getWidth();
		int imageHeight = mBitmap.getHeight();
		int imageOriWidth = imageWidth;
		int imageOriHeight = imageHeight; 
		Matrix matrix = new Matrix();

		if (scaleMethod != 0)
		{
			float ratio = (float)imageWidth / (float)imageHeight;

			if (nViewWidth > nViewHeight) {
				if (imageWidth > imageHeight) {
					imageHeight = (nViewHeight); imageWidth = (int)(imageHeight * ratio);
				} else {
					imageWidth = (nViewHeight); imageHeight = (int)(imageWidth / ratio);
				}
			} else {
				if (imageWidth > imageHeight) {
					imageWidth = (nViewWidth); imageHeight = (int)(nViewHeight / ratio);
				} else {
					imageHeight = (nViewWidth); imageWidth = (int)(nViewHeight * ratio);
				}
			}
		}

		try {
			switch (scaleMethod)
			{
			case 0: // Fill Screen
				{
					RectF drawableRectF = new RectF(0, 0, imageWidth, imageHeight);
					RectF viewRectF  = new RectF(0, 0, nViewWidth, nViewHeight);
					matrix.setRectToRect(drawableRectF, viewRectF, Matrix.ScaleToFit.FILL);

					inCanvas.drawBitmap(mBitmap, matrix, null);
				}
				break;

			case 1: // Fit Screen
				{
					RectF drawableRectF = new RectF(0, 0, imageOriWidth, imageOriHeight);
					RectF viewRectF  = new RectF(0, 0, nViewWidth, nViewHeight);
					matrix.setRectToRect(drawableRectF, viewRectF, Matrix.ScaleToFit.CENTER);

					inCanvas.drawBitmap(mBitmap, matrix, null);
				}
				break;

			case 2: // Source
				{
					if ( (imageOriWidth < nViewWidth) && (imageOriHeight < nViewHeight) )
					{
						// Source mode with a smaller image draws it unscaled and centred: 320×240
						// in a 1080×720 view lands at (380,240). Larger images are fitted as in
						// mode 1.
						inCanvas.drawBitmap(	mBitmap, 
								(nViewWidth - imageOriWidth) / 2, 
								(nViewHeight - imageOriHeight) / 2 , null);
					}
					else
					{
						RectF drawableRectF = new RectF(0, 0, imageOriWidth, imageOriHeight);
						RectF viewRectF  = new RectF(0, 0, nViewWidth, nViewHeight);
						matrix.setRectToRect(drawableRectF, viewRectF, Matrix.ScaleToFit.CENTER);

						inCanvas.drawBitmap(mBitmap, matrix, null);
					}
				}
				break;

			default:
				Log.e(TAG, "Error Message - Type = "
						+ VMobileAppSettings.getDisplay().ordinal());
				break;
			}
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "PrepareDisplayBitmap: Out Of Memory Error");
		} catch (Exception e) {
			Log.d(TAG, "PrepareDisplayBitmap: Exception");
		}
	}
	
    /**
     * Runs on the draw thread. The canvas is scaled about the pinch focus, then translated, so the
     * pan moves mPosX × mScaleFactor screen pixels. Restoring before the text is drawn keeps the
     * overlays unzoomed.
     */
    public void drawPicture() {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas != null){
                canvas.drawColor(Color.WHITE);
                canvas.save();
                canvas.scale(mScaleFactor, mScaleFactor,focusX,focusY);
                canvas.translate(mPosX,mPosY);
                synchronized(mBitmapLock){
                 	DrawDisplayBitmap(canvas);

                }
                canvas.restore();
                
                synchronized(mOSDLock){
                    if (!mOSDText.isEmpty()) {
    					drawOSD(canvas, mOSDOffset, getWidth(), getHeight(), mOSDText);
    				}	
                }
               
				
                synchronized(mStatusText){
                    if (!mStatusText.isEmpty()) {
    					drawStatusText(canvas, getWidth(), getHeight(),
    							mStatusText);
    				}	
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        finally
        {
            // Posting only when lockCanvas returned a canvas; the finally block makes sure a
            // locked canvas is always released.
            if(canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }
    }
    

	/**
	 * The OSD is right-aligned 20 px from the canvas's right edge and 4 px below the caller's
	 * offset, at 24 px text size.
	 */
	private void drawOSD(Canvas c, int y, int width, int height, String text) {
		Paint fontPaint = new Paint();
		fontPaint.setColor(Color.WHITE);
		fontPaint.setAntiAlias(true);
		fontPaint.setTextAlign(Paint.Align.RIGHT);
		fontPaint.setTextSize(24);
		fontPaint.setStyle(Paint.Style.STROKE);
		fontPaint.setShadowLayer(1.0f, 0, 0, Color.BLACK);

		TextRect textRect = new TextRect(fontPaint);

		textRect.prepare(text, width - 8, height - 8);

		textRect.draw(c, c.getWidth() - 20, y + 4);

	}

	/**
	 * Same style as the OSD but at 30 px, anchored 36 px above the canvas bottom.
	 */
	private void drawStatusText(Canvas c, int width, int height, String text) {
		Paint fontPaint = new Paint();
		fontPaint.setColor(Color.WHITE);
		fontPaint.setAntiAlias(true);
		fontPaint.setTextAlign(Paint.Align.RIGHT);
		fontPaint.setTextSize(30);
		fontPaint.setStyle(Paint.Style.STROKE);
		fontPaint.setShadowLayer(1.0f, 0, 0, Color.BLACK);

		TextRect textRect = new TextRect(fontPaint);

		textRect.prepare(text, width - 8, height - 8);

		textRect.draw(c, c.getWidth() - 20, c.getHeight() - 36);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		  try{
			  // A new thread is made on every surface creation; an older thread, no longer
			  // matching threadUpdateView, leaves its loop.
			  threadUpdateView=CreatThread();
			    if(threadUpdateView!=null && !threadUpdateView.isAlive()) {
			    	threadUpdateView.start();   
		    	}			  
		  }catch(Exception e){
			  e.printStackTrace();
		  }
		    
		

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// A size or format change redraws the frame for the new dimensions.
		triggerUpdate();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try{
			if(threadUpdateView!=null){
		    	// The flag plus the interrupt wake the thread from its sleep so it exits. Setting
		    	// the field to null makes later triggerUpdate calls only set the flag until the
		    	// next surfaceCreated.
		    	bCancelDrawThread = true;
		    	threadUpdateView.interrupt();
	    	}
			threadUpdateView=null;
		}catch(Exception e){
			e.printStackTrace();
		}

	}

}
