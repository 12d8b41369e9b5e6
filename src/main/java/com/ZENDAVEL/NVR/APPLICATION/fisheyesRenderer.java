package com.ZENDAVEL.NVR.APPLICATION;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The fisheye renderer (LiveView.startFisheyes, which nothing calls). Only the members LiveView
 * uses: one shared instance and the picture to show.
 */
public class fisheyesRenderer implements GLSurfaceView.Renderer {
	public static Bitmap stream = null;
	private static fisheyesRenderer sInstance = null;

	private fisheyesRenderer(Context context) {
	}

	public static synchronized fisheyesRenderer sigleInstance(Context context) {
		if (sInstance == null)
			sInstance = new fisheyesRenderer(context);
		return sInstance;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
