/*
 * Keeps the trace view's scroll, zoom and display state in volatile fields that the setters change
 * and the GL thread reads each frame, and keeps one RangeTexture per History block in textures,
 * newest last. Setters that can move the rulers or change the shown columns post Handler messages
 * 106 and 202; 106 goes out only when a depth actually changed. GL work such as creating and
 * deleting textures is queued with surface.queueEvent so that it runs on the GL thread. Nothing is
 * drawn until onSurfaceCreated has built the programs and the palette texture and has recreated
 * the block textures in the new context.
 */
package com.selvirex.wi_fish.texture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;

import com.selvirex.wi_fish.history.History;
import com.selvirex.wi_fish.history.HistoryBlock;
import com.selvirex.wi_fish.history.PingBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one trace: the History blocks as RangeTextures in the main area, the same pings in the
 * zoom window at the right, the newest ping as an A-scope strip at the far right and, where asked,
 * the zoom window's depth band over the main area. Columns are ping numbers; the current time is
 * the column at the main area's right edge. A depth d is drawn at y = (d + offset) * range *
 * getYScale(), and column c at x = (c - currentTime) * zoomFactor + getMainWidth().
 */
public class TraceRenderer implements GLSurfaceView.Renderer {
	/**
	 * The zoom window and the A-scope take these shares of the view width: on a 1000-pixel view,
	 * 150 and 80 pixels.
	 */
	private static final float ZOOM_WIDTH_FRACTION = 0.15f;
	private static final float SCOPE_WIDTH_FRACTION = 0.08f;
	/**
	 * Rows of the palette texture; setPaletteUniforms samples the middle of the chosen row.
	 */
	private static final int PALETTE_ROWS = 16;

	/**
	 * Colour stops of the palettes, by palette id: cooper, inverse cooper, slate gray, inverse
	 * slate gray, blue, black, white, sunburst, night vision.
	 */
	private static final int[][] PALETTES = new int[][] {
		{0x000000, 0x5a2a0a, 0xb86a2a, 0xf0b070, 0xfff0d8},
		{0xfff0d8, 0xf0b070, 0xb86a2a, 0x5a2a0a, 0x000000},
		{0x000000, 0x303848, 0x708090, 0xb8c4d0, 0xffffff},
		{0xffffff, 0xb8c4d0, 0x708090, 0x303848, 0x000000},
		{0x000040, 0x0060ff, 0x00e0e0, 0xffff00, 0xff2000},
		{0xffffff, 0xa0a0a0, 0x505050, 0x000000},
		{0x000000, 0x505050, 0xa0a0a0, 0xffffff},
		{0x000000, 0x800000, 0xff4000, 0xffa000, 0xffff80},
		{0x000000, 0x004000, 0x00a000, 0x40ff40, 0xc0ffc0}
	};

	private final GLSurfaceView surface;
	private final Context context;
	/**
	 * Null until setHandler; while it is null, notifyRanges and notifyLayout send nothing.
	 */
	private Handler handler;
	History history;
	/**
	 * Guarded by locking on itself: both drawing on the GL thread and the rebuild methods take
	 * this lock.
	 */
	final ArrayList<RangeTexture> textures = new ArrayList<RangeTexture>();
	private ScopeTexture scopeTexture;
	private PingBuffer scopeBuffer;

	/**
	 * These fields are set through the public methods and read on the GL thread each frame;
	 * volatile makes each write visible there.
	 */
	volatile float offset = 0.0f;
	volatile float range = 1.0f;
	volatile float zoomFactor = 1.0f;
	volatile long currentTime = 0;
	volatile int palette = 0;
	/**
	 * Mode 0 allows the A-scope in any style and orientation and is the only mode in which
	 * drawTraces draws it; mode also goes to the screen as arg2 of message 202.
	 */
	volatile int mode = 1;
	volatile int displayStyle = 2;
	volatile byte unit = 1;
	volatile boolean zoomVisible = false;
	volatile boolean aScopeVisible = false;
	volatile boolean cursorVisible = false;
	volatile boolean paused = false;
	/**
	 * The bottom depth the zoom window follows; below 0 it stays where it is.
	 */
	volatile int bottomDepth = -1;
	/**
	 * One-shot: onDrawFrame clears it before calling the listener, so each request yields one
	 * bitmap.
	 */
	private volatile BitmapListener snapshotListener;

