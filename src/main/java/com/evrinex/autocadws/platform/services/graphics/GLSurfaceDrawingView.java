/*
 * Shows a drawing in OpenGL ES 1.x as a grid of 256-pixel texture tiles that the drawing activity
 * fills, with optional line and point geometry for an active tool drawn under them. UI-side
 * setters write mode flags, the transform and the clear colour while holding the view's monitor.
 * onDrawFrame, on the render thread, copies all of them under that same lock and then draws
 * without it. Frames are drawn only on request, and a counter stops new requests once more than
 * one is pending. onSurfaceChanged must run before drawing: it sizes the tile grid, creates the
 * textures and marks the next frame to refill them.
 */
package com.evrinex.autocadws.platform.services.graphics;

import android.graphics.Color;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;

import com.evrinex.autocadws.platform.app.drawing.DrawingActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLSurfaceDrawingView extends GLSurfaceView {

	private ArrayList<GLSurfaceDrawingViewListener> _listeners = null;
	/**
	 * How far the tile grid overshoots the surface height, as rowCount*256 - height. At height 600
	 * this is 768-600=168, so the rows start at y=-168, 88 and 344 and the top row ends exactly at
	 * 600.
	 */
	private int _screenYOffset;
	/**
	 * Static direct buffers that the activity fills in renderArrays. The vertex buffers hold 20000
	 * bytes (5000 floats, 2500 2D vertices) and the colour buffers 10000 bytes (2500 RGBA
	 * colours).
	 */
	private static FloatBuffer _vertexBuffer;
	private static ByteBuffer _colorBuffer;
	private static FloatBuffer _pointsBuffer;
	private static ByteBuffer _pointsColorBuffer;
	
	/**
	 * Holds width*10 ints after each surface change and stays null until the first one; the getter
	 * hands out this shared array itself.
	 */
	private static int[] _imageBuffer;
	private static int[] _magnifierBuffer;
	/**
	 * Keeps the array for the previous width, so switching between two widths reuses both arrays
	 * instead of allocating.
	 */
	private static int[] _backupImageBuffer;
	private int _width;
	private int _height;
	/**
	 * _rasterize and _fullRender are always set as opposites; only one drawing branch runs per
	 * frame.
	 */
	private boolean _fullRender;
	private boolean _rasterize;
	private boolean _renderTool;
	private boolean _fullRenderInTool;
	/**
	 * While set, each frame returns before drawing anything, not even a clear.
	 */
	private boolean _clear;
	/**
	 * Pending render requests: it goes up before requestRender and down at the start of every
	 * frame.
	 */
	private int _renderRequests;
	
	public int[] getSelectionBuffer() {
		return _imageBuffer;
	}	
	
	public int[] getMagnifierBuffer() {
		return _magnifierBuffer;
	}
	
	public int getGLWidth() {
		return _width;
	}
	
	public int getGLHeight() {
		return _height;
	}
	
	public int getScreenYOffset() {
		return _screenYOffset;
	}
	

	private Renderer renderer;
	protected DrawingActivity _drawingActivity;
	
	/**
	 * Starts in untransformed full-render mode; init comes last because the Renderer it builds
	 * writes into this view.
	 */
	public GLSurfaceDrawingView(DrawingActivity context) {
		super(context);
		_drawingActivity = context;
		_fullRender = true;
		_rasterize = false;
		_renderTool = false;
		_fullRenderInTool = false;
		_clear = false;
		_renderRequests = 0;
		_listeners = new ArrayList<GLSurfaceDrawingViewListener>();
		init();
	}
	
	public void addListener(GLSurfaceDrawingViewListener listener) {
		_listeners.add(listener);
	}
	
	public void removeListener(GLSurfaceDrawingViewListener listener) {
		_listeners.remove(listener);
	}
	
	/**
	 * Holds the transform and clear colour, which the view writes under its own monitor;
	 * textureIDs is static and so shared by all renderers.
	 */
	private static class Renderer implements GLSurfaceView.Renderer {

		private static int TILE_SIZE = 256;
		/**
		 * One texture per tile, indexed row-major as j*columnCount+i; regenerated on every surface
		 * change.
		 */
		private static int[] textureIDs;
		private GLSurfaceDrawingView _parent = null;
		/**
		 * One more tile than fits in each direction, so partial tiles at the edges are covered.
		 */
		private int rowCount = 0;
		private int columnCount = 0;
		private float _scaleX;
		private float _transX;
		private float _transY;
		private float _ccRed;
		private float _ccGreen;
		private float _ccBlue;
		
		
		public Renderer(GLSurfaceDrawingView parent) {
			_parent = parent;
			_scaleX = 1.0f;
			_transX = 0.0f;
			_transY = 0.0f;
			_ccRed = 0.0f;
			_ccGreen = 0.0f;
			_ccBlue = 0.0f;
			_parent._screenYOffset = 0;
		}
	
		public void onDrawFrame(GL10 gl) {
			// While the activity is closing, only clears to the stored colour, which is read
			// without the lock.
			if (_parent._drawingActivity.getClosing()) {
				gl.glClearColor(_ccRed, _ccGreen, _ccBlue, 1);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				return;
			}
			float transX;
			float transY;
			float scaleX;
			float ccRed;
			float ccGreen;
			float ccBlue;
			
			boolean rasterize;
			boolean renderTool;
			boolean fullRender;
			int width;
			int height;
			int screenYOffset;
			
			boolean fullRenderInTool;
			boolean clear;
			
			// Snapshot under the lock so the frame uses one consistent set of values while the UI
			// thread keeps changing them.
			synchronized (_parent)
			{
				// Every frame decrements the counter, even one that draws nothing, which frees
				// room for new requests.
				_parent._renderRequests--;
				transX = _transX;
				transY = _transY;
				scaleX = _scaleX;	
				ccRed = _ccRed;
				ccGreen = _ccGreen;
				ccBlue = _ccBlue;
				
				rasterize = _parent._rasterize;
				renderTool = _parent._renderTool;
				fullRender = _parent._fullRender;
				width = _parent._width;
				height = _parent._height;
				screenYOffset = _parent._screenYOffset;			
				
				fullRenderInTool = _parent._fullRenderInTool;
				clear = _parent._clear;
				// One-shot flag: a drawn frame consumes it, so textures are refilled once per mark.
				// A frame skipped while cleared leaves it for the next one.
				if (!clear) {
					_parent._fullRenderInTool = false;
				}
			}
			
			if (clear) {
				return;
			}
			
			GLES10.glDisable(GL10.GL_DITHER);
	        GLES10.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
	                GL10.GL_MODULATE);
	        
			if (rasterize) {
		        gl.glClearColor(ccRed, ccGreen, ccBlue, 1);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
		        gl.glLoadIdentity();
				// draw geometry if active
				if (renderTool) {
					gl.glDisable(GL10.GL_TEXTURE_2D);
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
					gl.glEnable(GL10.GL_BLEND);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					// glTranslatef runs after glScalef, so its offset gets multiplied by scaleX.
					// (1-1/s)*s = s-1 keeps the left and bottom edge (-1) fixed, matching the
					// tiles, which scale from pixel 0. For transX=100, width=800, scaleX=2:
					// 100/800=0.125, times 2 gives 0.25 units, which is 100 pixels.
					float scaleTrans = 1 - (1 / scaleX);
					float actualTranslationX = transX / ((width * scaleX)/2);
					float actualTranslationY = transY / ((height * scaleX)/2);
					gl.glScalef(scaleX, scaleX, 1);
					gl.glTranslatef(actualTranslationX + scaleTrans, actualTranslationY + scaleTrans, -1);		
					_parent.renderArrays(gl);
					gl.glLoadIdentity();
					gl.glDisable(GL10.GL_BLEND);
					gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				}
				gl.glEnable(GL10.GL_TEXTURE_2D);
				// Textures are refilled only in the frame that consumed the flag; otherwise the
				// existing tile images are reused.
				if (fullRenderInTool) {
					_parent._drawingActivity.copyImageBuffers(textureIDs);
				}
				for (int i=0; i<columnCount; i++) {
					for (int j=0; j<rowCount; j++) {
						// i steps in x across the columns and j in y down the rows.
						int textureID = textureIDs[j*columnCount+i];
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
						// A tile's unscaled pixel position is offset, scaled from the origin, then
						// shifted by the floored translation. The size is rounded up so neighbours
						// overlap: at scale 1.3, tile 0 spans 0..333 and tile 1 starts at
						// floor(332.8)=332.
						int xPos = i * TILE_SIZE;
						int yPos  = (j * TILE_SIZE);
						yPos = yPos-screenYOffset;

						xPos = (int)Math.floor(xPos*scaleX);
						yPos = (int)Math.floor(yPos*scaleX);
						
						xPos += (int)Math.floor(transX);
						yPos += (int)Math.floor(transY);						
						gl.glShadeModel(GL10.GL_SMOOTH);
						((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
								GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int[] { 0, 0, TILE_SIZE, TILE_SIZE }, 0);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						((GL11Ext) gl).glDrawTexiOES(xPos, yPos, 0, (int)Math.ceil(TILE_SIZE*scaleX), (int)Math.ceil(TILE_SIZE*scaleX));
						
					}
				}				
			}
			else if (fullRender) {
				gl.glClearColor(ccRed, ccGreen, ccBlue, 1);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
				if (renderTool) {
					gl.glDisable(GL10.GL_TEXTURE_2D);
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
					gl.glEnable(GL10.GL_BLEND);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					gl.glTranslatef(0, 0, -1);
					_parent.renderArrays(gl);
					gl.glLoadIdentity();
					gl.glDisable(GL10.GL_BLEND);
					gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				}
				gl.glEnable(GL10.GL_TEXTURE_2D);
				_parent._drawingActivity.copyImageBuffers(textureIDs);
				for (int i=0; i<columnCount; i++) {
					for (int j=0; j<rowCount; j++) {
						int textureID = textureIDs[j*columnCount+i];
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
						int xPos = i * TILE_SIZE;
						int yPos  = (j * TILE_SIZE);
						yPos = yPos-screenYOffset;
						gl.glShadeModel(GL10.GL_SMOOTH);
						((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
								GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int[] { 0, 0, TILE_SIZE, TILE_SIZE }, 0);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						((GL11Ext) gl).glDrawTexiOES(xPos, yPos, 0, (int)(TILE_SIZE*scaleX), (int)(TILE_SIZE*scaleX));
						
					}
				}
			}			
		}	
		
		/**
		 * Order matters: size fields, then native setup, then activity init, then textures and the
		 * refill mark, then the selection buffer. Skipped entirely while the activity is closing.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			if (_parent._drawingActivity.getClosing()) {
				return;
			}
			// Width 800 gives 800/256+1 = 4 columns covering 1024 pixels.
			columnCount = width / TILE_SIZE + 1;
			rowCount = height / TILE_SIZE + 1;
			
	        synchronized (_parent)
	        {
        		_parent._width = width;
        		_parent._height = height;
        		_parent._screenYOffset = rowCount * TILE_SIZE - height;
	        }
	        gl.glViewport(0, 0, width, height);
	        
	        GLSurfaceDrawingView.resetupGraphics(width, height);
			
			_parent._drawingActivity.init();

			    		
    		// The old textures are deleted first because the tile count changes with the size.
    		if (textureIDs != null) {
    			gl.glDeleteTextures(textureIDs.length, textureIDs, 0);
    			textureIDs = null;
    		}
    		textureIDs = new int[columnCount * rowCount];
    		gl.glGenTextures(columnCount * rowCount, textureIDs, 0);	
    		// Makes the next drawn rasterized frame fill the freshly generated, still empty
    		// textures.
    		_parent.markFullRenderInTool();
			
			if (_imageBuffer == null) {
				// allocate 10 window rows for selection get operations
				_imageBuffer = new int[width * 10];
			}
			else if (_imageBuffer.length != width * 10)
			{
				// If the backup matches the new width (for example 800, then 480, then back to
				// 800), the two arrays swap instead of allocating.
				if (_backupImageBuffer != null && _backupImageBuffer.length == width * 10) {
					int[] swap = _imageBuffer;
					_imageBuffer = _backupImageBuffer;
					_backupImageBuffer = swap;	
				}
				else {
				_backupImageBuffer = _imageBuffer;
				_imageBuffer = new int[width * 10];
				}
			}
			else
			{
				// Same width: the backup now points at the current array, so both names share one
				// array.
				_backupImageBuffer = _imageBuffer;
			}						
		}
		
		/**
		 * Baseline state, including culling and depth testing. Also skipped while the activity is
		 * closing.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			if (_parent._drawingActivity.getClosing()) {
				return;
			}
	         
	        gl.glDisable(GL10.GL_DITHER);
	        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	        
			gl.glClearColor(0, 0, 0, 1);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}
	
	/**
	 * The activity fills all four buffers and returns counts. Entry 0 is used for lines and entry
	 * 2 for points, each halved to give the vertex count drawn; entry 1 is not read here.
	 */
	private void renderArrays(GL10 gl) {
		int[] lineAndPointCount = _drawingActivity.setVertexBuffers(_vertexBuffer, _colorBuffer, _pointsBuffer, _pointsColorBuffer);
		
		int cnt = lineAndPointCount[0];
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _vertexBuffer);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, _colorBuffer);
		gl.glDrawArrays(GL10.GL_LINES, 0, cnt/2);
		
		cnt = lineAndPointCount[2];
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _pointsBuffer);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, _pointsColorBuffer);
		gl.glDrawArrays(GL10.GL_POINTS, 0, cnt/2);			
	}
	
	/**
	 * Lets at most two requests be pending; later calls are dropped until a frame decrements the
	 * counter. Resets _clear, so frames draw again.
	 */
	public void invokeRequestRender() {
		_clear = false;
		synchronized (this)
		{
			if (_renderRequests > 1) {
				return;
			}
			_renderRequests++;
		}
		
		requestRender();
		
	}
	
	/**
	 * When-dirty mode means frames run only after requestRender. The static buffers are allocated
	 * once, by the first instance built.
	 */
	private void init() {
		renderer = new Renderer(this);
		this.setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		//static initialization,  allocated required buffers
		if (_vertexBuffer == null) {
			ByteBuffer vbb = ByteBuffer.allocateDirect(10000 * 2); 
			vbb.order(ByteOrder.nativeOrder());
			_vertexBuffer = vbb.asFloatBuffer();
			vbb = ByteBuffer.allocateDirect(5000 * 2); 
			vbb.order(ByteOrder.nativeOrder());
			_colorBuffer = vbb;
			vbb = ByteBuffer.allocateDirect(10000 * 2);
			vbb.order(ByteOrder.nativeOrder());
			_pointsBuffer = vbb.asFloatBuffer();
			vbb = ByteBuffer.allocateDirect(5000 * 2);
			vbb.order(ByteOrder.nativeOrder());
			_pointsColorBuffer = vbb;
			int size = 118;
			_magnifierBuffer = new int[size*size];
		}
	}
	
	/**
	 * Turning a tool on selects the rasterized branch; turning it off selects full rendering.
	 */
	public void setToolRendering(boolean value) {
		_renderTool = value;
		synchronized (this)
		{
			_rasterize = _renderTool;
			_fullRender = !_rasterize;	
		}
	}
	
	public void markFullRenderInTool() {
		synchronized (this)
		{
			_fullRenderInTool = true;
		}
	}
	
	/**
	 * With bTransform, switches to rasterized drawing with the new transform and requests a frame.
	 * Without it, switches back to full rendering and sets _clear, so frames stay empty until
	 * invokeRequestRender.
	 */
	public void setTransformation(float scaleX, float transX, float transY, boolean bTransform) {
		synchronized (this)
		{
        	renderer._transX = transX;
        	renderer._transY = transY;
        	renderer._scaleX = scaleX;
			
			if (bTransform) {
				_rasterize = true;
				_fullRender = false;
				// With more than one request pending this returns at once, so neither
				// requestRender call below runs.
				if (_renderRequests > 1) {
					return;
				}
				_renderRequests++;
				requestRender();
			}
			else {
				_rasterize = false;
				_fullRender = true;
				_clear = true;
			}			
		}
		if (bTransform) {
			requestRender();
		}
	}
	
	/**
	 * Maps 0-255 channels to 0..1, so 128 becomes about 0.502; alpha is ignored, and the next
	 * frame uses the new colour.
	 */
	public void setClearColor(int clearColor) {
		int red = Color.red(clearColor);
		int green = Color.green(clearColor);
		int blue = Color.blue(clearColor);
        synchronized (this)
        {
        	renderer._ccRed = red / 255.0f;
        	renderer._ccGreen = green / 255.0f;
        	renderer._ccBlue = blue / 255.0f;
        }
        
        
	}
	
	private static native void resetupGraphics(int width, int height);
}
