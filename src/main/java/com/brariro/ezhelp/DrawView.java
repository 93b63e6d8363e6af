/*
 * Shows strokes over the screen on a transparent SurfaceView. Strokes are drawn into an off-screen
 * bitmap, which is sized in onSizeChanged. Each change posts a message to redrawHandler, which
 * clears the surface and copies the whole bitmap onto it. Points come from local touches or from
 * handleAction with start, draw and end codes; both paths grow the same Path. Strokes are only
 * rendered while suspended is false, and clearCanvas sets it to stop a stroke in progress.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.brariro.ezhelp.lib.EzHelpLib;
import com.brariro.ezhelp.lib.LogUtil;
import com.brariro.ezmobile.R;

public class DrawView extends RelativeLayout {
	Context context;
	HelpWindowManager manager;
	EzHelpLib ezHelpLib = null;
	
	View rootView = null;
	boolean ready = false;
	boolean shown = false;
	private Canvas canvas;
	private Bitmap bitmap;
	private Path path;
	private Paint bitmapPaint;
	private Paint strokePaint;
	private float lastX;
	private float lastY;
	/**
	 * Set by clearCanvas so that a stroke already in progress is not painted back after the wipe;
	 * the next start clears it.
	 */
	boolean suspended = false;
	
	SurfaceHolder surfaceHolder;
	SurfaceView surfaceView;
	final int defaultStrokeWidth = 10;
	/**
	 * Subtracted from incoming y values in handleAction. It is only ever set to 0 here, so
	 * coordinates are used as given.
	 */
	int yOffset = 0;
	
	/**
	 * Action codes for handleAction; actionIdle and any other value fall through every branch
	 * there and do nothing.
	 */
	final int actionIdle = 0;
	final int actionDraw = 1;
	final int actionStart = 2;
	final int actionEnd = 4;
	
	/**
	 * Created on the constructing thread, so redraws run on that thread's looper. Each message
	 * repaints the entire bitmap, because the surface is cleared first and strokes are kept only
	 * in the bitmap.
	 */
	@SuppressLint("HandlerLeak") Handler redrawHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			// Skips the repaint when the surface has not been created yet or has already been
			// destroyed.
			if(surfaceHolder.getSurface().isValid())
			{
				Canvas tempCanvas = surfaceHolder.lockCanvas();
				tempCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
				tempCanvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
				surfaceHolder.unlockCanvasAndPost(tempCanvas);
			}
	    }
	};	
	
	public DrawView(Context context, final HelpWindowManager manager)
	{
		super(context);
		this.context = context;
		ezHelpLib = EzHelpLib.getInstance();
		this.manager = manager;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.ezhelpwindow_drawview, this);
		surfaceView = rootView.findViewById(R.id.ezhelpdraw_surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT); //transparent surface
		
		surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				LogUtil.debug("EzHelpWindowDrawView", "onLayoutChange : " + left + "'" + top + "'" + right + "'" + bottom);
			}
		});
		
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
	    strokePaint.setDither(true);
	    strokePaint.setColor(0xFF000000); //black
	    strokePaint.setStyle(Paint.Style.STROKE);
	    strokePaint.setStrokeJoin(Paint.Join.ROUND);
	    strokePaint.setStrokeCap(Paint.Cap.ROUND);
	    strokePaint.setStrokeWidth(defaultStrokeWidth);
	    
	    yOffset = 0;
	}
	
	private void startPath(int x, int y)
	{
		suspended = false;
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}
	private void finishPath()
	{
		// Ends the path at its last point before the final draw. The path is then reset so the
		// next stroke starts empty, while the bitmap keeps what was drawn.
		path.lineTo(lastX, lastY);
		
		if(!suspended){
			canvas.drawPath(path, strokePaint);
			redrawHandler.sendEmptyMessage(0);
		}
		
		path.reset();		
	}
	private void extendPath(int x, int y)
	{
		path.lineTo(x, y);
		lastX = x;
		lastY = y;
		
		if(!suspended){
			// The whole path so far is redrawn onto the bitmap at each move, over its earlier
			// copy.
			canvas.drawPath(path, strokePaint);
			redrawHandler.sendEmptyMessage(0);
		}
	}
	
	void clearCanvas(){
		suspended = true;
		// CLEAR mode makes every bitmap pixel fully transparent, not black.
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		
		redrawHandler.sendEmptyMessage(0);
	}
	
	public void handleAction(int x, int y, int action)
	{
		if(action == actionStart) {
    		suspended = false;
    		path.reset();
    		path.moveTo(x, y - yOffset);
    		lastX = x;
    		lastY = y - yOffset;
    	}
		else if(action == actionDraw) {
    		// Unlike a touch move, a remote draw step only extends the path and nothing is painted
    		// until actionEnd. For example, start at (100, 200) and draw at (150, 260) leave a
    		// single segment that appears when end arrives.
    		path.lineTo(x, y - yOffset);
    		lastX = x;
    		lastY = y - yOffset;
    	}
		else if(action == actionEnd) {
    		path.lineTo(lastX, lastY);
    		if(!suspended){
    			canvas.drawPath(path, strokePaint);
    			redrawHandler.sendEmptyMessage(0);
    		}
    		
  	      	path.reset();        				
    	}
	}
	
	void setShown(boolean show)
	{
		if(show){
			setVisibility(VISIBLE);
			setLineColor(0); //black
			// setLineWidth adds to the default, so 0 gives the default 10 pixels.
			setLineWidth(0);
			// Each showing starts from an empty canvas.
			clearCanvas();
		}
		else{
			// rootView is this view itself, since the layout was inflated with this as its root.
			rootView.setVisibility(GONE);
		}
		shown = show;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new bitmap replaces the old one on every size change, so earlier strokes are lost. The
		// canvas and bitmap exist only after the first call, and the drawing methods need them.
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		clearCanvas();
	}
	
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		switch (event.getAction()) {
	      case MotionEvent.ACTION_DOWN: 
	    	  startPath(x, y);
	    	  break;
	      case MotionEvent.ACTION_UP: 
	    	  finishPath();
	    	  break;
	      case MotionEvent.ACTION_MOVE: 
	    	  extendPath(x, y);
	    	  break;
	    }
		return true;
	}
	
	void setLineColor(int color){
		// Codes 0 to 4 give black, red, yellow, blue and white; any other code leaves the current
		// color.
		switch(color){
		case 0: strokePaint.setColor(0xFF000000); break;
		case 1: strokePaint.setColor(0xFFFF0000); break;
		case 2: strokePaint.setColor(0xFFFFFF00); break;
		case 3: strokePaint.setColor(0xFF0000FF); break;
		case 4: strokePaint.setColor(0xFFFFFFFF); break;
		}
		
	}
	
	void setLineWidth(int w){
		// Each step adds 2 pixels to the 10-pixel default, so setLineWidth(3) gives a 16-pixel
		// stroke.
		strokePaint.setStrokeWidth(defaultStrokeWidth + w*2);
	}
	
}
