/*
 * Builds one textured quad for a ping tile and exports it into vertex, texture and index arrays
 * passed in by the caller. buildQuad sets the corners and texture coordinates, resetMatrix, scale
 * and translate set the model matrix, and export applies that matrix while copying. Each corner is
 * stored as x, y, z, w with w = 1.
 */
package com.selvirex.wi_fish.history;

import android.opengl.Matrix;

public class TileGeometry {
	private float[] modelMatrix;
	private float[] vertexTemp;
	protected float[] quadCorners;
	protected float[] texCoords;
	private short[] indices;
	private float scale;
	
	public TileGeometry() {
		// All zeros until resetMatrix sets the identity, so call resetMatrix before scale,
		// translate or export.
		modelMatrix = new float[16];
		vertexTemp = new float[4];
		
		quadCorners = new float[16];
		texCoords = new float[8];
		// Two triangles, 0-1-2 and 0-2-3, cover the four corners.
		indices = new short[] {0, 1, 2, 0, 2, 3}; 
	}
	
	public void resetMatrix() {
		Matrix.setIdentityM(modelMatrix, 0);
	}
	
	public void scale(float x, float y) {
		Matrix.scaleM(modelMatrix, 0, x, y, 1);
	}
	
	public synchronized void buildQuad(int w, int len, int ofs, int range) {
		scale = w;
		float h = scale;
		// Fraction of the 1024-byte row that the ping fills, e.g. 512 bytes gives 0.5.
		float tx = len / 1024.0f; 
		
		/* 
		 * (0, 0, 0)
		 * (0, range, 0)
		 * (w, range, 0)
		 * (w, 0, 0)
		 */ 
		quadCorners[0] 	= 0; quadCorners[1] 	= 0; 		quadCorners[2] 	= 0; 	quadCorners[3] 	= 1;
		quadCorners[4] 	= 0; quadCorners[5] 	= range; 	quadCorners[6] 	= 0; 	quadCorners[7] 	= 1;
		quadCorners[8] 	= w; quadCorners[9] 	= range;	quadCorners[10]	= 0; 	quadCorners[11]	= 1; 
		quadCorners[12]	= w; quadCorners[13] 	= 0;		quadCorners[14]	= 0;	quadCorners[15]	= 1;
		
		/* 
		 * (0, 0.5/h)
		 * (tx, 0.5/h)
		 * (tx, (h-0.5)/h)
		 * (0, (h-0.5)/h)
		 */
		texCoords[0] = 0; texCoords[1] = (0 + 0.5f) / h;
		// Vertical coordinates sit half a unit in from each edge, with h taken from the width:
		// with w = 64 they run from 0.5/64 to 63.5/64.
		texCoords[2] = tx; texCoords[3] = (0 + 0.5f) / h;
		texCoords[4] = tx; texCoords[5] = (h - 0.5f) / h;
		texCoords[6] = 0; texCoords[7] = (h - 0.5f) / h;
	}
	
	public synchronized void export(float[] vertices, int vOfs, float[] texCoordAttr, int tOfs, 
			short[] indexAttr, int iOfs, int idx) {
		for (int i = 0; i < quadCorners.length; i += 4) {
			// Multiply vertex by model matrix and copy into output attribute array
			Matrix.multiplyMV(vertexTemp, 0, modelMatrix, 0, quadCorners, i);
			// Only x, y and z are written, three floats per corner and twelve in all.
			System.arraycopy(vertexTemp, 0, vertices, vOfs, 3);
			vOfs += 3;
		}
		
		// Copy texture coordinates into output array
		System.arraycopy(texCoords, 0, texCoordAttr, tOfs, texCoords.length);
		
		// Adjust indices to contain correct values as offset from 0
		for (int i = 0; i < indices.length; i++) {
			// idx is this quad's first vertex number in the output arrays, e.g. idx 4 gives 4, 5,
			// 6, 4, 6, 7.
			indexAttr[i + iOfs] = (short) (indices[i] + idx);
		}
	}

	public void translate(float x, float y) {
		Matrix.translateM(modelMatrix, 0, x, y, 0);
	}
}