	/**
	 * The last depths sent with message 106, as main top, main bottom, zoom top and zoom bottom;
	 * -1 forces the next notifyRanges to send.
	 */
	private final int[] lastRanges = new int[] {-1, -1, -1, -1};
	/**
	 * The column count last sent with message 202; reloadHistory compares against it to catch size
	 * changes.
	 */
	private int lastLayoutLength = -1;

	// GL state, used on the GL thread only
	private int traceProgram;
	private int scopeProgram;
	private int solidProgram;
	private final int[] paletteTexture = new int[1];
	private final float[] projection = new float[16];
	private int surfaceWidth;
	private int surfaceHeight;
	private boolean ready = false;

	/**
	 * The state fields are package-private, so tests can read them where no frame is drawn.
	 */
	public TraceRenderer(GLSurfaceView surface, Context context) {
		this.surface = surface;
		this.context = context;
	}

	// ---------------------------------------------------------------- geometry

	private int getViewWidth() {
		return surface.getWidth();
	}

	private int getViewHeight() {
		return surface.getHeight();
	}

	private boolean isScopeShown() {
		// Orientation is read anew on every call, so a rotation changes the scope width without
		// any setter.
		boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Example: mode 1 and displayStyle 2 with aScopeVisible shows the scope in portrait but
		// not in landscape.
		return aScopeVisible && (mode == 0 || (displayStyle == 2 && portrait));
	}

	private int getZoomWidth() {
		return zoomVisible ? (int) (getViewWidth() * ZOOM_WIDTH_FRACTION) : 0;
	}

	private int getScopeWidth() {
		return isScopeShown() ? (int) (getViewWidth() * SCOPE_WIDTH_FRACTION) : 0;
	}

	/**
	 * Width in pixels of the main trace area, left of the zoom window and the A-scope.
	 */
	public int getMainWidth() {
		return Math.max(0, getViewWidth() - getZoomWidth() - getScopeWidth());
	}

	/**
	 * Columns shown in the main area.
	 */
	public int getMainScaledWidth() {
		// Example: 800 main pixels at zoomFactor 2 show 400 columns; below 1 there are more
		// columns than pixels.
		return (int) (getMainWidth() / zoomFactor);
	}

	/**
	 * Pixels per depth unit at range 1: range 1 shows 1024 depth units over the view height.
	 */
	public float getYScale() {
		// The height is at least 1, so the scale never reaches zero; 2048 pixels give 2 per depth
		// unit.
		return Math.max(1, getViewHeight()) / 1024.0f;
	}

	// ---------------------------------------------------------------- vertical state

	public float getOffset() {
		return offset;
	}

	public float getRange() {
		return range;
	}

	public void setOffsetAndRange(float offset, float range) {
		this.offset = offset;
		this.range = range;
		notifyRanges();
	}

	/**
	 * Depth at the top of the main area.
	 */
	public int getMainTopDepth() {
		// The top edge has y = 0, and (d + offset) = 0 gives d = -offset: an offset of -20 puts
		// depth 20 at the top.
		return Math.round(-offset);
	}

	/**
	 * Depth at the bottom of the main area.
	 */
	public int getMainBottomDepth() {
		// Solves (d + offset) * range * yScale = viewHeight for d: with height 1024, range 2 and
		// offset 0, yScale is 1 and the bottom depth is 512.
		return Math.round(getViewHeight() / (range * getYScale()) - offset);
	}

	/**
	 * Depth at the top of the zoom window: a quarter of the main depths, with the bottom depth
	 * three quarters down; with no bottom known, the lowest quarter of the main area.
	 */
	public int getZoomTopDepth() {
		int start = getMainTopDepth();
		int end = getMainBottomDepth();
		// length is a quarter of the main depth span, at least 1: main depths 0 to 400 give 100.
		int length = Math.max(1, (end - start) / 4);
		// A bottomDepth of 300 gives a top of 300 - 75 = 225; with no bottom known, the top is 400
		// - 100 = 300.
		int top = bottomDepth >= 0 ? bottomDepth - (int) (length * 0.75f) : end - length;
		return Math.max(0, top);
	}

