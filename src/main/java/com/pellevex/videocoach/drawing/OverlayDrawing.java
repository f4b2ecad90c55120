/*
 * A view that draws a caller-supplied list of shapes and edits that list from touch input
 * according to the current tool. Until setShapes is called, drawing and touch handling do nothing,
 * and setTouchEnabled gates all editing. A down appends a new shape of the selected kind, up to
 * 100 shapes. A move updates that shape's end, and an up finalizes it, dropping it if updateEnd
 * returns false. In eraser mode every shape shows the eraser bitmap, and a down or move removes
 * the first shape whose hit point is near the touch.
 */
package com.pellevex.videocoach.drawing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.drawing.Palette.Tool;

import java.util.ArrayList;

public class OverlayDrawing extends View
{
	private Shape currentShape;
	private float density;
	private Bitmap eraserBitmap;
	private boolean touchEnabled;
	private int lineWidth;
	private int color;
	private ArrayList<Shape> shapes;
	private Palette.Tool tool;
	

	public OverlayDrawing(Context context)
	{
		this(context, null);
	}
	
	
	public OverlayDrawing(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	public OverlayDrawing(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.eraserBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.drawing_tool_eraser);
		
		// The context is cast to Activity, so this view must be created from one.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.density = metrics.density;
		
		// Default stroke width is 5 density-independent pixels, e.g. 10 px at density 2.0;
		// setLineWidth replaces it.
		this.lineWidth = (int)(5 * this.density);
	}
	
	
	public void setTouchEnabled(boolean enabled)
	{
		touchEnabled = enabled;
	}
	
	
	/**
	 * Returns the held list itself, so callers see every edit made by touches.
	 */
	public ArrayList<Shape> getShapes()
	{
		return shapes;
	}
	
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if (shapes != null) {
			for (Shape shape : shapes) {
				// Only in eraser mode is each shape given the bitmap, marking where to touch to
				// erase it.
				if (tool == Tool.ERASER) {
					shape.draw(canvas, eraserBitmap);
				}
				else {
					shape.draw(canvas, null);
				}
			}
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean consumed = false;
		int action = event.getActionMasked();
		// Coordinates come from the pointer that triggered the action.
		int index = event.getActionIndex();
		int x = (int)event.getX(index);
		int y = (int)event.getY(index);
		
		if (touchEnabled && shapes != null) {
			// Events are consumed whenever editing is possible, even when the tool ignores them.
			consumed = true;
			
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if (tool == Tool.ERASER) {
					Point p = new Point(x, y);
					
					for (Shape shape : shapes) {
						if (shape.hitTest(p)) {
							// The loop breaks right after removing, so the iterator never advances
							// over the changed list; at most one shape is erased per event.
							shapes.remove(shape);
							invalidate();
							break;
						}
					}
				}
				else if (shapes.size() < 100) {
					Point startPoint = new Point(x, y);
					// Cleared first so a tool with no shape kind leaves nothing in progress.
					currentShape = null;
					
					if (tool == Tool.LINE) {
						currentShape = new LineShape(startPoint, color, lineWidth);
					}
					else if (tool == Tool.OVAL) {
						currentShape = new OvalShape(startPoint, color, lineWidth);
					}
					else if (tool == Tool.PATH) {
						currentShape = new PathShape(startPoint, color, lineWidth);
					}
					
					if (currentShape != null) {
						shapes.add(currentShape);
					}
				}
				else {
					// At the 100-shape cap the previous shape is forgotten, so later moves and the
					// up leave it untouched.
					currentShape = null;
				}
				
				break;
			}
			case MotionEvent.ACTION_UP: {
				// The shape was added on down; its updateEnd result on release decides whether it
				// stays.
				if (currentShape != null && tool != Tool.ERASER) {
					Point endPoint = new Point(x, y);
					
					if (!currentShape.updateEnd(endPoint, action)) {
						shapes.remove(currentShape);
					}
					
					invalidate();
				}
				
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (tool == Tool.ERASER) {
					Point p = new Point(x, y);
					
					for (Shape shape : shapes) {
						if (shape.hitTest(p)) {
							shapes.remove(shape);
							invalidate();
							break;
						}
					}
				}
				else {
					if (currentShape != null) {
						// The result is ignored here; only the up decides removal.
						currentShape.updateEnd(new Point(x, y), action);
						invalidate();
					}
				}
				
				break;
			}
			default:
				break;
			}
		}
		
		return consumed;
	}


	public void setColor(int value)
	{
		this.color = value;
	}
	
	
	public void setLineWidth(int value)
	{
		this.lineWidth = value;
	}
	
	
	public void setShapes(ArrayList<Shape> value)
	{
		shapes = value;
	}
	
	
	public void setTool(Tool value)
	{
		// Redraw so the eraser markers appear or disappear at once.
		tool = value;		
		invalidate();
	}
}
