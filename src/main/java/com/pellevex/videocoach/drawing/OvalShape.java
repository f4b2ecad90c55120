/*
 * Draws an ellipse inscribed in the rectangle spanned by the start and end points. Its marker
 * bitmap and hit area sit at the top-center of that rectangle rather than at the start point.
 */
package com.pellevex.videocoach.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

public class OvalShape extends Shape
{
	public OvalShape(Point startPoint, int ovalColor, int lineWidth)
	{
		super(startPoint, ovalColor, lineWidth);
	}


	private Point topCenter()
	{
		// Midpoint of the two x values: start 10, end 50 gives 10 + 40/2 = 30; start 50, end 10
		// gives 50 - 40/2 = 30.
		int x = start.x + (int)Math.signum(end.x - start.x) * Math.abs(end.x - start.x) / 2;
		int y = Math.min(start.y, end.y);
		
		return new Point(x, y);
	}
	
	
	@Override
	public void draw(Canvas drawCanvas, Bitmap extraBitmap)
	{
		int left = start.x;
		int top = start.y;
		int right = end.x;
		int bottom = end.y;
		Point extraPoint = topCenter();
		
		// Normalize so left <= right and top <= bottom, since the drag can go in any direction.
		if (start.x > end.x) {
			left = end.x;
			right = start.x;
		}
		
		if (start.y > end.y) {
			top = end.y;
			bottom = start.y;
		}
		
		RectF ovalBounds = new RectF(left, top, right, bottom);
		drawCanvas.drawOval(ovalBounds, paint);
		
		if (extraBitmap != null) {
			drawCanvas.drawBitmap(extraBitmap, extraPoint.x - extraBitmap.getWidth() / 2, extraPoint.y - extraBitmap.getHeight() / 2, null);
		}
	}
	
	
	@Override
	protected boolean hitTest(Point p)
	{
		Point extraPoint = topCenter();
		int d = Math.abs(p.x - extraPoint.x) + Math.abs(p.y - extraPoint.y);
		
		return (d < 30);
	}	
}
