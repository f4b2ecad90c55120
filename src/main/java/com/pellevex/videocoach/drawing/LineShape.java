/*
 * Draws a straight stroke between start and end with the inherited paint, then lets the base class
 * overlay any marker bitmap.
 */
package com.pellevex.videocoach.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

public class LineShape extends Shape
{
	public LineShape(Point startPoint, int lineColor, int lineWidth)
	{
		super(startPoint, lineColor, lineWidth);
	}


	@Override
	public void draw(Canvas drawCanvas, Bitmap extraBitmap)
	{
		drawCanvas.drawLine(start.x, start.y, end.x, end.y, paint);
		
		super.draw(drawCanvas, extraBitmap);
	}
}