	/**
	 * Depth at the bottom of the zoom window.
	 */
	public int getZoomBottomDepth() {
		// Recomputes the same length as getZoomTopDepth, so in the example the window spans 225 to
		// 325.
		return getZoomTopDepth() + Math.max(1, (getMainBottomDepth() - getMainTopDepth()) / 4);
	}

	/**
	 * The bottom depth the zoom window follows; -1 leaves the window where it is.
	 */
	public void setBottomDepth(int bottom) {
		// Negative values are ignored, so this method cannot set bottomDepth back to -1.
		if (bottom >= 0) {
			bottomDepth = bottom;
			notifyRanges();
		}
	}

	// ---------------------------------------------------------------- horizontal state

	public float getZoomFactor() {
		return zoomFactor;
	}

	public void setZoomFactor(float zoom) {
		zoomFactor = zoom;
		// Zoom changes the column count, so the layout message goes out; ruler depths do not
		// depend on zoom.
		notifyLayout();
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long time) {
		// No message or render request is made; the new time shows on the next frame drawn.
		currentTime = time;
	}

	/**
	 * The column after the newest ping, or 0 without history or pings.
	 */
	public long getLatestTime() {
		// The result is the last block's start plus its ping count: a start of 512 with 100 pings
		// gives 612.
		if (history == null) {
			return 0;
		}
		// Locks history so that the blocks cannot change between the emptiness check and the get.
		synchronized (history) {
			ArrayList blocks = history.getBlocks();
			if (blocks.isEmpty()) {
				return 0;
			}
			HistoryBlock last = (HistoryBlock) blocks.get(blocks.size() - 1);
			return last.getStartTime() + last.getPingCount();
		}
	}

	// ---------------------------------------------------------------- view state

	public boolean isZoomVisible() {
		return zoomVisible;
	}

	public boolean isViewportVisible() {
		return zoomVisible;
	}

	public void toggleZoom() {
		// Zoom visibility changes the main width and the zoom depths, so both the layout and the
		// ruler messages are checked.
		zoomVisible = !zoomVisible;
		notifyLayout();
		notifyRanges();
		surface.requestRender();
	}

	public void hideZoom() {
		if (zoomVisible) {
			toggleZoom();
		}
	}

	public void setAScopeVisible(boolean visible) {
		aScopeVisible = visible;
		notifyLayout();
		surface.requestRender();
	}

	public void setCursorVisible(boolean visible) {
		cursorVisible = visible;
		surface.requestRender();
	}

	public void setPalette(int index) {
		palette = index;
		surface.requestRender();
	}

	public void setMode(int type) {
		mode = type;
	}

	public void setDisplayStyle(int config) {
		displayStyle = config;
		notifyLayout();
	}

	public void setUnit(byte unit) {
		this.unit = unit;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
		// Resets the remembered layout and ruler values so the new handler gets both messages even
		// when nothing changed.
		lastLayoutLength = -1;
		synchronized (lastRanges) {
			lastRanges[0] = lastRanges[1] = lastRanges[2] = lastRanges[3] = -1;
		}
		notifyLayout();
		notifyRanges();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		surface.requestRender();
	}

	public void requestSnapshot(BitmapListener listener) {
		snapshotListener = listener;
		surface.requestRender();
	}

	/**
	 * Message 106 tells the screen to update its rulers; sent when a ruler's depths change.
	 */
	private void notifyRanges() {
		// All four depths are computed before the lock, so the lock covers only the comparison and
		// the copy.
		int[] now = new int[] {getMainTopDepth(), getMainBottomDepth(), getZoomTopDepth(), getZoomBottomDepth()};
		boolean changed = false;
		synchronized (lastRanges) {
			for (int i = 0; i < now.length; i++) {
				if (now[i] != lastRanges[i]) {
					lastRanges[i] = now[i];
					changed = true;
				}
			}
		}
		// The handler is read once into a local, so a concurrent setHandler cannot change it
		// between the check and the send.
		Handler h = handler;
		if (changed && h != null) {
			h.sendMessage(h.obtainMessage(106));
		}
	}

