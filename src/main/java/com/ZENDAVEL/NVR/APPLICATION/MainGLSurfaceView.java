package com.ZENDAVEL.NVR.APPLICATION;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The fisheye view's GL surface (LiveView.startFisheyes, which nothing calls). Only the members
 * LiveView uses.
 */
public class MainGLSurfaceView extends GLSurfaceView {

	public MainGLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(fisheyesRenderer renderer, float density) {
		super.setRenderer(renderer);
	}
}
