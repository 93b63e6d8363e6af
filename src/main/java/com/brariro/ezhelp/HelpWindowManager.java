/*
 * Creates and owns the four overlay windows of the help session: chat, drawing, a floating menu
 * and a centred message banner. Each window is added to the system WindowManager in the
 * constructor. The screen size and system bar heights are kept in fields, which MenuView reads to
 * keep the menu on screen. Each view gets this manager so its buttons can reach the other views.
 * refreshScreenSize rereads the size and re-snaps the menu, and removeWindows takes all four
 * windows down and drops the references.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import com.brariro.ezhelp.lib.LogUtil;

public class HelpWindowManager {
	Context context;
	WindowManager windowManager;
	ChatView chatView = null;
	DrawView drawView = null;
	MenuView menuView = null;
	MessageView messageView = null;
	
	int screenWidth;
	int screenHeight;
	int statusBarHeight;
	int navigationBarHeight;
	
	@SuppressLint("RtlHardcoded")
	public HelpWindowManager(Context context)
	{
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// Width and height in pixels of the default display; MenuView.moveBy and snapToRight work
		// against these fields.
		windowManager.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		statusBarHeight = 0;
		// Looked up by name in the platform's own dimension resources. When the name is not found
		// the id is 0 and the height stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0)
				statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		
		navigationBarHeight = 0;
		resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if(resourceId > 0)
				navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		
		LogUtil.info("EzHelpWindow", "screen width = " + screenWidth + ", screen height = " + screenHeight 
                           + ", statusbar height = " + statusBarHeight + ", navigationbar height = " + navigationBarHeight);
	
		//chat view
		chatView = new ChatView(context, this);
		chatView.manager = this;
		chatView.setBackgroundColor(0x00000000);
		// The chat window has no NOT_FOCUSABLE flag, so it can take focus and keyboard input for
		// its text box. NOT_TOUCH_MODAL sends touches outside it to the windows behind.
		WindowManager.LayoutParams chatParams = new WindowManager.LayoutParams(
			    LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT,
			    WindowManager.LayoutParams.TYPE_PHONE,
			    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    PixelFormat.TRANSLUCENT);
		chatParams.gravity = Gravity.TOP | Gravity.LEFT;
		chatParams.x = 0; chatParams.y = 0;
		
		windowManager.addView(chatView, chatParams);
		chatView.setVisibility(View.GONE); //initial invisible
		
		//draw view
		drawView = new DrawView(context, this);
		drawView.manager = this;
		drawView.setBackgroundColor(0x00000000);
		
		// NOT_TOUCHABLE lets touches pass through this full-screen drawing layer to whatever lies
		// beneath it.
		WindowManager.LayoutParams drawParams = new WindowManager.LayoutParams(
			    LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT,
			    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
			    		|  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
			    		| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
			    		PixelFormat.TRANSLUCENT);
		drawParams.gravity = Gravity.TOP | Gravity.LEFT;
		drawParams.x = 0; drawParams.y = 0;
		
		windowManager.addView(drawView, drawParams);
		drawView.setVisibility(View.GONE); //initial invisible
		
		//menu view
		menuView = new MenuView(context);
		menuView.manager = this;
		WindowManager.LayoutParams menuParams  = new WindowManager.LayoutParams(
			    LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT,
			    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			    PixelFormat.TRANSLUCENT);
		menuParams.gravity = Gravity.TOP | Gravity.LEFT;
		Display display = windowManager.getDefaultDisplay(); 
		Point p = new Point();
		display.getSize(p);
		// Not laid out yet, so the menu is measured for its width.
		menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Places the menu so its right edge meets the screen edge: with a 1080-pixel display and a
		// 200-pixel menu, x is 880.
		menuParams.x = p.x - menuView.getMeasuredWidth(); menuParams.y = 0;
		
		windowManager.addView(menuView, menuParams);
		
		//message view
		messageView = new MessageView(context, this);
		WindowManager.LayoutParams messageParams  = new WindowManager.LayoutParams(
			    LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT,
			    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
			    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			    PixelFormat.TRANSLUCENT);
		// Centred on screen, full width, and only as tall as its content.
		messageParams.gravity = Gravity.CENTER;		
		windowManager.addView(messageView, messageParams);
	}
	
	void refreshScreenSize()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		// The menu is re-snapped after the fields change, because snapToRight reads screenWidth.
		if(menuView != null){
			menuView.snapToRight();
		}
	}
	
	void setClientOs(int os){
		menuView.setClientOS(os);
	}
	
	void removeWindows()
	{
		// WindowManager.removeView throws for a view that is not attached, so this expects all
		// four windows to still be added. The references are cleared afterwards.
		windowManager.removeView(chatView);
		windowManager.removeView(drawView);
		windowManager.removeView(menuView);
		windowManager.removeView(messageView);
		
		chatView = null;
		drawView = null;
		menuView = null;
		messageView = null;
	}
}
