/*
 * Composes a screenshot of the trace screen from bitmaps captured elsewhere and saves it to a
 * file. run() builds one canvas as tall as the gesture container plus the header, paints the
 * background, settings icon, header, the two trace overlays and the body, then writes it as JPEG
 * or PNG and asks the media scanner to index the file. It takes ownership of every bitmap passed
 * in and recycles them all when done, whether or not the write succeeds.
 */
package com.selvirex.wi_fish.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.util.DisplayUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class SnapshotSaver implements Runnable {
        private String path;
        /**
         * Overlays may be null and are then skipped; header must be non-null because its height
         * sizes the canvas, and callers must not draw any of these bitmaps after run().
         */
        private Bitmap body, shortOverlay, longOverlay, header;
        final SonarTraceActivity activity;

        public SnapshotSaver(SonarTraceActivity sonarTraceActivity, String path, Bitmap shortOverlay, Bitmap longOverlay, Bitmap body, Bitmap header) {
            this.activity = sonarTraceActivity;
            this.path = path;
            this.shortOverlay = shortOverlay;
            this.longOverlay = longOverlay;
            this.body = body;
            this.header = header;
        }

        @Override
        public void run() {
            Log.d("SonarTraceActivity", "SnapshotSaver.run()");
            // Example: a 1000 px container and a 120 px header give a 1120 px tall snapshot; the
            // width follows the container alone.
            Bitmap snapshot = Bitmap.createBitmap(activity.gestureContainer.getWidth(), activity.gestureContainer.getHeight() + header.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas comboCanvas = new Canvas(snapshot);
            Paint p = new Paint();
            comboCanvas.drawColor(activity.getResources().getColor(R.color.main_background));
            Bitmap settingsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.settings);
            int iconSlotWidth = DisplayUtils.dpToPixels(activity.getApplicationContext(), 48);

            int settingsLeft = snapshot.getWidth() - iconSlotWidth;
            // Centers the icon vertically in the header, e.g. header 120 px and icon 96 px give a
            // top of 12.
            int settingsTop = (header.getHeight() - settingsIcon.getHeight()) / 2;

            // Draw the settings icon, the header, the trace overlays and finally the body.
            comboCanvas.drawBitmap(settingsIcon, settingsLeft, settingsTop, p);
            // Drawn after the icon, so opaque header pixels cover it and the icon shows only
            // through transparent parts of the header.
            comboCanvas.drawBitmap(header, 0, 0, p);
            if (longOverlay != null) {
                GLSurfaceView glView = (GLSurfaceView) activity.sonarTraceView;
                // The overlay sits at the trace view's position in its parent, pushed down by the
                // header height to line up with the body; the cast requires the trace view to be a
                // GLSurfaceView.
                comboCanvas.drawBitmap(longOverlay, glView.getLeft(), glView.getTop() + header.getHeight(), p);
            }
            if (shortOverlay != null) {
                GLSurfaceView glView = (GLSurfaceView) activity.downvisionTraceView;
                comboCanvas.drawBitmap(shortOverlay, glView.getLeft(), glView.getTop() + header.getHeight(), p);
            }
            comboCanvas.drawBitmap(body, 0, header.getHeight(), p);
            File photoFile = new File(path);
            try (OutputStream stream = new FileOutputStream(photoFile)) {
                // PNG is lossless and ignores the quality value, which only affects JPEG.
                snapshot.compress(activity.jpegSnapshots ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, SonarTraceActivity.jpegQuality, stream);
                stream.flush();
                stream.close();
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(photoFile));
                activity.sendBroadcast(mediaScanIntent);
            } catch (FileNotFoundException e) {
                Log.e("SonarTraceActivity", "File not found " + path);
            } catch (IOException e) {
                Log.e("SonarTraceActivity", "I/O error " + path);
            } finally {
                // Clean up allocated objects
                snapshot.recycle();
                if (shortOverlay != null) shortOverlay.recycle();
                if (longOverlay != null) longOverlay.recycle();
                if (body != null) body.recycle();
                if (header != null) header.recycle();
            }
            return;
        }
    }
