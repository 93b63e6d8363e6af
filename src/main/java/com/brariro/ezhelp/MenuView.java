/*
 * A floating menu window whose title icon can be dragged around the screen, or tapped to open and
 * close a body of buttons. Touch handling tells drags from taps by a 10-pixel move threshold and a
 * dragged flag, which the up event reads and resets. Moves update the window's own layout params
 * through the manager's WindowManager, clamped to the screen size the manager holds. The buttons
 * either toggle the manager's chat view or send broadcasts whose ACTION extra is 2 for pause and 3
 * for end.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brariro.ezmobile.R;

public class MenuView extends RelativeLayout {
	HelpWindowManager manager;
	boolean initialized = false;
	
	View rootView = null;
	ImageView titleImage = null;
	View bodyView = null;
	/**
	 * Set once a move passes the threshold, so the following up event is not also taken as a tap.
	 */
	boolean dragged = false;
	/**
	 * Holds raw screen coordinates rather than view-relative ones, because the view itself moves
	 * during the drag.
	 */
	Point lastTouch = new Point();
	/**
	 * Tracks only which icon the pause button shows; it flips on every press.
	 */
	boolean paused = false;
	
	public MenuView(Context context)
	{
		super(context);
		if(!initialized)
			setupViews(context);
	}
	
	void toggleBody()
	{
		if(bodyView.getVisibility() == View.GONE) {
			bodyView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleImage.getLayoutParams();
			// The negative margin shifts the title left by half its width while the body is open;
			// closing sets it back to 0.
			params.leftMargin = -(titleImage.getWidth()/2);
			bodyView.setBackgroundResource(R.drawable.view_menuicon2);
			titleImage.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleImage.getLayoutParams();
			params.leftMargin = 0;
			titleImage.setLayoutParams(params);
			
			bodyView.setVisibility(View.GONE);
			bodyView.setBackgroundResource(R.drawable.view_menuicon1);
		}
	}
	
	/**
	 * Unlike toggleBody, this does nothing when the body is already closed.
	 */
	void collapseBody(){
		if(bodyView.getVisibility() == View.VISIBLE) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleImage.getLayoutParams();
			params.leftMargin = 0;
			titleImage.setLayoutParams(params);
			bodyView.setVisibility(View.GONE);
			bodyView.setBackgroundResource(R.drawable.view_menuicon1);
		}
	}
	
	void moveBy(int xoffset, int yoffset)
	{
		int width = getWidth();
		int height = getHeight();
		// rootView is this view, so once it is attached these are its window params. Before that
		// they are null and the move is skipped.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams)rootView.getLayoutParams();
		if(params != null) {
			// Each axis is clamped to the screen. With screenWidth 1080, a 200-pixel menu at x 870
			// and an offset of 20, the sum 1090 exceeds 1080, so x becomes 880.
			if(params.x + xoffset < 0) params.x = 0;
			else if(params.x + width + xoffset > manager.screenWidth) params.x = manager.screenWidth - width;
			else params.x += xoffset;
			
			if(params.y + yoffset < 0) params.y = 0;
			else if(params.y + height + yoffset > manager.screenHeight) params.y = manager.screenHeight - height;
			else params.y += yoffset;
			
			manager.windowManager.updateViewLayout(this, params);
		}
	}
	
	void setupViews(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.ezhelpwindow_menuview, this);
		
		titleImage = rootView.findViewById(R.id.remote_menu_title);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleImage.getLayoutParams();
		params.leftMargin = 0;
		titleImage.setLayoutParams(params);
		
		titleImage.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_MOVE:
					int offsetx = ((int)event.getRawX() - lastTouch.x);
					int offsety = ((int)event.getRawY() - lastTouch.y);
					// The anchor moves only after a jump of more than 10 pixels on either axis, so
					// slow small moves add up until they pass it.
					if(Math.abs(offsetx) > 10 || Math.abs(offsety) > 10)
					{
						dragged = true;
						moveBy(offsetx, offsety);
						lastTouch.x = (int) event.getRawX();
						lastTouch.y = (int) event.getRawY();
					}
					break;
				case MotionEvent.ACTION_DOWN:
					lastTouch.x = (int) event.getRawX();
					lastTouch.y = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// A press with no drag toggles the body; after a drag, the flag is only reset.
					if(dragged == false)
						toggleBody();
					else
						dragged = false;
					break;
				}
				
				return true;
			}
		});
		
		bodyView = rootView.findViewById(R.id.remote_menu_body);
		bodyView.setVisibility(View.GONE);
		
		Button btn;
		
		btn = rootView.findViewById(R.id.btn_menu_chat);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the manager's chat panel between shown and gone.
				int visibility = (manager.chatView.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
				manager.chatView.setVisibility(visibility);
			}
		});
		
		btn = rootView.findViewById(R.id.btn_menu_pause);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paused = !paused;
				// The same code 2 is broadcast whether the press pauses or resumes; only the icon
				// changes.
				v.setBackgroundResource(paused ? R.drawable.btn_menu_resume : R.drawable.btn_menu_pause);
				
				Intent intent = new Intent();
				intent.setAction("ezhelp.service.action");
				intent.putExtra("ACTION", 2);
				manager.context.sendBroadcast(intent);
			}
		});

		btn = rootView.findViewById(R.id.btn_menu_end);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("ezhelp.service.action");
				intent.putExtra("ACTION", 3);
				manager.context.sendBroadcast(intent);
			}
		});
		
		initialized = true;
	}

	void snapToRight()
	{
		WindowManager.LayoutParams params = (WindowManager.LayoutParams)rootView.getLayoutParams();
		if(params != null) {			
			// Pins the menu to the top right using the manager's current width, which
			// refreshScreenSize updates before calling this.
			params.x = manager.screenWidth - getWidth();
			params.y = 0;
			manager.windowManager.updateViewLayout(this, params);
		}
	}
	
	void setClientOS(int os)
	{
		Button btn = rootView.findViewById(R.id.btn_menu_chat);
		btn.setVisibility((os == 3) ? View.GONE : View.VISIBLE); //hide 'chat' button for client OS 3
	}
}
