package com.selvirex.wi_fish.texture;

import android.opengl.Matrix;

import com.selvirex.wi_fish.history.HistorySegment;

/**
 * One textured quad for a HistorySegment of a block. x runs over the segment's columns within the
 * block (ping i fills column i to i + 1), y from the segment's min to max depth. The block texture
 * holds one ping per row, so t follows x and s follows the depth over the ping's bytes.
 */
class TraceSegment {
	private final HistorySegment source;
	private final int height;
	private float[] modelMatrix = new float[16];
	private float[] vertexTemp = new float[4];
	private float[] corners = new float[16];
	private float[] texCoords = new float[8];
	private short[] indices = new short[] {0, 1, 2, 0, 2, 3};

	/**
	 * height is the texture height in pings, 256 for a block.
	 */
	TraceSegment(HistorySegment source, int height) {
		this.source = source;
		this.height = height;
		Matrix.setIdentityM(modelMatrix, 0);
		refresh();
	}

	/**
	 * Rebuilds the quad from the segment, which grows as pings are added to it.
	 */
	void refresh() {
		// firstPing is one before the segment's first ping, lastPing its last one
		float x0 = source.getFirstPing() + 1;
		float x1 = source.getLastPing() + 1;
		float y0 = source.getMinDepth();
		float y1 = source.getMaxDepth();
		float s = source.getByteCount() / 1024.0f;
		float t0 = x0 / height;
		float t1 = x1 / height;

		corners[0] = x0; corners[1] = y0; corners[2] = 0; corners[3] = 1;
		corners[4] = x0; corners[5] = y1; corners[6] = 0; corners[7] = 1;
		corners[8] = x1; corners[9] = y1; corners[10] = 0; corners[11] = 1;
		corners[12] = x1; corners[13] = y0; corners[14] = 0; corners[15] = 1;

		texCoords[0] = 0; texCoords[1] = t0;
		texCoords[2] = s; texCoords[3] = t0;
		texCoords[4] = s; texCoords[5] = t1;
		texCoords[6] = 0; texCoords[7] = t1;
	}

	void resetModel() {
		Matrix.setIdentityM(modelMatrix, 0);
	}

	void scale(float x, float y) {
		Matrix.scaleM(modelMatrix, 0, x, y, 1);
	}

	void translate(float x, float y) {
		Matrix.translateM(modelMatrix, 0, x, y, 0);
	}

	/**
	 * Writes 12 vertex floats, 8 texture coordinates and 6 indices at the given offsets; idx is
	 * the number of this quad's first vertex.
	 */
	void fillBuffers(float[] vertices, int vOfs, float[] texCoordAttr, int tOfs, short[] indexAttr, int iOfs, int idx) {
		for (int i = 0; i < corners.length; i += 4) {
			Matrix.multiplyMV(vertexTemp, 0, modelMatrix, 0, corners, i);
			System.arraycopy(vertexTemp, 0, vertices, vOfs, 3);
			vOfs += 3;
		}
		System.arraycopy(texCoords, 0, texCoordAttr, tOfs, texCoords.length);
		for (int i = 0; i < indices.length; i++) {
			indexAttr[i + iOfs] = (short) (indices[i] + idx);
		}
	}
}
