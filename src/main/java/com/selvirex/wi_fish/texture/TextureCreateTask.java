/*
 * GL-thread task that creates the texture unforced; an already-existing texture (-1) is also
 * logged as failure.
 */
package com.selvirex.wi_fish.texture;

import android.util.Log;

class TextureCreateTask implements Runnable {
	final RangeTexture renderer;
	TextureCreateTask(RangeTexture renderer){
		this.renderer=renderer;
	}
	@Override
	public void run(){
		if(renderer.createTexture(false)<=0){
			Log.e("TraceTexture","Failed to create texture");
		}
	}
}
