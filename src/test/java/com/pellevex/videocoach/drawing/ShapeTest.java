/*
 * Tests the Shape subclasses LineShape, PathShape and OvalShape through their shared methods.
 * updateEnd reports whether a shape has grown enough to count, and hitTest checks a point against
 * a marker placed at the start of a line or the top middle of an oval. writeToParcel with
 * Shape.CREATOR rebuilds a shape's points, colour and stroke width.
 */
package com.pellevex.videocoach.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Parcel;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShapeTest {
    @Test
    public void aShapeCountsOnlyPastItsSize() {
        Shape line = new LineShape(new Point(10, 10), Color.RED, 5);
        // A move of 5 on each axis from (10,10) does not count; one more pixel on x, to (16,15),
        // does.
        assertFalse(line.updateEnd(new Point(15, 15), MotionEvent.ACTION_UP));
        assertTrue(line.updateEnd(new Point(16, 15), MotionEvent.ACTION_UP));
        // a path counts after more than 3 points, however far it goes
        Shape path = new PathShape(new Point(10, 10), Color.RED, 5);
        // Each of these three moves goes 100 px further, yet none counts. The fourth point, only 1
        // px from the start, does.
        for (int i = 1; i <= 3; i++)
            assertFalse(path.updateEnd(new Point(10 + 100 * i, 10), MotionEvent.ACTION_MOVE));
        assertTrue(path.updateEnd(new Point(11, 10), MotionEvent.ACTION_MOVE));
    }

    @Test
    public void hitsNearTheMarker() {
        Shape line = new LineShape(new Point(10, 10), Color.RED, 5);
        line.updateEnd(new Point(200, 200), MotionEvent.ACTION_UP);
        // Offsets from the start: (15,14) hits and (15,15) misses, so the hit area ends between
        // those distances. The far end (200,200) is not a marker.
        assertTrue(line.hitTest(new Point(25, 24)));
        assertFalse(line.hitTest(new Point(25, 25)));
        assertFalse(line.hitTest(new Point(200, 200)));
        // an oval's marker is the middle of its upper edge, whichever way it was dragged
        Shape oval = new OvalShape(new Point(30, 50), Color.BLUE, 5);
        // Dragged up and left from (30,50) to (10,20), the box spans x 10..30 and y 20..50. Its
        // upper-edge middle is (20,20), while the start corner misses.
        oval.updateEnd(new Point(10, 20), MotionEvent.ACTION_UP);
        assertTrue(oval.hitTest(new Point(20, 20)));
        assertFalse(oval.hitTest(new Point(30, 50)));
    }

    @Test
    public void parcelKeepsPointsColourAndWidth() {
        Shape line = new LineShape(new Point(1, 2), Color.GREEN, 7);
        line.updateEnd(new Point(30, 40), MotionEvent.ACTION_UP);
        Parcel parcel = Parcel.obtain();
        line.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from where writeToParcel began writing.
        parcel.setDataPosition(0);
        // The shape is rebuilt through Shape.CREATOR rather than LineShape, so the parcel itself
        // must carry the points, colour and width checked below.
        Shape copy = Shape.CREATOR.createFromParcel(parcel);
        assertEquals(new Point(1, 2), copy.start);
        assertEquals(new Point(30, 40), copy.end);
        assertEquals(Color.GREEN, copy.paint.getColor());
        assertEquals(7f, copy.paint.getStrokeWidth(), 0);
    }
}
