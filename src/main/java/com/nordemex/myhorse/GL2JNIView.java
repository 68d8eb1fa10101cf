package com.nordemex.myhorse;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's OpenGL ES 2 surface. Touches are queued in SensorData, and the renderer hands the
 * game loop to the engine: surface creation and size, then each frame's queued touches and step.
 */
class GL2JNIView extends GLSurfaceView
{
	// Set when the GL context, and so every GL resource, has been created anew.
	static boolean bSurfaceRecreated = false;

	final Renderer mRenderer = new Renderer();

	public GL2JNIView(Context context, boolean translucent, int depth, int stencil)
	{
		super(context);

		if (translucent)
		{
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depth, stencil);
		setRenderer(mRenderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		SensorData.AddTouch(event);
		return true;
	}

	static class Renderer implements GLSurfaceView.Renderer
	{
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			bSurfaceRecreated = true;
			MyHorseLib.OnSurfaceCreated();
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			MyHorseLib.init(width, height);
		}

		public void onDrawFrame(GL10 gl)
		{
			MfTouch touch;
			while ((touch = SensorData.GetNextTouch()) != null)
			{
				MyHorseLib.onTouch(touch.x, touch.y, touch.actionType, touch.touchId);
			}
			MyHorseLib.step();
		}
	}
}
