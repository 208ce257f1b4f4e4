/*
 * Shows a full-screen slideshow of nine images that fades to the next one every five seconds and
 * closes on any tap. A single-thread scheduler started in onResume fires SlideTicker, which posts
 * SlideAdvancer to the UI thread; onPause cancels the ticks and shuts the scheduler down.
 * slideIndex always names the next slide to show, while the saved bundle stores the slide on
 * screen, so a rotation resumes on that slide.
 */
package com.selvirex.wi_fish.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.util.WakeLockHolder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SlideshowActivity extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory {
	/**
	 * Array order is display order, and the index wraps around this array's length.
	 */
	static final int[] slideImages = new int[] {
			R.drawable.slide1, R.drawable.slide2, R.drawable.slide3, R.drawable.slide4,
			R.drawable.slide5, R.drawable.slide6, R.drawable.slide7, R.drawable.slide8,
			R.drawable.slide9
	};
	private WakeLockHolder wakeLock;
	ImageSwitcher switcher;
	/**
	 * Next slide to show, kept in 0 to length minus 1 and changed only on the UI thread.
	 */
	int slideIndex = 0;
	
	private ScheduledExecutorService executor;
	private ScheduledFuture slideTask;
	
	/**
	 * Called by the ImageSwitcher set up in onCreate to build its child views, each filling the
	 * frame and scaled to fit without cropping.
	 */
	@Override
	public View makeView() {
		ImageView view = new ImageView(this);
		
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Restores the slide that was on screen, which is shown first below.
			slideIndex = savedInstanceState.getInt("slide_index", 0);
		} else {
			slideIndex = 0;
		}
		
		// Full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		// Fade in from connection screen
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		setContentView(R.layout.slideshow);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		wakeLock = new WakeLockHolder(getApplicationContext(), "SlideshowActivity");
		
		switcher = (ImageSwitcher) findViewById(R.id.switcher);
		switcher.setFactory(this);
		
		switcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		switcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		
		// Set first slide
		switcher.setImageResource(slideImages[slideIndex++]);
		// Shows the first slide and leaves slideIndex on the one after it, wrapping so that a
		// restored index 8 of nine moves on to 0.
		slideIndex %= slideImages.length;
	
		// Register click listener
		switcher.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		wakeLock.release();
		
		if (slideTask != null) {
			// Stops further ticks so no slide changes arrive while paused, and ends the executor's
			// thread; onResume starts a new one.
			slideTask.cancel(true);
			executor.shutdown();
		}

		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		
		// A new executor on every resume, because onPause shuts the previous one down; the first
		// tick comes after 5 seconds, then one every 5 seconds.
		executor = Executors.newSingleThreadScheduledExecutor();
		slideTask = executor.scheduleAtFixedRate(
				new SlideTicker(this), 5000, 5000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * slideIndex is the next slide, so the one on screen is one step back: slideIndex 0 gives (0 +
	 * 9 - 1) % 9 = 8.
	 */
	@Override protected void onSaveInstanceState(Bundle bundle) {
		// Remember the slide image shown, wrapping around after the last one
		bundle.putInt("slide_index", (slideIndex + slideImages.length - 1) % slideImages.length);
		super.onSaveInstanceState(bundle);
	}
}
