/*
 * Checks the path from touch input to the engine. A GL2JNIView queues the touches dispatched to
 * it, and its renderer's callbacks hand the engine, in order, surface creation, the surface size,
 * the queued touches and one step, all recorded by EngineStub. A second test feeds SensorData a
 * two-finger event directly and drains its queue until it returns null.
 */
package com.nordemex.myhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest
{
	@Test
	public void frameHandsSurfaceQueuedTouchesAndStepToEngine()
	{
		GL2JNIView view = new GL2JNIView(RuntimeEnvironment.getApplication(), false, 24, 8);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 30.5f, 40, 0));
		// Clearing after the touches are dispatched leaves them out of the record, so their later
		// appearance after init shows they were held in a queue and handed over only during the
		// frame.
		EngineStub.clear();

		// The renderer callbacks are called directly with null GL objects, in the order a GL
		// thread would make them.
		view.mRenderer.onSurfaceCreated(null, null);
		view.mRenderer.onSurfaceChanged(null, 800, 480);
		view.mRenderer.onDrawFrame(null);

		// The third onTouch argument follows the action: 0 for the down, 1 for the up.
		assertEquals("OnSurfaceCreated()\ninit(800, 480)\nonTouch(10, 20, 0, 0)\nonTouch(30.5, 40, 1, 0)\nstep()",
				EngineStub.calls());
	}

	@Test
	public void secondFingerDownQueuesEveryPointerWithMaskedAction()
	{
		PointerProperties[] props = { new PointerProperties(), new PointerProperties() };
		props[0].id = 2;
		props[1].id = 5;
		PointerCoords[] coords = { new PointerCoords(), new PointerCoords() };
		coords[0].x = 10;
		coords[1].x = 30;
		// ACTION_POINTER_DOWN (5) with pointer index 1 in the index bits gives 5 | (1 << 8) = 261.
		// Both queued touches read 5, so the index bits are masked off, and both pointers are
		// queued under their ids 2 and 5, not their indexes 0 and 1.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		SensorData.AddTouch(MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));

		assertEquals("5 2 10.0", text(SensorData.GetNextTouch()));
		assertEquals("5 5 30.0", text(SensorData.GetNextTouch()));
		assertNull(SensorData.GetNextTouch());
	}

	/**
	 * Only the action, pointer id and x are compared, so y is left at its default in the event
	 * above.
	 */
	private static String text(MfTouch touch)
	{
		return touch.actionType + " " + touch.touchId + " " + touch.x;
	}
}
