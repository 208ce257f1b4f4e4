/*
 * Draws geo-located waypoints as textured markers in a translucent OpenGL ES 2.0 layer and lets a
 * tap select one of them. OrientationTracker turns rotation-vector sensor events into heading and
 * pitch angles plus view and projection matrices, passes them to the view, and requests a frame.
 * SceneRenderer keeps a marker for each loaded waypoint within range of the latest location. It
 * shares that marker list and the camera state between sensor, location, touch and GL callbacks
 * through locks, and draws each marker as an icon quad plus a freshly rendered label quad. Marker
 * holds the per-waypoint geometry, texture names and model matrix, and ShaderProgram holds the one
 * textured shader used for all of it.
 */
package com.selvirex.wi_fish.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.util.VectorMath;
import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.SyncState;
import com.selvirex.wi_fish.data.model.WaypointListener;
import com.selvirex.wi_fish.data.model.WaypointSymbol;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ArView extends GLSurfaceView
{
	private static final String TAG = ArView.class.getSimpleName();
	
	private AnglesCallback angleCallback;
	
	private OrientationTracker orientationTracker;
	
	private SceneRenderer renderer;

	private Context context;
	
	public ArView(Context context)
	{
		super(context);
		this.context = context;
		init();
	}

	public ArView(Context context, AttributeSet attr)
	{
		super(context, attr);
		
		this.context = context;
		
		init();
	}
	
	private void init()
	{
		Log.d(TAG, "[>] init()");
		
		setEGLContextClientVersion(2);
		// The 8-bit alpha channel, the translucent holder format and the alpha-0 clear colour in
		// onSurfaceChanged together leave every pixel a marker does not cover see-through, so
		// content beneath the view stays visible.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		// Places this surface above a regular SurfaceView in the same window while keeping it
		// below the window's ordinary views.
		setZOrderMediaOverlay(true);
		
		// Sensor listening starts with construction, so release must be called to unregister it;
		// nothing reaches the renderer until a matrix callback is set.
		orientationTracker = new OrientationTracker(this);
		orientationTracker.start();
			
		// The renderer is also a holder callback, so surface creation and destruction start and
		// stop its location updates.
		renderer = new SceneRenderer(context);
		setRenderer(renderer);
		getHolder().addCallback(renderer);
			
		// Frames are drawn only on request, which OrientationTracker makes after each camera
		// update; with no sensor updates the picture does not change.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setSaveEnabled(true);
		
		Log.d(TAG, "[<] init()");
	}

	/**
	 * Only unregisters the sensor listener; renderer textures are deleted through surfaceDestroyed
	 * instead.
	 */
	public void release()
	{
		orientationTracker.close();
	}
	
	/**
	 * Receives the tracker's own reused arrays; updateCamera copies them under a lock, so the
	 * renderer keeps no reference to arrays the next sensor event overwrites.
	 */
	public void updateOrientation(float[] viewMatrix, float[] projectionMatrix, float[] angles)
	{
		renderer.updateCamera(viewMatrix, projectionMatrix, angles);
		
		if (angleCallback != null)
			angleCallback.onOrientation(angles[0], angles[1], angles[2]);
	}
	
	public WaypointListener getWaypointCallback()
	{
		return renderer.waypointListener;
	}
	
	/**
	 * Calling the superclass first keeps its default handling; returning true for a down event is
	 * what makes Android keep delivering the rest of that gesture to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		boolean handled = super.onTouchEvent(evt);
		
		// Only a first or additional finger going down selects; moves and ups are ignored, and
		// selectMarker reads the pointer at the action index.
		if (evt.getActionMasked() == MotionEvent.ACTION_DOWN ||
			evt.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
		{
			handled = true;
			renderer.onTouch(evt);
		}
		
		return handled;
	}
	
	public void setAnglesDebug(AnglesCallback angleCallback)
	{
		this.angleCallback = angleCallback;
	}
	
	/**
	 * The tracker reads the projection matrix from this callback on every sensor event and skips
	 * all camera updates and render requests while it is null.
	 */
	public void setMatrixAccessCallback(MatrixAccessCallback matrixCallback)
	{
		orientationTracker.matrixCallback = matrixCallback;
	}
	
	/**
	 * updateScene hands this radar the marker list and requestRedraw invalidates it for each
	 * frame, so it should be set before rendering starts, as should the handler below.
	 */
	public void setRadar(RadarView radar)
	{
		renderer.radar = radar;
	}
	
	/**
	 * requestRedraw posts the radar invalidation through this handler instead of calling the radar
	 * directly from the GL thread.
	 */
	public void setUIHandler(Handler handler)
	{
		renderer.handler = handler;
	}
	
	public interface AnglesCallback
	{
		/**
		 * @param azimuth heading angle in radians
		 * @param pitch pitch angle in radians
		 * @param roll always 0
		 */
		void onOrientation(float azimuth, float pitch, float roll);
	}
	
	/**
	 * Converts each rotation-vector event into heading and pitch angles and a camera view matrix,
	 * all held in preallocated arrays that every event overwrites.
	 */
	private static class OrientationTracker implements SensorEventListener, Closeable
	{
		private final float[] rotationMatrix = new float[9];
		private final float[] remappedMatrix = new float[9];
		private final float[] angles = new float[3];
		private final int[] axisPair = new int[2];
		
		// matrices for camera view
		private final float[] viewMatrix = new float[16];
		private final float[] projectionMatrix = new float[16];
		
		/**
		 * Constant reference vectors in the sensor's world frame: gravity points down the z axis
		 * and north along y; either one is projected to form the up vector.
		 */
		private final float[] gravity = {0, 0, -1};
		private final float[] north = {0, 1, 0};
		
		private float[] right = new float[3];
		private float[] forward = new float[3];
		private float[] up = new float[3];
		private float[] deviceNormal = new float[3];
		
		private final ArView view;
		
		private MatrixAccessCallback matrixCallback;
		
		private SensorManager sensorManager;
		private Sensor sensor;
		private Display display;
		
		OrientationTracker(ArView view)
		{
			this.view = view;
			
			Context context = view.getContext();
			
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			
			WindowManager windowManager = 
					(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			
			display = windowManager.getDefaultDisplay();
			
			// getDefaultSensor returns null on a device without this sensor type.
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		}
		
		/**
		 * Chooses the axis pair for remapCoordinateSystem so the matrix follows the screen rather
		 * than the device's natural orientation; at ROTATION_90, screen x is device y and screen y
		 * is device minus x. Any other value keeps the previous pair.
		 */
		private void setAxisRemap(int rotation)
		{
			switch (rotation)
			{
			case Surface.ROTATION_0:
				axisPair[0] = SensorManager.AXIS_X;
				axisPair[1] = SensorManager.AXIS_Y;
				break;
			case Surface.ROTATION_90:
				axisPair[0] = SensorManager.AXIS_Y;
				axisPair[1] = SensorManager.AXIS_MINUS_X;
				break;
			case Surface.ROTATION_180:
				axisPair[0] = SensorManager.AXIS_MINUS_X;
				axisPair[1] = SensorManager.AXIS_MINUS_Y;
				break;
			case Surface.ROTATION_270:
				axisPair[0] = SensorManager.AXIS_MINUS_Y;
				axisPair[1] = SensorManager.AXIS_X;
				break;
			}
		}
		
		/**
		 * Copies each row of the remapped 3x3 rotation into a column of the column-major 4x4 view
		 * matrix, leaving translation zero and the identity's bottom row, then takes the
		 * projection from the callback. Called only while matrixCallback is set, which the
		 * dereference here relies on.
		 */
		private void updateMatrices()
		{
			// set view matrix
			Matrix.setIdentityM(viewMatrix, 0);
			System.arraycopy(remappedMatrix, 0, viewMatrix, 0, 3);
			System.arraycopy(remappedMatrix, 3, viewMatrix, 4, 3);
			System.arraycopy(remappedMatrix, 6, viewMatrix, 8, 3);
			
			// set projection matrix
			System.arraycopy(matrixCallback.getProjectionMatrix(), 0, projectionMatrix, 0, 16);
			
			view.updateOrientation(viewMatrix, projectionMatrix, angles);
			
			// requestRender is what triggers a frame in RENDERMODE_WHEN_DIRTY, and it may be
			// called from any thread.
			view.requestRender();
		}
		
		public void start()
		{
			// SENSOR_DELAY_FASTEST delivers events as fast as the hardware allows, and each one
			// can request a frame.
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		}

		@Override
		public void close()
		{
			sensorManager.unregisterListener(this, sensor);
		}
		
		@Override
		public void onAccuracyChanged(Sensor s, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent evt)
		{
			// Ignores events from any other sensor type, although only the rotation-vector sensor
			// is registered.
			if (evt.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
			{
				float[] values = evt.values.clone();
				
				SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
				
				// The display rotation is read for every event, so turning the screen takes effect
				// on the next event.
				setAxisRemap(display.getRotation());
				
				SensorManager.remapCoordinateSystem(rotationMatrix,
						axisPair[0], axisPair[1], remappedMatrix);
				
				// get forward/right vectors from model matrix
				System.arraycopy(remappedMatrix, 3, right, 0, 3);
				// Elements 3 to 5 and 6 to 8 become right and forward. Up is gravity minus its
				// component along forward; forward is a row of a rotation matrix and so has unit
				// length, which makes up perpendicular to it. The cross product of forward and up
				// gives the screen normal, normalised because up is generally not unit length.
				System.arraycopy(remappedMatrix, 6, forward, 0, 3);
				
				// calculate up from forward
				up = VectorMath.subtract(gravity, VectorMath.scale(VectorMath.dot(gravity, forward), forward));
				
				// calculate device normal (i.e. pointing out from the screen)
				deviceNormal = VectorMath.cross(forward, up);
				deviceNormal = VectorMath.normalize(deviceNormal);
				
				// get pitch angle (angle normal is above horizontal)
				float pitch = VectorMath.angle(gravity, up, deviceNormal);
				
				// limit is 80 degrees in radians
				if (pitch < -1.3962634F || pitch > 1.3962634F)
				{
					// if device is pitched too high/low use 'grounded' north vector
					up = VectorMath.subtract(north, VectorMath.scale(VectorMath.dot(north, forward), forward));
				}
				
				// Heading is measured from the gravity-derived up while pitch stays within ±80°,
				// and from the north-derived up beyond that. Example: a pitch of 1.5 exceeds
				// 1.3962634, so north replaces gravity.
				float heading = VectorMath.angle(up, right, forward);
				
				// Roll is written as 0, matching the AnglesCallback contract.
				angles[0] = heading;  // yaw
				angles[1] = pitch; // pitch
				angles[2] = 0; // roll  (unused)
				
				if (matrixCallback != null)
					updateMatrices();
			}
		}
	}
		
	/**
	 * Rebuilds the marker list on location and surface changes, stores camera state from sensor
	 * events, changes the selection on touches and draws on the GL thread. markers also guards
	 * droppedMarkers, and cameraOrientation also guards the matrices; updateScene and drawScene
	 * both take markers before cameraOrientation.
	 */
	private static class SceneRenderer implements GLSurfaceView.Renderer,
													SurfaceHolder.Callback,
													LocationProvider.LocationListener
	{
		private ShaderProgram shaderProgram;
		private LocationProvider locationProvider;
		private RadarView radar;
		private Handler handler;
		
		/**
		 * Latest fix; null until the first onLocationChanged, and updateScene does nothing while
		 * it is null.
		 */
		private Location location;
		
		// current surface width/height
		private int width;
		/**
		 * Set in onSurfaceChanged and read by selectMarker to convert touch pixels to device
		 * coordinates.
		 */
		private int height;
		
		/**
		 * Magnetic declination in degrees at the latest location; placeMarker rotates offsets by
		 * it.
		 */
		private float declination;
		
		/**
		 * Latest camera matrices from updateCamera. selectMarker uses these directly while
		 * drawScene uses per-frame copies; modelViewTemp and mvpMatrix are scratch space for both.
		 */
		private final float[] projectionMatrix = new float[16];
		private final float[] viewMatrix = new float[16];
		private final float[] modelViewTemp = new float[16];
		private final float[] mvpMatrix = new float[16];
		private final float[] cameraOrientation = new float[3];
		// The matrices drawScene draws a frame with, copied under the cameraOrientation lock so
		// that updateCamera cannot change them halfway through.
		private final float[] frameProjection = new float[16];
		private final float[] frameView = new float[16];
		
		/**
		 * Two texture names per WaypointSymbol: index ordinal*2 holds the plain icon and
		 * ordinal*2+1 the selected icon. The array is also the lock between texture creation and
		 * deletion.
		 */
		final int[] textureIds = new int[WaypointSymbol.values().length * 2];
		
		/**
		 * Waypoints from the last onWaypointsLoaded, guarded by their own lock; updateScene builds
		 * markers from it.
		 */
		private final ArrayList<Waypoint> waypoints = new ArrayList<>();
		/**
		 * Markers currently drawn, sorted by markerComparator and capped at 100.
		 */
		private final ArrayList<Marker> markers = new ArrayList<>();
		// Markers dropped from the scene. GL calls take effect only on the GL thread, so drawScene
		// deletes their label textures.
		private final ArrayList<Marker> droppedMarkers = new ArrayList<>();
		
		/**
		 * Example: with no labels shown, markers at 300 m and 1200 m sort as 1200 then 300, so the
		 * trim in updateScene removes the farther one first from index 0.
		 */
		private final Comparator<Marker> markerComparator = new Comparator<Marker>()
		{
			@Override
			public int compare(Marker m1, Marker m2)
			{
				// A marker showing its label sorts last, so it is drawn on top and survives the
				// trim to 100. Otherwise the order is farthest first.
				if (m1.isShowLabel() && !m2.isShowLabel())
					return 1;
				else if (m2.isShowLabel() && !m1.isShowLabel())
					return -1;
				else
					return Float.compare(m2.distance, m1.distance);
			}
		};
		
		/**
		 * Takes the markers lock and then the waypoints lock, the same order as updateScene, and
		 * releases the first before taking the second.
		 */
		private final WaypointListener waypointListener = new WaypointListener()
		{
			@Override
			public void onWaypointsLoaded(List<Waypoint> waypoints)
			{
				// This hands every label texture to the next frame for release and empties the
				// list. Markers return only at the next updateScene, which runs on a location or
				// surface change.
				synchronized (markers)
				{
					droppedMarkers.addAll(markers);
					
					markers.clear();
				}
				
				synchronized (SceneRenderer.this.waypoints)
				{
					SceneRenderer.this.waypoints.clear();
					SceneRenderer.this.waypoints.addAll(waypoints);
				}
			}
			
			// State changes of single waypoints leave the scene as it is; only a full load changes
			// it.
			@Override
			public void onWaypointChanged(long id, SyncState state)
			{
			}
		};
		
		private final Context context;
		
		SceneRenderer(Context context)
		{
			this.context = context;
		}
		
		/**
		 * Smallest of every fourth element from offset, which is one coordinate of the packed vec4
		 * points. Example: offset 2 over 16 elements reads indices 2, 6, 10 and 14; an offset past
		 * the end returns Float.MAX_VALUE.
		 */
		private float minCoordinate(float[] b, int offset)
		{
			float result = Float.MAX_VALUE;
			
			for (int i = offset; i < b.length; i += 4)
			{
				if (b[i] < result)
					result = b[i];
			}
			
			return result;
		}
		
		/**
		 * Mirror of minCoordinate that returns the largest value, or -Float.MAX_VALUE when nothing
		 * is read.
		 */
		private float maxCoordinate(float[] b, int offset)
		{
			float result = -Float.MAX_VALUE;
			
			for (int i = offset; i < b.length; i += 4)
			{
				if (b[i] > result)
					result = b[i];
			}
			
			return result;
		}
		
		/**
		 * Decodes a drawable resource into a bitmap and uploads it into the given texture name;
		 * uploadTexture recycles the bitmap afterwards.
		 */
		private void loadTexture(int handle, int resId)
		{
			uploadTexture(handle, BitmapFactory.decodeResource(context.getResources(), resId));
		}
		
		/**
		 * Needs a current GL context, which onSurfaceCreated provides; glGenTextures fills
		 * textureIds with new names, replacing any earlier ones.
		 */
		private void createTextures()
		{
			Log.v(TAG, "createTextures...");
			long t = System.currentTimeMillis();
			
			GLES20.glGenTextures(textureIds.length, textureIds, 0);
			
			for (WaypointSymbol symbol : WaypointSymbol.values())
			{
				int index = symbol.ordinal() * 2;
				
				int iconTextureId = textureIds[index];
				int selectedIconTextureId = textureIds[index + 1];
				
				loadTexture(iconTextureId, symbol.getIcon());
				loadTexture(selectedIconTextureId, symbol.getSelectedIcon());
			}
			
			t = System.currentTimeMillis() - t;
			
			Log.v(TAG, "createTextures completed, took " + t + " ms");
		}
		
		/**
		 * Converts the waypoint's offset from the current position into flat east/north metres.
		 * Each axis is measured separately with distanceBetween along one coordinate, which yields
		 * only a magnitude, so the sign comes from comparing coordinates and west or south becomes
		 * negative. getCoordinates().first is used as longitude and second as latitude.
		 */
		private void placeMarker(Waypoint waypoint, Marker marker, float[] result)
		{
			float[] x = new float[1];
			float[] y = new float[1];
			
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					location.getLatitude(), waypoint.getCoordinates().first, x);
			
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					waypoint.getCoordinates().second, location.getLongitude(), y);
			
			if (location.getLongitude() > waypoint.getCoordinates().first)
				x[0] = -x[0];
			
			if (location.getLatitude() > waypoint.getCoordinates().second)
				y[0] = -y[0];
			
			// get true x/y
			double angleRad = Math.toRadians(declination);
			
			// Rotates the pair by the declination. Example: with a declination of 10, x = 0 and y
			// = 100 give trueX = -100·sin10° ≈ -17.4 and trueY = 100·cos10° ≈ 98.5.
			double angleCos = Math.cos(angleRad);
			double angleSin = Math.sin(angleRad);
			
			float trueX = (float) (x[0] * angleCos - y[0] * angleSin);
			float trueY = (float) (x[0] * angleSin + y[0] * angleCos);
			
			// The camera angles are read under their lock because updateCamera writes them on
			// sensor events.
			synchronized (cameraOrientation)
			{
				marker.setPosition(trueX, trueY, cameraOrientation, result, context);
			}
		}
		
		/**
		 * Rebuilds markers from waypoints for the current location. Old markers go to
		 * droppedMarkers instead of being released here, and drawScene deletes their label
		 * textures.
		 */
		private void updateScene()
		{
			Log.d(TAG, "updateScene");
			
			synchronized (markers)
			{
				if (location != null)
				{
					droppedMarkers.addAll(markers);
					markers.clear();
					
					// look up current selection
					WaypointStore store = WaypointStore.open(context);
					Waypoint selection = store.getSelectedWaypoint();
					store.close();
					
					synchronized (waypoints)
					{
						for (Waypoint waypoint : waypoints)
						{
							// distanceBetween with a two-element array stores the distance in
							// metres at index 0 and the initial bearing in degrees at index 1;
							// setPosition uses both.
							float[] result = new float[2];
							
							Location.distanceBetween(location.getLatitude(),
									location.getLongitude(),
									waypoint.getCoordinates().second, waypoint.getCoordinates().first, result);
							
							// Only waypoints closer than 5800 metres get a marker, so one at
							// exactly 5800 m is left out.
							if (result[0] < 5800.0F)
							{
								Marker marker = new Marker(waypoint);
								marker.setTextureIds(textureIds[waypoint.getSymbol().ordinal() * 2],
										textureIds[waypoint.getSymbol().ordinal() * 2 + 1]);
								
								markers.add(marker);
								
								placeMarker(waypoint, marker, result);
								
								// The selection is set before the sort, which needs it to move the
								// selected marker to the end.
								marker.setShowLabel(waypoint.equals(selection));
							}
						}
					}
					
					// Labelled markers sort last and the rest farthest first, so removing from
					// index 0 drops the farthest markers until 100 remain. Example: 130 markers in
					// range lose their 30 farthest.
					Collections.sort(markers, markerComparator);
					
					while (markers.size() > 100)
						markers.remove(0);
					
					// The radar is given this same list object.
					if (radar != null)
						radar.setScene(markers);
				}
			}
		}
		
		/**
		 * Hit-tests the tap against each marker's projected icon quad and stores the nearest hit
		 * as the selected waypoint; a tap that hits nothing clears the selection. Called from
		 * onTouchEvent.
		 */
		private void selectMarker(MotionEvent evt)
		{
			// normalized device coordinates of the finger that went down
			float x = ((evt.getX(evt.getActionIndex()) / width) * 2) - 1;
			// Example: on a 1080 by 1920 surface a tap at (810, 480) gives x = 0.5 and y = 0.5; y
			// is flipped because screen y grows downward while device y grows upward.
			float y = -((evt.getY(evt.getActionIndex()) / height) * 2) + 1;
			
			// Packs the four quad corners as homogeneous points with w = 1 at a stride of four, so
			// multiplyMV can transform each one by its offset.
			float[] points = new float[16];
			
			System.arraycopy(Marker.QUAD_VERTICES, 0, points, 0, 3);
			System.arraycopy(Marker.QUAD_VERTICES, 3, points, 4, 3);
			System.arraycopy(Marker.QUAD_VERTICES, 6, points, 8, 3);
			System.arraycopy(Marker.QUAD_VERTICES, 9, points, 12, 3);
			
			points[3] = 1;
			points[7] = 1;
			points[11] = 1;
			points[15] = 1;
			
			float[] projected = new float[16];
			
			Marker nearestMarker = null;
			
			synchronized (markers)
			{
				for (Marker marker : markers)
				{
					// Every label is cleared first, so at most one marker shows its label after a
					// tap.
					marker.setShowLabel(false);
					
					// Brings the model matrix up to date in case the angles changed and no frame
					// has been drawn since.
					marker.updateModelMatrix();
					
					// map marker quad into screen coordinate space
					// (i.e. where it will appear on screen)
					Matrix.multiplyMM(modelViewTemp, 0, viewMatrix, 0, marker.getModelMatrix(), 0);
					Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewTemp, 0);
					
					for (int i = 0; i < points.length; i += 4)
					{
						// After the divide by w, components 0 to 2 of each point are device
						// coordinates, in -1..1 for visible points.
						Matrix.multiplyMV(projected, i, mvpMatrix, 0, points, i);
						
						// perspective divide, converts to normalized device coordinates
						float w = projected[i + 3];
						
						for (int j = 0; j < 4; j++)
							projected[i + j] /= w;
					}
					
					// ignore markers that are behind the camera
					if (minCoordinate(projected, 2) > -1 && minCoordinate(projected, 2) < 1)
					{
						float minX = minCoordinate(projected, 0);
						float maxX = maxCoordinate(projected, 0);
						
						float minY = minCoordinate(projected, 1);
						float maxY = maxCoordinate(projected, 1);
						
						// The test uses the axis-aligned box around the four projected corners, so
						// on a rotated quad a tap just outside its edge can still count as a hit.
						if (x > minX && x < maxX && y > minY && y < maxY)
						{
							// ensure we track the nearest that has been clicked, rather than the last one
							if (nearestMarker == null || marker.distance < nearestMarker.distance)
								nearestMarker = marker;
						}
					}
				}
			}
			
			Waypoint result = null;
			
			if (nearestMarker != null)
			{
				nearestMarker.setShowLabel(true);
				result = nearestMarker.getWaypoint();
			}
			
			// The chosen waypoint, or null, is saved to the store, which is opened and closed
			// around each use.
			WaypointStore store = WaypointStore.open(context);
			store.setSelectedWaypoint(result);
			store.close();
		}
		
		/**
		 * Posts the radar invalidation to the handler; onDrawFrame calls this for each frame, so
		 * the radar redraws at the frame rate.
		 */
		private void requestRedraw()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					radar.invalidate();
				}
			});
		}
		
		/**
		 * Holds the markers lock for the whole frame, so updateScene and selectMarker wait until
		 * drawing finishes. Label textures of dropped markers are deleted first, because this runs
		 * on the GL thread with a current context.
		 */
		private void drawScene()
		{
			synchronized (markers)
			{
				for (Marker marker : droppedMarkers)
					marker.release();
				
				droppedMarkers.clear();
				
				// Angles and both matrices are copied in one locked step, so the whole frame uses
				// one consistent camera state.
				synchronized (cameraOrientation)
				{
					for (Marker marker : markers)
						marker.updateAngles(cameraOrientation);
					
					System.arraycopy(projectionMatrix, 0, frameProjection, 0, frameProjection.length);
					System.arraycopy(viewMatrix, 0, frameView, 0, frameView.length);
				}
				
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT |
								GLES20.GL_DEPTH_BUFFER_BIT);
				
				GLES20.glUseProgram(shaderProgram.program);

				// Locations are looked up by name from the program for each frame.
				int matrixLocation = shaderProgram.getMvpLocation();
				int positionLocation = shaderProgram.getPositionLocation();
				
				for (Marker marker : markers)
				{
					marker.updateModelMatrix();
					
					// multiply Matrix by the view matrix:
					// This transforms the coordinate system from
					// world space to eye space;
					// it positions things relative to our eye.
					Matrix.multiplyMM(modelViewTemp, 0, frameView, 0, marker.getModelMatrix(), 0);
					
					// multiply Matrix by the projection matrix:
					// This transforms the coordinate system from
					// eye space to the homogeneous space of clip coordinates.
					Matrix.multiplyMM(mvpMatrix, 0, frameProjection, 0, modelViewTemp, 0);
					
					GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);

					// Prepare the triangle coordinate data
					GLES20.glEnableVertexAttribArray(positionLocation);
					GLES20.glVertexAttribPointer(positionLocation,
							3, GLES20.GL_FLOAT, false, 0, marker.getVertexBuffer());
					
					// Stays 0 unless a texture coordinate array is enabled below.
					int texCoordLocation = 0;
					
					int textureId = marker.getTextureId();
					
					// Texture name 0 means no texture, so a marker without an icon skips texturing
					// and blending here.
					if (textureId > 0)
					{
						texCoordLocation = shaderProgram.getTexCoordLocation();
						
						GLES20.glEnableVertexAttribArray(texCoordLocation);
						GLES20.glVertexAttribPointer(texCoordLocation,
								2, GLES20.GL_FLOAT, false, 0, marker.getTexCoordBuffer());
						
						GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
						
						GLES20.glUniform1i(shaderProgram.getTextureLocation(), 0);
						
						GLES20.glEnable(GLES20.GL_BLEND);
						GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
					}
					
					// Draws the icon quad as a four-index triangle strip, which makes two
					// triangles.
					GLES20.glDrawElements(marker.getDrawMode(), marker.getIndexCount(),
												GLES20.GL_UNSIGNED_SHORT, marker.getIndexBuffer());
					
					// A new label texture is generated and filled for every marker on every frame;
					// loadTexture deletes the previous one first, so each marker holds at most
					// one.
					int labelTextureId = marker.loadTexture(this);
					
					if (labelTextureId > 0)
					{
						if (textureId <= 0)
						{
							texCoordLocation = shaderProgram.getTexCoordLocation();
							
							GLES20.glEnableVertexAttribArray(texCoordLocation);
						}
						
						// Points the position attribute at the label quad, which shares the
						// texture coordinates and indices of the icon quad.
						GLES20.glVertexAttribPointer(positionLocation,
								3, GLES20.GL_FLOAT, false, 0, marker.getLabelVertices());
						
						GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, labelTextureId);
						
						GLES20.glUniform1i(shaderProgram.getTextureLocation(), 0);
						
						GLES20.glEnable(GLES20.GL_BLEND);
						GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
					}
					
					// Draws whichever quad the position attribute now points to, using the same
					// strip indices.
					GLES20.glDrawElements(marker.getDrawMode(), marker.getIndexCount(),
							GLES20.GL_UNSIGNED_SHORT, marker.getIndexBuffer());
					
					// disable vertex arrays
					GLES20.glDisableVertexAttribArray(positionLocation);
					
					if (textureId > 0)
					{
						GLES20.glDisable(GLES20.GL_BLEND);
						
						GLES20.glDisableVertexAttribArray(texCoordLocation);
					}
				}
			}
		}
		
		/**
		 * Binds the name on unit 0, uploads the bitmap as level 0 and recycles it, so the caller
		 * must not use the bitmap afterwards. The minifying filter is LINEAR because no mipmaps
		 * are made; a mipmap filter without mipmaps would leave the texture incomplete.
		 */
		void uploadTexture(int textureId, Bitmap bitmap)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
															GLES20.GL_LINEAR);
			
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
															GLES20.GL_NEAREST);
															

			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			
			bitmap.recycle();
		}
		
		@Override
		public void onLocationChanged(Location location)
		{
			this.location = location;
			
			// getDeclination returns degrees east of true north for this position, altitude in
			// metres and the current time.
			GeomagneticField field = new GeomagneticField((float) location.getLatitude(),
					(float) location.getLongitude(), (float) location.getAltitude(),
					System.currentTimeMillis());
			
			this.declination = field.getDeclination();
			
			Log.d(TAG, "local declination = " + declination + " deg");
			
			updateScene();
		}
		
		void onTouch(MotionEvent evt)
		{
			selectMarker(evt);
		}
		
		void updateCamera(float[] viewMatrix, float[] projectionMatrix, float[] angles)
		{
			// cameraOrientation holds the orientation angles. It is locked because placeMarker and
			// drawScene read it on other threads; drawScene also reads the two matrices under it.
			synchronized (cameraOrientation)
			{
				// copy the projection matrix
				System.arraycopy(projectionMatrix, 0, this.projectionMatrix, 0, this.projectionMatrix.length);
				
				// copy the view matrix
				System.arraycopy(viewMatrix, 0, this.viewMatrix, 0, this.viewMatrix.length);
				
				System.arraycopy(angles, 0, cameraOrientation, 0, cameraOrientation.length);
			}
		}
		
		/**
		 * Each frame posts a radar redraw and then draws the scene; frames come only from
		 * requestRender.
		 */
		@Override
		public void onDrawFrame(GL10 gl)
		{
			requestRedraw();
			drawScene();
		}

		/**
		 * Runs on the GL thread after creation and on each resize; the stored size feeds
		 * selectMarker, and the scene is rebuilt.
		 */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			Log.d(TAG, "onSurfaceChanged");
			
			this.width = width;
			this.height = height;
			
			GLES20.glViewport(0, 0, width, height);
			// Clears to fully transparent black, so only the markers cover what lies beneath.
			GLES20.glClearColor(0f, 0f, 0f, 0);
			
			updateScene();
		}

		/**
		 * A new GL context has neither program nor textures, so both are built here; the
		 * textureIds lock keeps a deletion started by surfaceDestroyed from overlapping the
		 * creation.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig cfg)
		{
			Log.d(TAG, "onSurfaceCreated");
			
			shaderProgram = new ShaderProgram();
			
			synchronized (textureIds)
			{
				createTextures();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder sh, int fmt, int width, int height) { }

		/**
		 * Location updates run only while the surface exists; surfaceDestroyed removes the
		 * listener again.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder sh)
		{
			locationProvider = LocationProvider.getInstance(context);
			locationProvider.addListener(this);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder sh)
		{
			// The deletion runs on a new thread under the textureIds lock, so this callback
			// returns without waiting for it.
			locationProvider.removeListener(this);
			
			// run clean-up on background thread
			new Thread()
			{
				@Override
				public void run()
				{
					synchronized (textureIds)
					{
						GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Compiles and links one program: the vertex shader transforms aPosition by uMatrix and passes
	 * aTexCoord through, and the fragment shader outputs the sampled texel unchanged, alpha
	 * included. Needs a current GL context when constructed.
	 */
	private static class ShaderProgram
	{
		final int program;
		
		ShaderProgram()
		{
			final String vs = "uniform mat4 uMatrix;" +
									"attribute vec4 aPosition;" +
									"attribute vec2 aTexCoord;" +
									"varying vec2 vTexCoord;" +
									"void main() {" +
									"    gl_Position = uMatrix * aPosition;" +
									"    vTexCoord = aTexCoord;" +
									"}";
			
			final String fs = "precision mediump float;" +
									"varying vec2 vTexCoord;" +
									"uniform sampler2D uTexture;" +
									"void main() {" +
									"    vec4 texel = texture2D(uTexture, vTexCoord);" +
									"    gl_FragColor = texel;" +
									"}";
			
			program = createProgram(vs, fs);
		}
		
		private static int compileShader(int type, String source)
		{
			int id = GLES20.glCreateShader(type);
			
			GLES20.glShaderSource(id, source);
			GLES20.glCompileShader(id);
			
			return id;
		}
		
		private int createProgram(String vs, String fs)
		{
			int id = GLES20.glCreateProgram();
			
			GLES20.glAttachShader(id, compileShader(GLES20.GL_VERTEX_SHADER, vs));
			GLES20.glAttachShader(id, compileShader(GLES20.GL_FRAGMENT_SHADER, fs));
			
			GLES20.glLinkProgram(id);
			
			return id;
		}
		
		int getMvpLocation()
		{
			return GLES20.glGetUniformLocation(program, "uMatrix");
		}
		
		int getPositionLocation()
		{
			return GLES20.glGetAttribLocation(program, "aPosition");
		}
		
		int getTexCoordLocation()
		{
			return GLES20.glGetAttribLocation(program, "aTexCoord");
		}
		
		int getTextureLocation()
		{
			return GLES20.glGetUniformLocation(program, "uTexture");
		}
	}
	
	/**
	 * One waypoint in the scene: a unit icon quad in the x = 0 plane, a label quad derived from
	 * the label bitmap, texture names, and a model matrix rebuilt only when dirty.
	 */
	public static class Marker
	{
		/**
		 * Corners span -0.5..0.5 in y and z at x = 0, ordered for a triangle strip; selectMarker
		 * projects the same four points.
		 */
		static final float[] QUAD_VERTICES = {
			0, -0.5F, -0.5F,
			0, 0.5F, -0.5F,
			0, -0.5F, 0.5F,
			0, 0.5F, 0.5F,
		};
		
		/**
		 * Pairs one to one with the corners: u falls as y rises and v falls as z rises, so the top
		 * row of a bitmap appears at the highest z.
		 */
		private static final float[] TEX_COORDS = {
			1, 1,
			0, 1,
			1, 0,
			0, 0,
		};
		
		private static final short[] INDICES = {
			0, 1, 2, 3,
		};
		
		/**
		 * Direct buffers in native byte order, as client-side arrays for glVertexAttribPointer and
		 * glDrawElements need.
		 */
		private final FloatBuffer vertexBuffer;
		private final FloatBuffer texCoordBuffer;
		private final ShortBuffer indexBuffer;
		
		private final int drawMode = GLES20.GL_TRIANGLE_STRIP;
		
		private final float[] modelMatrix = new float[16];
		
		private Waypoint waypoint;
		
		/**
		 * Set by setPosition; serves as the sort key, the tie-breaker between tapped markers and
		 * the scale factor.
		 */
		private float distance; // metres
		private float offsetX;
		private float offsetY;
		private float azimuth; // radians
		private float pitch; // radians
		
		private float positionX;
		private float positionY;
		private float positionZ;
		
		/**
		 * Set whenever position or angles change and cleared by updateModelMatrix; volatile so a
		 * write on one thread is seen by a rebuild on another.
		 */
		private volatile boolean dirty;
		
		// icon texture
		private int iconTextureId;
		
		// icon texture when selected
		private int selectedIconTextureId;
		
		// generated label texture
		private int[] textureIds;
		
		/**
		 * Rebuilt by each renderLabel call and read by drawScene right after loadTexture, so it
		 * matches the latest label bitmap.
		 */
		private FloatBuffer labelVertices;
		
		private boolean showLabel;
		
		/**
		 * Built in setPosition; renderLabel reads them only while showLabel is set.
		 */
		private String distanceText;
		private String bearingText;
		
		Marker(Waypoint waypoint)
		{
			this.waypoint = waypoint;
			
			vertexBuffer = toFloatBuffer(QUAD_VERTICES);
			texCoordBuffer = toFloatBuffer(TEX_COORDS);
			indexBuffer = toShortBuffer(INDICES);
		}
		
		/**
		 * Four bytes per float; the position is reset to 0 so GL reads from the first element.
		 */
		private FloatBuffer toFloatBuffer(float[] buffer)
		{
			ByteBuffer bb = ByteBuffer.allocateDirect(buffer.length * 4);
			bb.order(ByteOrder.nativeOrder());
			
			FloatBuffer fb = bb.asFloatBuffer();
			fb.put(buffer);
			fb.position(0);
			
			return fb;
		}
		
		private ShortBuffer toShortBuffer(short[] buffer)
		{
			ByteBuffer bb = ByteBuffer.allocateDirect(buffer.length * 2);
			bb.order(ByteOrder.nativeOrder());
			
			ShortBuffer sb = bb.asShortBuffer();
			sb.put(buffer);
			sb.position(0);
			
			return sb;
		}
		
		/**
		 * Puts the marker at its east/north offset at a fixed z of -3 and marks the model matrix
		 * for rebuilding.
		 */
		private void resetPosition()
		{
			this.positionX = offsetX;
			this.positionY = offsetY;
			this.positionZ = -3.0F;
			
			dirty = true;
		}
		
		/**
		 * Draws the name, plus distance and bearing while the label is shown, on a rounded grey
		 * box, and sets labelVertices to a quad with the same aspect ratio measured in title-line
		 * heights. Example: title bounds right 200 and top -36 give width 250 and titleHeight 86;
		 * with only the title, the quad spans z 0.6 to 1.6 and y ±1.453.
		 */
		private Bitmap renderLabel()
		{
			final float padding = 25;
			final float lineGap = 12.5F;
			final float verticalPadding = padding * 2;
			final float horizontalPadding = padding * 2;
			
			// only include extra text if it will be visible
			final boolean showExtra = showLabel;
			
			String title = getWaypoint().getName();
			
			Rect titleBounds = new Rect();
			Rect subtitle1Bounds = new Rect();
			Rect subtitle2Bounds = new Rect();
			
			Paint paint = new Paint();
			paint.setTextSize(50);
			
			paint.getTextBounds(title, 0, title.length(), titleBounds);
			
			// A text bound's top is negative above the baseline, hence abs; the padding is counted
			// once per side.
			float width = titleBounds.right + horizontalPadding;
			float titleHeight = verticalPadding + Math.abs(titleBounds.top);
			float height = titleHeight;
			
			if (showExtra)
			{
				paint.getTextBounds(distanceText, 0, distanceText.length(), subtitle1Bounds);
				paint.getTextBounds(bearingText, 0, bearingText.length(), subtitle2Bounds);
				
				// Each extra line adds its own height, the added padding equals the two 12.5 gaps
				// between the three lines, and the box widens to the longest line.
				height += (padding + (Math.abs(subtitle1Bounds.top) +
											Math.abs(subtitle2Bounds.top)));
				
				int maxRight = Math.max(subtitle1Bounds.right, subtitle2Bounds.right);
				
				width = Math.max(maxRight, titleBounds.right) + horizontalPadding;
			}
			
			// Fractional sizes are truncated by the cast.
			Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
			
			float cornerRadius = padding;
			
			Canvas canvas = new Canvas(bitmap);
			
			paint.setColor(0xDD666666);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(3);
			
			RectF rect = new RectF(0, 0, width, height);
			
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
			
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
			
			paint.setStyle(Paint.Style.FILL);
			
			float text_x = padding;
			float text_y = padding + Math.abs(titleBounds.top);
			
			canvas.drawText(title, text_x, text_y, paint);
			
			if (showExtra)
			{
				text_y += lineGap + Math.abs(subtitle1Bounds.top);
				canvas.drawText(distanceText, text_x, text_y, paint);
				
				text_y += lineGap + Math.abs(subtitle2Bounds.top);
				canvas.drawText(bearingText, text_x, text_y, paint);
			}
			
			// The label starts 0.6 above the quad origin, leaving a gap of 0.1 above the icon's
			// top edge at 0.5.
			final float buffer = 0.6F;
			
			// label quad sized relative to the title line height
			float planeX = 0;
			float maxZ = height / titleHeight + buffer;
			float minY = -(width / titleHeight) * 0.5F;
			
			float[] vertices = {
				planeX,	minY,	buffer,
				planeX,	-minY,	buffer,
				planeX,	minY,	maxZ,
				planeX,	-minY,	maxZ,
			};
			
			labelVertices = toFloatBuffer(vertices);
			
			return bitmap;
		}
		
		/**
		 * Deletes the old label texture, generates a new name, renders and uploads a bitmap, and
		 * returns the name; needs a current GL context.
		 */
		int loadTexture(SceneRenderer renderer)
		{
			release();
			
			textureIds = new int[1];
			
			GLES20.glGenTextures(textureIds.length, textureIds, 0);
			
			Bitmap bitmap = renderLabel();
			
			renderer.uploadTexture(textureIds[0], bitmap);
			
			return textureIds[0];
		}
		
		/**
		 * Translate, then rotate about z by minus azimuth minus 90°, then about y by minus pitch,
		 * then scale by distance / 10; applied to a vertex, the scale comes first and the
		 * translation last. Example: at 500 m the unit quad becomes 50 units wide.
		 */
		void updateModelMatrix()
		{
			if (dirty)
			{
				Matrix.setIdentityM(modelMatrix, 0);
				Matrix.translateM(modelMatrix, 0, positionX, positionY, positionZ);
				
				float rotX = (float) Math.toDegrees(-azimuth - Math.PI / 2.0F);
				float rotY = -(float) Math.toDegrees(pitch);
				
				Matrix.rotateM(modelMatrix, 0, rotX, 0, 0, 1);
				Matrix.rotateM(modelMatrix, 0, rotY, 0, 1, 0);
				
				float scale = distance / 10.0F;
				Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
				
				dirty = false;
			}
		}
		
		/**
		 * Takes distance and bearing from the distanceBetween result, updates angles and position,
		 * and formats the two label lines, which are null until this runs.
		 */
		void setPosition(float x, float y, float[] cameraOrientation,
				float[] distanceAndBearing, Context context)
		{
			this.distance = distanceAndBearing[0];
			this.offsetX = x;
			this.offsetY = y;
			
			updateAngles(cameraOrientation);
			
			resetPosition();
			
			// Distance is truncated to whole metres, and the bearing comes from the initial
			// bearing in distanceAndBearing[1].
			distanceText = String.format(Locale.getDefault(), "%s: %dm",
						context.getString(R.string.distance), (int) distanceAndBearing[0]);
			
			bearingText = String.format(Locale.getDefault(), "%s: %d°T",
						context.getString(R.string.bearing), Waypoint.normalizeBearing(distanceAndBearing[1]));
		}
		
		void setTextureIds(int iconTextureId, int selectedIconTextureId)
		{
			this.iconTextureId = iconTextureId;
			this.selectedIconTextureId = selectedIconTextureId;
		}
		
		public void setShowLabel(boolean showLabel)
		{
			this.showLabel = showLabel;
		}
		
		/**
		 * Adds π to the heading and wraps it with %, which keeps the sign of its left operand.
		 * Example: a heading of 4.0 gives 7.1416 % 6.2832 ≈ 0.858; a null orientation gives
		 * azimuth 0 and pitch π/2.
		 */
		void updateAngles(float[] cameraOrientation)
		{
			if (cameraOrientation != null)
			{
				// note: always offset azimuth by PI to place marker on correct side
				azimuth = (float) ((cameraOrientation[0] + Math.PI) % (Math.PI * 2));
				pitch = cameraOrientation[1];
			}
			else
			{
				azimuth = 0;
				pitch = (float) (Math.PI / 2.0F);
			}
			
			dirty = true;
		}
		
		float[] getModelMatrix()
		{
			return modelMatrix;
		}
		
		FloatBuffer getVertexBuffer()
		{
			return vertexBuffer;
		}
		
		FloatBuffer getTexCoordBuffer()
		{
			return texCoordBuffer;
		}
		
		ShortBuffer getIndexBuffer()
		{
			return indexBuffer;
		}
		
		int getIndexCount()
		{
			return indexBuffer.capacity();
		}
		
		int getDrawMode()
		{
			return drawMode;
		}
		
		/**
		 * The selected icon is used while the label shows, so selection also swaps the icon.
		 */
		int getTextureId()
		{
			return showLabel ? selectedIconTextureId : iconTextureId;
		}
		
		boolean isShowLabel()
		{
			return showLabel;
		}
		
		float getOffsetX()
		{
			return offsetX;
		}
		
		float getOffsetY()
		{
			return offsetY;
		}
		
		float getAzimuth()
		{
			return azimuth;
		}
		
		public Waypoint getWaypoint()
		{
			return waypoint;
		}
		
		FloatBuffer getLabelVertices()
		{
			return labelVertices;
		}
		
		/**
		 * Deletes the current label texture if one was generated; needs a current GL context, and
		 * the name stays in textureIds.
		 */
		void release()
		{
			if (textureIds != null)
				GLES20.glDeleteTextures(1, textureIds, 0);
		}
	}
}
