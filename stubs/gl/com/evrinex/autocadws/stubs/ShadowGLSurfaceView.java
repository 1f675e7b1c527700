package com.evrinex.autocadws.stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the GPU: keeps the renderer instead of starting a GL thread. Once the view is laid
 * out (the surface exists), and on each render request, the renderer gets onSurfaceCreated and
 * onSurfaceChanged with the view's size when it is new, then onDrawFrame, against a GL that does
 * nothing but hand out texture names.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView
{
	@RealObject
	private GLSurfaceView _view;
	private GLSurfaceView.Renderer _renderer;
	private int _width = -1, _height = -1;
	private static int s_nextTexture = 1;

	/** A GL10 (with GL11 and GL11Ext) whose calls do nothing; glGenTextures hands out names. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) -> {
				if (method.getName().equals("glGenTextures"))
				{
					int[] names = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++)
						names[(Integer) args[2] + i] = s_nextTexture++;
				}
				Class<?> type = method.getReturnType();
				return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
			});

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		_renderer = renderer;
		_view.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
				_view.post(this::requestRender);
		});
	}

	@Implementation
	protected void setRenderMode(int renderMode)
	{
	}

	@Implementation
	protected void onResume()
	{
	}

	@Implementation
	protected void onPause()
	{
	}

	@Implementation
	protected void queueEvent(Runnable r)
	{
		r.run();
	}

	@Implementation
	protected void requestRender()
	{
		if (_renderer == null || _view.getWidth() == 0)
			return;
		if (_width < 0)
			_renderer.onSurfaceCreated(GL, null);
		if (_width != _view.getWidth() || _height != _view.getHeight())
		{
			_width = _view.getWidth();
			_height = _view.getHeight();
			_renderer.onSurfaceChanged(GL, _width, _height);
		}
		_renderer.onDrawFrame(GL);
	}
}
