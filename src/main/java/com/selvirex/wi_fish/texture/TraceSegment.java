/*
 * Maps one HistorySegment onto a quad in block coordinates, with texture coordinates into the
 * block's 1024-wide texture that is height pings tall; refresh recomputes both from the segment's
 * current extents.
 */
package com.selvirex.wi_fish.texture;

import com.selvirex.wi_fish.history.HistorySegment;
import com.selvirex.wi_fish.history.TileGeometry;

/**
 * One textured quad for a HistorySegment of a block. x runs over the segment's columns within the
 * block (ping i fills column i to i + 1), y from the segment's min to max depth. The block texture
 * holds one ping per row, so t follows x and s follows the depth over the ping's bytes. The
 * model matrix and the export into the draw buffers are TileGeometry's.
 */
class TraceSegment extends TileGeometry {
	private final HistorySegment source;
	private final int height;

	/**
	 * height is the texture height in pings, 256 for a block.
	 */
	TraceSegment(HistorySegment source, int height) {
		this.source = source;
		this.height = height;
		// The constructor builds the quad at once, so a segment is drawable before any later
		// refresh.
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
		// s covers only the segment's bytes of each 1024-byte ping row: 512 bytes give s = 0.5.
		float s = source.getByteCount() / 1024.0f;
		// t is the column over the texture height: with height 256, column 128 gives t = 0.5.
		float t0 = x0 / height;
		float t1 = x1 / height;

		// Corners run (x0,y0), (x0,y1), (x1,y1), (x1,y0), each stored as x, y, 0, 1; texCoords
		// below pair with them in the same order.
		quadCorners[0] = x0; quadCorners[1] = y0; quadCorners[2] = 0; quadCorners[3] = 1;
		quadCorners[4] = x0; quadCorners[5] = y1; quadCorners[6] = 0; quadCorners[7] = 1;
		quadCorners[8] = x1; quadCorners[9] = y1; quadCorners[10] = 0; quadCorners[11] = 1;
		quadCorners[12] = x1; quadCorners[13] = y0; quadCorners[14] = 0; quadCorners[15] = 1;

		texCoords[0] = 0; texCoords[1] = t0;
		texCoords[2] = s; texCoords[3] = t0;
		texCoords[4] = s; texCoords[5] = t1;
		texCoords[6] = 0; texCoords[7] = t1;
	}
}
