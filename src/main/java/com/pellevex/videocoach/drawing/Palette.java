/*
 * A draggable grid of radio buttons for picking a drawing tool and a color, reporting picks to one
 * listener. setListener finds the buttons by id inside this layout, so the children must already
 * be inflated. It wires each button, selects line and red by default, and then reports both
 * values. Every check change maps the button id to a tool or a color, then reports both current
 * values together. Dragging the palette moves it and the root's view with id palette, clamped
 * inside the root view.
 */
package com.pellevex.videocoach.drawing;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.RadioButton;

import com.pellevex.videocoach.R;

public class Palette extends GridLayout
{
	public enum Tool
	{
		LINE,
		PATH,
		OVAL,
		ERASER;
	}
	
	public interface SelectionListener
	{
		public void onToolSelected(Tool tool);
		public void onColorSelected(int color);
	}
	
	private SelectionListener listener;
	private Tool selectedTool;
	private int selectedColor;
	private boolean dragging;
	private float lastTouchX;
	private float lastTouchY;
	

	public Palette(Context context)
	{
		this(context, null);
	}
	

	public Palette(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}


	public Palette(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Unchecked events are ignored, so only the newly checked button changes the selection.
	 */
	private void updateSelection(int id, boolean isChecked)
	{
		if (isChecked) {
			switch (id) {
			case R.id.drawing_tool_eraser: 
				selectedTool = Tool.ERASER;
				break;
			case R.id.drawing_tool_line:
				selectedTool = Tool.LINE;
				break;
			case R.id.drawing_tool_oval:
				selectedTool = Tool.OVAL;
				break;
			case R.id.drawing_tool_path:
				selectedTool = Tool.PATH;
				break;
			case R.id.drawing_tool_color_red:
				selectedColor = Color.RED;
				break;
			case R.id.drawing_tool_color_blue:
				selectedColor = Color.BLUE;
				break;
			case R.id.drawing_tool_color_green:
				selectedColor = Color.GREEN;
				break;
			}
			
			// Both values are sent even if only one changed, so listeners must tolerate repeated
			// values.
			if (listener != null) {
				listener.onToolSelected(selectedTool);
				listener.onColorSelected(selectedColor);
			}
		}
	}
	

	public void setListener(SelectionListener value)
	{
		int[] buttons = new int[] { 
				R.id.drawing_tool_line, 
				R.id.drawing_tool_path, 
				R.id.drawing_tool_oval, 
				R.id.drawing_tool_eraser, 
				R.id.drawing_tool_color_red,
				R.id.drawing_tool_color_blue,
				R.id.drawing_tool_color_green
		};
		
		for (int id : buttons) {
			// Each id must resolve among this layout's children.
			CompoundButton button = (CompoundButton)findViewById(id);
			
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateSelection(buttonView.getId(), isChecked);					
				}
			});
		}
		
		// Defaults are set before the toggles. On a first call the listener is still null while
		// the toggles fire callbacks, so those callbacks only update fields and the calls below
		// report the defaults.
		selectedTool = Tool.LINE;
		selectedColor = Color.RED;
		
		((RadioButton)findViewById(R.id.drawing_tool_line)).toggle();
		((RadioButton)findViewById(R.id.drawing_tool_color_red)).toggle();
		
		listener = value;
		// value is called directly, so it must be non-null.
		listener.onToolSelected(selectedTool);
		listener.onColorSelected(selectedColor);
	}


	public int getSelectedColor()
	{
		return selectedColor;
	}
	
	
	public Tool getSelectedTool()
	{
		return selectedTool;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean consumed = false;
		int action = event.getActionMasked();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Down is consumed so the following moves reach this view; resetting dragging makes
			// the first move only record its position.
			dragging = false;
			consumed = true;
			
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Raw screen coordinates are used because the view moves during the drag, which would
			// shift its local coordinates.
			float x = event.getRawX();
			float y = event.getRawY();
			
			// Drag the palette, keeping it inside the root view
			if (dragging) {
				// Largest allowed left: root width minus palette width, e.g. 1080 - 300 = 780; the
				// height limit also subtracts the root's top.
				int w = getRootView().getWidth() - getWidth();
				int h = getRootView().getHeight() - getRootView().getTop() - getHeight();
				float dx = x - lastTouchX;
				float dy = y - lastTouchY;
				float left = getX() + dx;
				float top = getY() + dy;
				
				if (left < 0) {
					left = 0;
				}
				
				if (top < 0) {
					top = 0;
				}
				
				if (left > w) {
					left = w;
				}
				
				if (top > h) {
					top = h;
				}
				
				setX(left);
				setY(top);
				
				// The root's view with id palette is moved to the same position, so it must exist.
				View content = getRootView().findViewById(R.id.palette);
				
				content.setX(left);
				content.setY(top);				
			}
			
			lastTouchX = x;
			lastTouchY = y;
			dragging = true;
			consumed = true;
			
			break;
		}
		}
		
		if (consumed) {
			// Redraw after any consumed event.
			postInvalidate();
		}
		else {
			// Other actions, including up, go to the default handling.
			consumed = super.onTouchEvent(event);
		}
		
		return consumed;
	}
}