	/**
	 * Message 202 tells the screen to lay out the zoom box, rulers and scrollbar; arg1 is the
	 * number of columns shown and arg2 the trace type.
	 */
	private void notifyLayout() {
		Handler h = handler;
		if (h != null) {
			lastLayoutLength = getMainScaledWidth();
			h.sendMessage(h.obtainMessage(202, lastLayoutLength, mode, null));
		}
	}

	// ---------------------------------------------------------------- history and textures

	public void setHistory(History history) {
		this.history = history;
		recreateTextures(true);
	}

	/**
	 * Drops the textures; the history stays.
	 */
	public void clearTraces() {
		synchronized (textures) {
			// Deletion is queued for the GL thread, while the list is emptied at once, so no later
			// frame draws the old textures.
			deleteTextures(textures);
			textures.clear();
		}
		surface.requestRender();
	}

	/**
	 * Builds a texture for every history block; full blocks get all their segments at once and
	 * the newest grows with its pings. releaseTextures deletes the GL textures of the old ones.
	 */
	public void recreateTextures(boolean releaseTextures) {
		synchronized (textures) {
			if (releaseTextures) {
				// With false, the old textures' GL ids are not queued for deletion.
				deleteTextures(textures);
			}
			textures.clear();
			if (history != null) {
				ArrayList blocks = history.getBlocks();
				synchronized (history) {
					for (int i = 0; i < blocks.size(); i++) {
						HistoryBlock block = (HistoryBlock) blocks.get(i);
						// !last goes to RangeTexture as its third argument, true for every block
						// except the newest.
						boolean last = i == blocks.size() - 1;
						RangeTexture texture = new RangeTexture(surface, block, !last);
						if (last) {
							texture.updateSegments();
						} else {
							surface.queueEvent(new TextureCreateTask(texture));
						}
						textures.add(texture);
					}
				}
			}
		}
		// Clearing scopeBuffer makes the next reloadHistory build a new ScopeTexture for the
		// history's ping buffer.
		scopeBuffer = null;
		surface.requestRender();
	}

	/**
	 * Follows the history after a ping: textures of dropped blocks go, new blocks get one, and
	 * the newest block's texture and the A-scope take the new ping.
	 */
	public void reloadHistory() {
		if (history == null) {
			return;
		}
		synchronized (textures) {
			// Matching is by block identity, so a texture survives as long as its block stays in
			// the history; new blocks get one built with false.
			ArrayList<RangeTexture> kept = new ArrayList<RangeTexture>();
			ArrayList blocks = history.getBlocks();
			synchronized (history) {
				for (Object item : blocks) {
					HistoryBlock block = (HistoryBlock) item;
					RangeTexture found = null;
					for (RangeTexture texture : textures) {
						if (texture.getDataSource() == block) {
							found = texture;
							break;
						}
					}
					if (found == null) {
						found = new RangeTexture(surface, block, false);
					}
					kept.add(found);
				}
			}
			ArrayList<RangeTexture> dropped = new ArrayList<RangeTexture>(textures);
			// dropped ends up with only the textures whose blocks left the history, and only these
			// are deleted.
			dropped.removeAll(kept);
			deleteTextures(dropped);
			textures.clear();
			textures.addAll(kept);
			if (!textures.isEmpty()) {
				// Only the last texture updates its segments, the one holding the newest block.
				textures.get(textures.size() - 1).updateSegments();
			}
		}
		// The view's size may have changed with no GL surface to tell
		if (getMainScaledWidth() != lastLayoutLength) {
			notifyLayout();
		}
		notifyRanges();
		PingBuffer buffer = history.getPingBuffer();
		// A different PingBuffer from the history means a new ScopeTexture; the same buffer only
		// schedules an upload of its newest ping.
		if (buffer != scopeBuffer) {
			scopeBuffer = buffer;
			scopeTexture = new ScopeTexture(surface, buffer);
		} else if (scopeTexture != null) {
			scopeTexture.scheduleTextureUpdate();
		}
	}

