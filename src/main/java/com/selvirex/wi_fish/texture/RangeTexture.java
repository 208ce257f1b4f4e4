/*
 * Draws the segments of a HistoryBlock as textured quads that share one 1024 by 256 luminance
 * texture uploaded from the block's ping data. Each HistorySegment gets a TraceSegment.
 * updateSegments appends TraceSegments for new segments and queues a texture update through the
 * GLSurfaceView. draw lays all quads into shared vertex, texture coordinate and index arrays and
 * issues one draw call. Texture work goes through queueEvent so that it runs on the GL thread,
 * where the context is current.
 */
package com.selvirex.wi_fish.texture;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.selvirex.wi_fish.history.HistoryBlock;
import com.selvirex.wi_fish.history.HistorySegment;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class RangeTexture {
	private ArrayList<TraceSegment>segments=new ArrayList<TraceSegment>();
	private TraceSegment currentSegment=null;
	/**
	 * Holds the single texture name; it stays 0 until createTexture succeeds.
	 */
	int[]textureId=new int[1];
	private float[]vertices=new float[12];
	private float[]texCoords=new float[8];
	private short[]indices=new short[6];
	/**
	 * Set once the texture is uploaded; from then on createTexture skips creation unless forced.
	 */
	private volatile boolean textureReady=false;
	private GLSurfaceView surface;
	HistoryBlock dataSource;

	public RangeTexture(GLSurfaceView surface,HistoryBlock source,boolean immutable){
		this.surface=surface;
		this.dataSource=source;
		// An immutable block gets all its segments at once and queues no creation task here. A
		// live block starts empty and waits for updateSegments.
		if(immutable){
			for(HistorySegment segment:dataSource.getSegments()) {
				TraceSegment seg=new TraceSegment(segment,256);
				segments.add(seg);
				currentSegment=seg;
			}
		}
		else{
		 surface.queueEvent(new TextureCreateTask(this));
		}
		allocateBuffers();
	}
	//Each segment is drawn as one quad: 4 vertices, 2 triangles
	private void allocateBuffers(){
    	// Each quad needs 12 floats for 4 xyz vertices, 8 for their texture coordinates and 6
    	// indices for two triangles; for example, 3 segments give 36, 24 and 18. This runs after
    	// every change to segments so that draw never writes past the arrays.
    	vertices=new float[segments.size()*12];
		texCoords= new float[segments.size()*8];
	    indices = new short[segments.size()*6];
	}
	
    /**
     * Returns -1 when a texture exists and force is false, 0 when GL yields no texture name, and
     * otherwise the new name. glTexImage2D reads 1024 × 256 = 262144 bytes, so getPingData must
     * hold at least that many.
     */
    protected int createTexture(boolean force){
    	int result=0;
    	if(textureReady&&!force){
    		result=-1;
    	}
    	else{
			GLES20.glGenTextures(1, textureId, 0);
	    	if(textureId[0]!=0){
				 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
				 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,
				                            GLES20.GL_LINEAR);
				 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,
						                    GLES20.GL_LINEAR);
				 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,
                           GLES20.GL_CLAMP_TO_EDGE);
				 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,
						   GLES20.GL_CLAMP_TO_EDGE);
				 GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 1024,
						256, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
						ByteBuffer.wrap(dataSource.getPingData()));
	    		textureReady=true;
	    		Log.d("TraceTexture","Created from "+dataSource.getName());
	    		 result=textureId[0];
	    	}
    	}
		return result; 
    }
    /**
     * Treats the block's segment list as only growing: new entries get TraceSegments and the last
     * one becomes current. With no new entries, only the current segment is refreshed. The method
     * is synchronized with draw so the arrays are not resized during a draw.
     */
    public synchronized void updateSegments(){
    	ArrayList<HistorySegment>input=dataSource.getSegments();
    	int oldCount=segments.size();
    	int newCount=input.size();
    	if(newCount>oldCount){
    		for(int index=oldCount;index<newCount;index++){
    			currentSegment=new TraceSegment(input.get(index),256);
    			segments.add(currentSegment);
    		}
    		allocateBuffers();
    	}
    	else{
    		if(currentSegment!=null) {
				currentSegment.refresh();
			}
    		else{
				Log.e("TraceTexture","Current segment is null but we have a previous range");
			}
    	}
		surface.queueEvent(new TextureUpdateTask(this));
    }
     public synchronized void draw(int program,float ox,float oy,float sx,float sy) {
     	int	vCount=0,tCount=0,iCount=0,pCount=0;
     	for(TraceSegment seg:segments){
     		// Each segment's transform is rebuilt from scratch on every draw from the given scale
     		// and offset.
     		seg.resetMatrix();
     		seg.scale(sx,sy);
     		seg.translate(ox,oy);
     		seg.export(vertices,vCount,texCoords,tCount,indices,iCount,pCount);
     		vCount+=12;
     		tCount+=8;
     		iCount+=6;
    		// pCount advances 4 per quad, counting the vertices written so far.
    		pCount+=4;
     	}
		// The texture is bound to unit 1, matching the sampler value set below. Changing one
		// requires changing the other.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureId[0]);
		 int positionLocation = GlUtils.getPositionLocation(program);
		 FloatBuffer vertexBuffer =GlUtils.toFloatBuffer(vertices);
		 GLES20.glEnableVertexAttribArray(positionLocation);
		 GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false,0, vertexBuffer);
		 int texCoordLocation = GlUtils.getTexCoordLocation(program);
		 GLES20.glEnableVertexAttribArray(texCoordLocation);
		 GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false,0, GlUtils.toFloatBuffer(texCoords));
		 GLES20.glUniform1i(GlUtils.getTextureLocation(program), 1);
		 ShortBuffer indexBuffer = GlUtils.toShortBuffer(indices);
        // One call draws every quad; with no segments the count is 0.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);  
    }
	public synchronized long getTimestamp() {
		return dataSource.getStartTime();
	}

	public synchronized int getPingCount() {
		return dataSource.getPingCount();
	}
	public HistoryBlock getDataSource() {
		return dataSource;
	}
}
