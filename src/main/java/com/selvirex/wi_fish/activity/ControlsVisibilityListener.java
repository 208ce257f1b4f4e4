/*
 * Reacts to trace-panel events by showing or hiding the activity's two settings buttons and its
 * history controls (history scrollbar and fast-forward button), and does nothing when the sounder
 * model is WiFish. Both callbacks read and write the activity's view fields directly, so they must
 * run on the UI thread that owns those views. A visible settings button and visible history
 * controls are kept apart: opening a settings button hides the history controls, and closing one
 * brings them back when a trace is paused.
 */
package com.selvirex.wi_fish.activity;

import android.view.View;

import com.selvirex.wi_fish.model.Product;
import com.selvirex.wi_fish.view.PanelListener;

class ControlsVisibilityListener implements PanelListener {
        /**
         * Owning activity; its view fields and trace views are read and changed directly for the
         * listener's whole lifetime.
         */
        final SonarTraceActivity activity;

        ControlsVisibilityListener(SonarTraceActivity a) {
            activity = a;
        }

        @Override
        public void onTimeScrollEnded() {
            // When a drag along the time axis ends with either trace scrolled back, both settings
            // buttons hide and the history controls show.
            if (activity.sounderModel != Product.WiFish) {
                // When neither trace is paused, a drag that ends leaves every control as it was.
                if (activity.sonarTraceView.isPaused() || activity.downvisionTraceView.isPaused()) {
                    activity.sonarSettingsButton.setVisibility(View.GONE);
                    activity.downvisionSettingsButton.setVisibility(View.GONE);
                    activity.historyScrollbar.setVisibility(View.VISIBLE);
                    activity.fastForwardButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * @param traceType 1 or 0 toggles the matching settings button; other values are ignored.
         */
        @Override
        public void onPanelSelected(int traceType) {
            if (activity.sounderModel != Product.WiFish) {
                // Panel 1 first closes an open sonar settings button, and toggles the downvision
                // button only when the sonar one is already hidden. Example: sonar visible,
                // downvision hidden gives sonar hidden, downvision still hidden.
                if (traceType == 1) {
                    if (activity.sonarSettingsButton.getVisibility() == View.VISIBLE) {
                        activity.sonarSettingsButton.setVisibility(View.GONE);
                        if (activity.sonarTraceView.isPaused() || (activity.downvisionTraceView.isPaused())) {
                            activity.historyScrollbar.setVisibility(View.VISIBLE);
                            activity.fastForwardButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // VISIBLE becomes GONE; anything else, GONE or INVISIBLE, becomes VISIBLE.
                        int show = (activity.downvisionSettingsButton.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                        activity.downvisionSettingsButton.setVisibility(show);
                        if (show == View.VISIBLE) {
                            activity.historyScrollbar.setVisibility(View.GONE);
                            activity.fastForwardButton.setVisibility(View.GONE);
                        }
                        // Here only the downvision trace's pause state brings the history controls
                        // back, whereas the close branch above checks both traces.
                        if (show == View.GONE && activity.downvisionTraceView.isPaused()) {
                            activity.historyScrollbar.setVisibility(View.VISIBLE);
                            activity.fastForwardButton.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (traceType == 0) {
                    // Mirror of panel 1 with the buttons swapped: close an open downvision button
                    // first, otherwise toggle the sonar button and check only the sonar trace's
                    // pause state.
                    if (activity.downvisionSettingsButton.getVisibility() == View.VISIBLE) {
                        activity.downvisionSettingsButton.setVisibility(View.GONE);
                        if (activity.sonarTraceView.isPaused() || (activity.downvisionTraceView.isPaused())) {
                            activity.historyScrollbar.setVisibility(View.VISIBLE);
                            activity.fastForwardButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        int show = (activity.sonarSettingsButton.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                        activity.sonarSettingsButton.setVisibility(show);
                        if (show == View.VISIBLE) {
                            activity.historyScrollbar.setVisibility(View.GONE);
                            activity.fastForwardButton.setVisibility(View.GONE);
                        }
                        if (show == View.GONE && activity.sonarTraceView.isPaused()) {
                            activity.historyScrollbar.setVisibility(View.VISIBLE);
                            activity.fastForwardButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
