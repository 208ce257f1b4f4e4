/*
 * Turns a snapshot request into a JPEG file on external storage. The activity first hands over the
 * feedback view, the content view and the screen id. onSnapshot then draws the action bar's custom
 * view and the content on the calling thread and starts the feedback flash. A background thread
 * stacks the two bitmaps, writes the file and asks the media scanner to index it.
 */
package com.selvirex.wi_fish.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.selvirex.wi_fish.capture.SnapshotCallback;
import com.selvirex.wi_fish.view.GestureContainer;
import com.selvirex.wi_fish.view.HistoryScrollbarView;
import com.selvirex.wi_fish.view.ScrollbarControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves a snapshot of a full-screen view as a JPEG under Pictures/WiFish/snapshots, named like the
 * trace screen's: the action bar on top of the content. The content is the bitmap handed to
 * onSnapshot, or the content view drawn when it is null. The feedback view flashes on each save.
 */
class ScreenshotHelper implements SnapshotCallback {

    private static final String TAG = ScreenshotHelper.class.getSimpleName();

    private final Activity activity;
    /**
     * The feedback view, content view and screen are null until the setters run. With no content
     * view and a null bitmap, onSnapshot only logs. screen is used only in log text.
     */
    private View feedbackView;
    private View contentView;
    private GestureContainer.ScreenId screen;

    ScreenshotHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The history scrollbar and its button belong to the trace screen; here only the feedback view
     * is kept.
     */
    void attachViews(HistoryScrollbarView scrollbar, ImageButton scrollbarButton, View feedbackView) {
        this.feedbackView = feedbackView;
    }

    /**
     * The trace scrollbars are not drawn into these snapshots; the content view is.
     */
    void setSnapshotViews(ScrollbarControl sonarScrollbar, ScrollbarControl downvisionScrollbar, View contentView) {
        this.contentView = contentView;
    }

    void setScreen(GestureContainer.ScreenId screen) {
        this.screen = screen;
    }

    /**
     * Returns null for a view that has not been laid out yet (zero width or height), and callers
     * read that as nothing to draw.
     */
    private static Bitmap draw(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void onSnapshot(Bitmap bitmap, int source) {
        // A bitmap passed in by the caller becomes the body and is recycled when the thread
        // finishes, so the caller must not use it after this call.
        final Bitmap body = bitmap != null ? bitmap : draw(contentView);
        if (body == null) {
            Log.e(TAG, "Nothing to take a snapshot of on " + screen);
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        // There is a header only when the action bar is showing and has a custom view. Otherwise
        // header is null and the snapshot is the body alone.
        final Bitmap header = draw(actionBar != null && actionBar.isShowing() ? actionBar.getCustomView() : null);

        final File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "WiFish/snapshots");
        // mkdirs returns false when it cannot create the folders, and then no file is written.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, "Could not create snapshots folder");
            return;
        }
        // The name has two-digit year, month, day, hour, minute and second fields. Locale.US keeps
        // the digits ASCII whatever the device language.
        final File file = new File(directory,
                new SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");

        if (feedbackView != null) {
            // The alpha goes from 0 to 1 over 100 ms. The view is made visible when the animation
            // starts and gone when it ends, so it flashes once for each save.
            AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
            fade.setDuration(100);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    feedbackView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    feedbackView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            feedbackView.startAnimation(fade);
        }

        // The views were already drawn into bitmaps on the calling thread, so only the bitmap
        // composing and the JPEG encoding run here, off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int headerHeight = header != null ? header.getHeight() : 0;
                // The width comes from the body and the heights add up: a 1080x1920 body under a
                // 1080x168 header gives 1080x2088. A wider header is clipped.
                Bitmap snapshot = Bitmap.createBitmap(body.getWidth(), body.getHeight() + headerHeight,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(snapshot);
                if (header != null) {
                    canvas.drawBitmap(header, 0, 0, null);
                    header.recycle();
                }
                // The body is drawn at the header's height, or at 0 without a header, so it sits
                // directly below the bar.
                canvas.drawBitmap(body, 0, headerHeight, null);
                try {
                    OutputStream stream = new FileOutputStream(file);
                    // The JPEG is written at quality 90.
                    snapshot.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    stream.close();
                    // The scan broadcast makes the new file show up in gallery apps without
                    // waiting for a full media rescan.
                    Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scan.setData(Uri.fromFile(file));
                    activity.sendBroadcast(scan);
                    Log.i(TAG, "Snapshot of " + screen + " saved to " + file);
                } catch (IOException e) {
                    Log.e(TAG, "Could not save snapshot " + file, e);
                } finally {
                    // Both bitmaps are released whether the write worked or failed.
                    snapshot.recycle();
                    body.recycle();
                }
            }
        }).start();
    }
}
