/*
 * Base for drawn shapes: holds start and end points and a stroke paint built from a color and
 * width, and writes them to a Parcel and rebuilds from one. Subclasses draw the figure and then
 * call draw here to overlay a marker bitmap centered on the start point. That point is also where
 * hitTest looks.
 */
package com.pellevex.videocoach.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class Shape implements Parcelable
{
	protected Paint paint;
	protected Point start;
	protected Point end;
	

	public Shape(Point startPoint, int lineColor, int lineWidth)
	{
		// A new shape starts with end equal to start, so it has zero size.
		configure(startPoint, startPoint, lineColor, lineWidth);
	}
	
	
	/**
	 * Reads values in the exact order writeToParcel writes them: start x and y, end x and y,
	 * color, width.
	 */
	private Shape(Parcel src)
	{
		Point p1 = new Point();
		Point p2 = new Point();
		
		p1.x = src.readInt();
		p1.y = src.readInt();
		p2.x = src.readInt();
		p2.y = src.readInt();
		
		configure(p1, p2, src.readInt(), src.readInt());
	}

	
	private void configure(Point startPoint, Point endPoint, int lineColor, int lineWidth)
	{
		this.paint = new Paint();
		
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(lineWidth);
		this.paint.setColor(lineColor);
		this.start = startPoint;
		this.end = endPoint;
	}
	
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	
	public static final Parcelable.Creator<Shape> CREATOR = new Parcelable.Creator<Shape>() {
		@Override
		public Shape createFromParcel(Parcel src) {
			// Always builds a base Shape, whatever subclass wrote the parcel.
			return new Shape(src);
		}
		
		@Override
		public Shape[] newArray(int size) {
			return new Shape[size];
		}		
	};
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(start.x);
		dest.writeInt(start.y);
		dest.writeInt(end.x);
		dest.writeInt(end.y);
		dest.writeInt(paint.getColor());
		// Width is truncated to an int, e.g. 10.5 becomes 10.
		dest.writeInt((int)paint.getStrokeWidth());
	}
	
	
	protected void draw(Canvas drawCanvas, Bitmap extraBitmap)
	{
		if (extraBitmap != null) {
			drawCanvas.drawBitmap(extraBitmap, 
								  this.start.x - extraBitmap.getWidth() / 2, 
								  this.start.y - extraBitmap.getHeight() / 2, 
								  null);
		}
	}
	
	
	protected boolean hitTest(Point p)
	{
		// Sum of x and y distances, e.g. a touch 20 right and 15 down gives 35, which misses the
		// 30 limit.
		int d = Math.abs(p.x - this.start.x) + Math.abs(p.y - this.start.y);
		
		return (d < 30);
	}
	
	
	protected boolean updateEnd(Point endPoint, int action)
	{
		this.end = endPoint;

		int d = Math.abs(this.end.x - this.start.x) + Math.abs(this.end.y - this.start.y);

		// True once end is more than 10 from start in summed x and y distance, e.g. offsets of 5
		// and 6 give 11.
		return (d > 10);
	}
}