	private void deleteTextures(ArrayList<RangeTexture> list) {
		// The ids are copied now, so the queued task never reads the list after the caller clears
		// it.
		final int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).textureId[0];
		}
		if (ids.length > 0) {
			surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					GLES20.glDeleteTextures(ids.length, ids, 0);
				}
			});
		}
	}

	// ---------------------------------------------------------------- GL

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int vertexShader = GlUtils.createVertexShader();
		traceProgram = createProgram(vertexShader, GlUtils.createPaletteShader());
		scopeProgram = createProgram(vertexShader, GlUtils.createBandedPaletteShader());
		solidProgram = createProgram(vertexShader, GlUtils.createSolidColourShader());
		createPaletteTexture();
		// A new context has none of the old textures
		synchronized (textures) {
			for (RangeTexture texture : textures) {
				// Each texture is recreated with true here, whereas TextureUpdateTask passes
				// false.
				texture.createTexture(true);
			}
		}
		if (scopeBuffer != null) {
			scopeTexture = new ScopeTexture(surface, scopeBuffer);
		}
		ready = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		GLES20.glViewport(0, 0, width, height);
		notifyLayout();
		notifyRanges();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		int width = surfaceWidth;
		int height = surfaceHeight;
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// While the renderer is not ready or is paused, frames are only cleared to black, but a
		// pending snapshot is still taken.
		if (ready && !paused) {
			drawTraces(width, height);
		}
		BitmapListener listener = snapshotListener;
		if (listener != null) {
			// Cleared before the callback, so a request made inside the callback is kept for the
			// next frame.
			snapshotListener = null;
			listener.onBitmapLoaded(readPixels(width, height), mode);
		}
	}

	private void drawTraces(int width, int height) {
		// The projection maps pixels with y = 0 at the top: bottom is height and top is 0.
		Matrix.orthoM(projection, 0, 0, width, height, 0, -1, 1);
		int mainWidth = getMainWidth();
		int zoomWidth = getZoomWidth();
		int scopeWidth = getScopeWidth();
		// zoomFactor, range and currentTime are read once, so the whole frame uses the same
		// values.
		float zoom = zoomFactor;
		float scaleY = range * getYScale();
		long time = currentTime;

		GLES20.glUseProgram(traceProgram);
		setPaletteUniforms(traceProgram);
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		// Scissoring keeps each texture's quad inside its area; glScissor counts y from the
		// bottom, but the boxes are full height.
		GLES20.glScissor(0, 0, mainWidth, height);
		synchronized (textures) {
			for (RangeTexture texture : textures) {
				// The x origin is given in columns; scaled by zoom, it becomes (timestamp - time)
				// * zoom + mainWidth pixels, so column currentTime lands on the main area's right
				// edge.
				texture.draw(traceProgram, texture.getTimestamp() - time + mainWidth / zoom, offset, zoom, scaleY);
			}
			if (zoomWidth > 0) {
				int zoomTop = getZoomTopDepth();
				int zoomBottom = getZoomBottomDepth();
				GLES20.glScissor(mainWidth, 0, zoomWidth, height);
				for (RangeTexture texture : textures) {
					// The zoom window shifts the origin by its own width, starts at depth zoomTop
					// and stretches its depth band over the full height: 100 depths on 800 pixels
					// give 8 pixels per depth.
					texture.draw(traceProgram, texture.getTimestamp() - time + (mainWidth + zoomWidth) / zoom, -zoomTop, zoom,
							(float) height / (zoomBottom - zoomTop));
				}
			}
		}
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

		ScopeTexture scope = scopeTexture;
		// scopeWidth can be non-zero in other modes, but the strip is drawn only in mode 0.
		if (scopeWidth > 0 && scope != null && mode == 0) {
			GLES20.glUseProgram(scopeProgram);
			setPaletteUniforms(scopeProgram);
			// Stretches the buffer's width to the strip; the origin is divided by scaleX so that,
			// scaled back, it falls on the strip's left edge.
			float scaleX = (float) scopeWidth / scope.pingBuffer.width;
			scope.draw(scopeProgram, (width - scopeWidth) / scaleX, offset, scaleX, scaleY);
		}

		if (cursorVisible && zoomVisible) {
			// Uses the main area's depth mapping, so the band marks where the zoom window's depths
			// sit in the main trace.
			float top = (getZoomTopDepth() + offset) * scaleY;
			float bottom = (getZoomBottomDepth() + offset) * scaleY;
			drawRectangle(0, top, mainWidth, bottom, new float[] {1.0f, 1.0f, 1.0f, 0.25f});
		}
	}

	private void setPaletteUniforms(int program) {
		GLES20.glUniformMatrix4fv(GlUtils.getMatrixLocation(program), 1, false, projection, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, paletteTexture[0]);
		GLES20.glUniform1i(GlUtils.getColourMapLocation(program), 0);
		// Samples the middle of the palette's row: palette 2 gives 2.5 / 16 = 0.15625.
		GLES20.glUniform1f(GlUtils.getPalettePositionLocation(program), (palette + 0.5f) / PALETTE_ROWS);
	}

	private void drawRectangle(float left, float top, float right, float bottom, float[] colour) {
		GLES20.glUseProgram(solidProgram);
		GLES20.glUniformMatrix4fv(GlUtils.getMatrixLocation(solidProgram), 1, false, projection, 0);
		GLES20.glUniform4fv(GlUtils.getColourLocation(solidProgram), 1, colour, 0);
		FloatBuffer vertices = GlUtils.toFloatBuffer(new float[] {
			left, top, 0, left, bottom, 0, right, top, 0, right, bottom, 0});
		int position = GlUtils.getPositionLocation(solidProgram);
		// Blending is on only for this rectangle and switched off afterwards, so trace drawing
		// stays opaque.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	private Bitmap readPixels(int width, int height) {
		// At least 1 pixel each way, so a zero-sized surface still gives a bitmap.
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4);
		pixels.order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		pixels.rewind();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixels);
		// GL rows start at the bottom
		android.graphics.Matrix flip = new android.graphics.Matrix();
		flip.preScale(1.0f, -1.0f);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, w, h, flip, false);
		// createBitmap may return its input, so the source is recycled only when a new bitmap was
		// made.
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	private static int createProgram(int vertexShader, int fragmentShader) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		return program;
	}

	/**
	 * One row of 256 colours per palette, PALETTE_ROWS rows.
	 */
	private void createPaletteTexture() {
		// Space is allocated for all PALETTE_ROWS rows; rows past PALETTES.length stay zero bytes.
		byte[] data = new byte[256 * PALETTE_ROWS * 4];
		for (int row = 0; row < PALETTES.length; row++) {
			int[] stops = PALETTES[row];
			for (int x = 0; x < 256; x++) {
				// Spreads 256 entries over the stops: with 5 stops, x = 128 gives position 2.008,
				// index 2 and f = 0.008.
				float position = x / 255.0f * (stops.length - 1);
				// Clamped so that x = 255, at position 4.0, uses the last pair with f = 1 instead
				// of a stop past the end.
				int index = Math.min((int) position, stops.length - 2);
				float f = position - index;
				int ofs = (row * 256 + x) * 4;
				for (int c = 0; c < 3; c++) {
					int shift = 16 - c * 8;
					int a = (stops[index] >> shift) & 0xff;
					int b = (stops[index + 1] >> shift) & 0xff;
					data[ofs + c] = (byte) Math.round(a + (b - a) * f);
				}
				data[ofs + 3] = (byte) 0xff;
			}
		}
		GLES20.glGenTextures(1, paletteTexture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, paletteTexture[0]);
		// Nearest filtering with clamping, so each palette row is sampled without bleeding into
		// its neighbours.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, PALETTE_ROWS, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
	}
}
