/*
 * Draws a freehand stroke: each end update appends a straight segment to a Path begun at the start
 * point, and the path is drawn with the inherited paint.
 */
package com.pellevex.videocoach.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;

public class PathShape extends Shape
{
	private Path path;
	private int pointCount;
	
	
	public PathShape(Point startPoint, int lineColor, int lineWidth)
	{
		super(startPoint, lineColor, lineWidth);
		
		this.path = new Path();
		this.path.moveTo(this.start.x, this.start.y);
		this.pointCount = 0;
	}


	@Override
	protected void draw(Canvas drawCanvas, Bitmap extraBitmap)
	{
		drawCanvas.drawPath(this.path, this.paint);
		
		super.draw(drawCanvas, extraBitmap);
	}

	
	@Override
	protected boolean updateEnd(Point endPoint, int action)
	{
		super.updateEnd(endPoint, action);
	
		pointCount++;
		
		// After 999 updates, end still moves but no more segments are added.
		if (pointCount < 1000) {
			this.path.lineTo(this.end.x, this.end.y);
		}
		
		// Returns true once more than three updates have arrived; the base distance result is
		// ignored.
		return (pointCount > 3);
	}
}
