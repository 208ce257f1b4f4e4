/*
 * Runs the live sounder screen: a downvision trace (type 1) and a sonar trace (type 0), each with
 * a main depth ruler, a zoom ruler and a zoom box, plus an a-scope box, a history scrollbar, and
 * bottom-depth and water-temperature readouts. onCreate finds the views, reads display options
 * from the activity's private preferences and restores the saved bundle. onResume creates the UI
 * handler and binds SounderService; onPause detaches the service from that handler and unbinds it.
 * Once bound, onServiceConnected either initialises from the service at once or asks it to
 * connect, and the service's message 10 later triggers the same initialisation. From then on the
 * service, trace views and dialogs drive the screen by posting numbered messages that
 * handleMessage dispatches to the update methods below.
 */
package com.selvirex.wi_fish.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.texture.BitmapListener;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.data.WaypointEditor;
import com.selvirex.wi_fish.data.WaypointException;
import com.selvirex.wi_fish.fragment.AboutFragment;
import com.selvirex.wi_fish.fragment.DisconnectFragment;
import com.selvirex.wi_fish.fragment.HelpFragment;
import com.selvirex.wi_fish.fragment.LowVoltageFragment;
import com.selvirex.wi_fish.fragment.MainSettingsFragment;
import com.selvirex.wi_fish.fragment.NoSonarWarningFragment;
import com.selvirex.wi_fish.fragment.OnValueChangedListener;
import com.selvirex.wi_fish.fragment.SoftwareUpdateWarningFragment;
import com.selvirex.wi_fish.fragment.SonarSettingsFragment;
import com.selvirex.wi_fish.fragment.TransducerDepthFragment;
import com.selvirex.wi_fish.fragment.ViewSwitcherFragment;
import com.selvirex.wi_fish.history.History;
import com.selvirex.wi_fish.model.Product;
import com.selvirex.wi_fish.service.LocalBinder;
import com.selvirex.wi_fish.service.SounderControl;
import com.selvirex.wi_fish.service.SounderService;
import com.selvirex.wi_fish.util.DisplayUtils;
import com.selvirex.wi_fish.util.IntervalUtils;
import com.selvirex.wi_fish.util.TraceViewParameters;
import com.selvirex.wi_fish.util.WakeLockHolder;
import com.selvirex.wi_fish.view.DepthRulerView;
import com.selvirex.wi_fish.view.GestureContainer;
import com.selvirex.wi_fish.view.HistoryListener;
import com.selvirex.wi_fish.view.HistoryScrollbarView;
import com.selvirex.wi_fish.view.SonarTraceView;
import com.selvirex.wi_fish.view.TraceView;
import com.selvirex.wi_fish.view.ZoomBoxView;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

/**
 * The activity is its own service connection, handler callback, click listener for the
 * fast-forward button, snapshot receiver, settings-dialog listener and history scrollbar listener,
 * so all of these callbacks act on the fields below.
 */
public class SonarTraceActivity extends Activity
        implements ServiceConnection, Handler.Callback, View.OnClickListener, BitmapListener,
        OnValueChangedListener, HistoryListener {
    private static final String TAG = "SonarTraceActivity";
    static int jpegQuality = 90;
    /**
     * Rebuilt in every onResume with this activity as its callback and handed to both trace views
     * and to the service, so the messages they post arrive in handleMessage on the main thread. It
     * is null until the first onResume.
     */
    private Handler uiHandler;

    private WakeLockHolder wakeLock;
    /**
     * Period, in milliseconds, of the simulator label blink driven by message 108.
     */
    private static final long blinkInterval = 2000;
    private TextView simBlinkText;
    /**
     * True while the sounder's system settings report mode 2; the 108 loop blinks the simulator
     * label only while this is set.
     */
    private boolean simulatorMode;
    ImageButton fastForwardButton;
    /**
     * Both trace views are SonarTraceView instances. onCreate tags this one as type 1 (downvision)
     * and the next as type 0 (sonar), the codes that the messages and callbacks below use to tell
     * them apart.
     */
    TraceView downvisionTraceView;
    TraceView sonarTraceView;
    /**
     * Set when a link-lost message (11 or 12) first shows the disconnect dialog, so repeats of
     * those messages show no second dialog. It is cleared only when message 13 finds and dismisses
     * that dialog.
     */
    private boolean disconnected;
    /**
     * Offset last read from the service; message 102 compares against it so the four rulers are
     * updated only when the value changes.
     */
    private int transducerOffset;
    /**
     * The three warning flags are kept in the saved bundle, so a rotation does not show again a
     * dialog the user has already seen in this session.
     */
    private boolean noSonarWarningShown;
    private boolean lowVoltWarningShown;
    private boolean swUpdateWarningShown;
    /**
     * Set while applyFullscreenLayout has switched a small-device screen to the single-trace
     * settings layout. While either flag is set, initializeFromService leaves the view
     * configuration alone so it does not undo that layout.
     */
    boolean sonarSettingsShown;
    boolean downvisionSettingsShown;
    /**
     * Pending service event that posts message 105 after the bottom has been lost. It is non-null
     * while an event is pending, so further lost readings schedule no second event, and a valid
     * reading cancels it.
     */
    private ScheduledFuture bottomDepthTimeout;
    // time of the last bottom depth update, used to limit updates to one per second
    private long lastDepthUpdateTime;
    /**
     * Alpha fade from transparent to opaque; onCreate gives it a 100 ms duration and a listener.
     */
    AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Obtained from the binder in onServiceConnected and set to null in onServiceDisconnected;
     * every call to the sounder goes through this reference.
     */
    private SounderControl sonarService;
    /**
     * Indices into the service's PingParameterStore for the downvision and sonar ping
     * configurations. Message 100 changes them, and both are saved in the bundle.
     */
    private int downvisionPingConfigIndex = 1;
    private int sonarPingConfigIndex = 0;

    /**
     * These defaults match the defaults onCreate uses when it reads the same preference keys, so a
     * first start gives the same result either way.
     */
    private int downvisionPalette = 0;
    private int sonarPalette = 4;
    private boolean depthLinesEnabled = false;
    private boolean aScopeEnabled = false;
    private boolean celsius = false;
    /**
     * Tab last selected in a trace settings dialog; it is passed to the next dialog so that dialog
     * opens on the same tab.
     */
    private int sonarTab = 0;

    /**
     * Message 201 shows it only while a trace is paused. Its positions are columns counted from
     * the start of the visible trace's history.
     */
    HistoryScrollbarView historyScrollbar;
    View mainLayout;
    private ImageButton viewSwitcherButton;
    ImageButton sonarSettingsButton;
    ImageButton downvisionSettingsButton;
    private ImageButton settingsButton;
     private DepthRulerView downvisionMainRuler;
     private DepthRulerView downvisionZoomRuler;
     private DepthRulerView sonarMainRuler;
     private DepthRulerView sonarZoomRuler;

    private ZoomBoxView downvisionZoomBox;
    private ZoomBoxView sonarZoomBox;
    private ZoomBoxView ascopeZoomBox;
    /**
     * Divider between the two traces, visible only in view configuration 2.
     */
    private View tracesSeparator;
    // trace histories
    private History downvisionHistory;
    private History sonarHistory;

    View screenshotFeedbackView;


    /**
     * sets the depth units and saves to shared preferences
     * @param depthUnit
     */
    private void setDepthUnit(byte depthUnit) {
        // Nothing happens when the unit is unchanged, so the preference write and the ping
        // parameter resends below run only on a real change.
        if (depthUnit != this.depthUnit) {
            this.depthUnit = depthUnit;
            // The key is spelled the same way in onCreate and initializeFromService and must stay
            // identical in all three places, or the stored unit is not found. commit writes
            // synchronously, unlike apply.
            getPreferences(MODE_PRIVATE)
                    .edit()
                    .putInt("dpeth_units", this.depthUnit)
                    .commit();

            // An open main settings dialog is told to redisplay so it shows the new unit.
            MainSettingsFragment mainSettingsFragment = (MainSettingsFragment) getFragmentManager().findFragmentByTag("main_settings");

            if (mainSettingsFragment != null) {
                mainSettingsFragment.onSystemSettingsUpdated();
            }

            //update control units
            downvisionMainRuler.setUnit(depthUnit);
            downvisionZoomRuler.setUnit(depthUnit);
            sonarMainRuler.setUnit(depthUnit);
            sonarZoomRuler.setUnit(depthUnit);
            //update trace units
            downvisionTraceView.setUnit(depthUnit);
            //update ping configs if necessary
            if (!downvisionTraceView.isAutoRange()) {
                // The view reports its manual range in centimetres; SystemSettings.nearestRange
                // turns each value into one in the new unit before it is stored in the ping
                // parameters.
                int downvisionStartCm = downvisionTraceView.getDepthStart();
                int downvisionRangeCm = downvisionTraceView.getDepthRange();

                int downvisionStartInUnits = SystemSettings.nearestRange(downvisionStartCm, depthUnit);
                int downvisionRangeInUnits = SystemSettings.nearestRange(downvisionRangeCm, depthUnit);

                // The same start and end are written into both the downvision and the sonar ping
                // configurations, and each is sent to the sounder, so both traces keep one depth
                // window.
                PingParameterStore pingParameterStore = sonarService.getPingParameters();

                pingParameterStore.setStartDepth(downvisionPingConfigIndex, downvisionStartInUnits);
                pingParameterStore.setEndDepth(downvisionPingConfigIndex, downvisionRangeInUnits);
                sonarService.sendPingParams(downvisionPingConfigIndex);

                // apply the same range to the sonar ping config
                pingParameterStore.setStartDepth(sonarPingConfigIndex, downvisionStartInUnits);
                pingParameterStore.setEndDepth(sonarPingConfigIndex, downvisionRangeInUnits);
                sonarService.sendPingParams(sonarPingConfigIndex);
            }
            sonarTraceView.setUnit(depthUnit);

            // When both traces use a manual range, this block runs second, so the sonar trace's
            // converted range is the one both ping configurations keep.
            if (!sonarTraceView.isAutoRange()) {
                int sonarStartCm = sonarTraceView.getDepthStart();
                int sonarRangeCm = sonarTraceView.getDepthRange();

                int sonarStartInUnits = SystemSettings.nearestRange(sonarStartCm, depthUnit);
                int sonarRangeInUnits = SystemSettings.nearestRange(sonarRangeCm, depthUnit);

                PingParameterStore pingParameterStore = sonarService.getPingParameters();

                pingParameterStore.setStartDepth(downvisionPingConfigIndex, sonarStartInUnits);
                pingParameterStore.setEndDepth(downvisionPingConfigIndex, sonarRangeInUnits);
                sonarService.sendPingParams(downvisionPingConfigIndex);

                pingParameterStore.setStartDepth(sonarPingConfigIndex, sonarStartInUnits);
                pingParameterStore.setEndDepth(sonarPingConfigIndex, sonarRangeInUnits);
                sonarService.sendPingParams(sonarPingConfigIndex);
            }

            // The rulers and the bottom readout are redrawn last, once the trace views already
            // hold the new unit.
            updateDepthRulers();
            updateBottomDepthDisplay(lastBottomDepth, depthUnit);
        }
    }

    /**
     * Last valid bottom depth in centimetres from message 104. Integer.MIN_VALUE means there is no
     * valid reading, as set by message 105.
     */
    private int lastBottomDepth = Integer.MIN_VALUE;

    /**
     * Depth unit code: 0 is feet, 2 is fathoms, and any other value is shown as metres. -1 means
     * not yet known; initializeFromService then adopts the sounder's unit and stores it.
     */
    private byte depthUnit = -1;

    /**
     * 0 shows only the downvision trace, 1 only the sonar trace and 2 both; setViewConfiguration
     * rejects any other value.
     */
    private int viewConfiguration = 2;

    /**
     * Widths of the a-scope box and of the zoom side panel as fractions of the trace width: a 1000
     * px trace gets an 80 px a-scope box and a 150 px zoom panel.
     */
    private double ascopeWidthFraction = 0.08;
    private double sideWidthFraction = 0.15;
    GestureContainer gestureContainer;
    /**
     * Sounder type read from the service in initializeFromService; it stays None until then. A
     * WiFish shows only the downvision trace and a single settings button, while Dragonfly4 and
     * Dragonfly5 enable the update and no-sonar checks.
     */
    Product sounderModel = Product.None;

    /**
     * Fills the three bottom-depth text views with the whole part, one decimal digit and the unit
     * name. The figure comes from the field lastBottomDepth; depthCm only decides whether dashes
     * are shown, and callers pass -1 to force them.
     */
    private void updateBottomDepthDisplay(int depthCm, byte depthUnit) {
        TextView bottomMain = (TextView) findViewById(R.id.bottom);
        TextView bottomFrac = (TextView) findViewById(R.id.bottom_frac);
        TextView bottomUnit = (TextView) findViewById(R.id.bottom_unit);

        String unitStr;

        Resources res = getResources();
        int depthHundredths;


        if (depthUnit == 0) {
            // Centimetres to hundredths of a foot: 457 cm gives 457 / 30.48 * 100 = 1499, shown as
            // "14." and "9".
            depthHundredths = (int) (this.lastBottomDepth / 30.48f * 100);
            unitStr = res.getString(R.string.unit_foot);
        }
        else if (depthUnit == 2) {
            // A fathom is six feet: 914 cm gives 914 / 182.88 * 100 = 499 after truncation, shown
            // as "4." and "9".
            depthHundredths = (int) (this.lastBottomDepth / (6 * 30.48f) * 100);
            unitStr = res.getString(R.string.unit_fathom);
        }
        else {
            // in metres
            depthHundredths = this.lastBottomDepth;
            unitStr = res.getString(R.string.unit_meter);
        }

        // Negative input, including the -1 that callers pass for a lost bottom or a disconnect,
        // shows placeholder dashes but still shows the unit name.
        if (depthCm < 0) {
            bottomMain.setText("--.");
            bottomFrac.setText("-");
            bottomUnit.setText(unitStr);
        } else {

            // Both parts truncate: in metres, 457 hundredths show as "4." and "5", and the last
            // digit is dropped without rounding.
            int numberPart = depthHundredths / 100;
            int fracPart = (depthHundredths % 100) / 10;

            bottomMain.setText(numberPart + ".");
            bottomFrac.setText("" + fracPart);
            bottomUnit.setText(unitStr);
        }


    }

    /**
     * On small devices only, switches the screen between its normal layout and a layout for a
     * trace settings dialog. With restore false it hides the action bar and makes room for the
     * dialog of the given trace type. With restore true it shows the bar, returns to the saved
     * view configuration and clears both settings-shown flags. Larger devices are left unchanged.
     */
    void applyFullscreenLayout(int traceType, boolean restore) {
        if (DisplayUtils.isSmallDevice(this.getApplicationContext())) {
            // The theme's action bar height in pixels is read so the landscape restore can push
            // the layout below the bar again; the styled attributes are recycled right after.
            TypedArray attrs = this.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            int actionBarHeight = (int) attrs.getDimension(0 /* index */, 0 /* defaultSize */);
            attrs.recycle();

            // Height measured before the bar is shown or hidden, and passed to the portrait task
            // below.
            int mainLayoutHeight = mainLayout.getHeight();

            if (restore) {
                getActionBar().show();
            } else {
                getActionBar().hide();
            }

            int orientation = DisplayUtils.getOrientation(getApplicationContext());

            if(Configuration.ORIENTATION_LANDSCAPE == orientation) {

                if (restore) {
                    // viewConfiguration still holds the user's choice, because the fullscreen
                    // branch switches with setViewConfiguration, which leaves the field and the
                    // preference untouched.
                    setViewConfigurationAndSave(viewConfiguration);
                    downvisionSettingsShown = false;
                    sonarSettingsShown = false;

                    ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
                    if(params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                        // The window requests an overlaying action bar in onCreate, so this top
                        // margin is what keeps the traces from being drawn under the visible bar.
                        marginParams.topMargin = actionBarHeight;
                    }

                    mainLayout.setLayoutParams(params);

                } else {
                    // Trace type 0 is sonar and shows the sonar-only view; any other type shows
                    // the downvision-only view.
                    if (traceType == 0) {
                        // Uses setViewConfiguration rather than setViewConfigurationAndSave, so
                        // the saved choice survives for the restore branch.
                        setViewConfiguration(1);
                        sonarSettingsShown = true;
                    } else {
                        setViewConfiguration(0);
                        downvisionSettingsShown = true;
                    }
                    ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
                    if(params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                        // A zero margin lets the single trace use the space the hidden bar freed.
                        marginParams.topMargin = 0;
                    }
                    mainLayout.setLayoutParams(params);
                }

            }
            else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                if (restore) {
                    // Undoes the shift and the fixed height that the delayed portrait layout task
                    // may have set.
                    mainLayout.setTranslationY(0);
                    // restore to original size
                    ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mainLayout.setLayoutParams(params);
                    setViewConfigurationAndSave(viewConfiguration);
                    downvisionSettingsShown = false;
                    sonarSettingsShown = false;
                } else {
                    // The portrait rearrangement runs 300 ms later through a new handler on the
                    // current thread, using the height captured before the bar was hidden.
                    new Handler().postDelayed(new SettingsLayoutTask(this, mainLayoutHeight, traceType), 300);
                }
            }
        }
    }

    /**
     * Restores session state from the bundle written in onSaveInstanceState; with a null bundle
     * only the bottom readout is refreshed from the field defaults. It must run after onCreate has
     * looked up the views, because it sets button visibilities and trace parameters.
     */
    private void restoreState(Bundle savedState) {
        if (savedState != null) {
            // A missing tab key gives -1 rather than the field default 0.
            this.sonarTab = savedState.getInt("sonar_tab", -1);

            this.disconnected = savedState.getBoolean("disconnected");
            this.noSonarWarningShown = savedState.getBoolean("no_sonar_warning_shown");
            this.lowVoltWarningShown = savedState.getBoolean("low_volt_warning_shown");
            this.swUpdateWarningShown = savedState.getBoolean("sw_update_warning_shown");

            this.sonarSettingsShown = savedState.getBoolean("sonar_settings_shown");
            this.downvisionSettingsShown = savedState.getBoolean("downvision_settings_shown");

            this.lastBottomDepth = savedState.getInt("last_bottom_depth");
            // getByte returns 0 for a missing key, which would mean feet; onSaveInstanceState
            // writes this key on every save.
            this.depthUnit = savedState.getByte("unit");

            this.downvisionPingConfigIndex = savedState.getInt("ping_config_index");
            this.sonarPingConfigIndex = savedState.getInt("sonar_ping_config_index");
            this.tracePausedOnRestore = savedState.getBoolean("trace_paused");
            this.viewConfiguration = savedState.getInt("view_configuration", 0);

            // Visibilities are stored as the raw View constants, so GONE, VISIBLE and INVISIBLE
            // come back exactly as they were saved.
            int visibilityInt = savedState.getInt("sonar_trace_settings_button_visible", View.GONE);
            sonarSettingsButton.setVisibility(visibilityInt);

            visibilityInt = savedState.getInt("downvision_trace_settings_button_visible", View.GONE);
            downvisionSettingsButton.setVisibility(visibilityInt);

            // restore last drawn column
            long drawnColumn = savedState.getLong("drawn_column", -1);

            // Trace transforms are restored only when a drawn column was saved. Both traces get
            // the same drawn column, because only the downvision trace's column is saved.
            if (drawnColumn > -1) {

                // restore transforms for downvision view
                TraceViewParameters parameters = new TraceViewParameters();
                parameters.drawnColumn = drawnColumn;
                // Float fields missing from the bundle arrive as NaN, and integer ones as -1.
                parameters.zoom = savedState.getFloat("speed_factor", Float.NaN);
                parameters.verticalOffset = savedState.getFloat("y_offset", Float.NaN);
                parameters.verticalScale = savedState.getFloat("y_scale", Float.NaN);
                parameters.oldDepthStart = savedState.getInt("old_start", -1);
                parameters.oldDepthRange = savedState.getInt("old_range", -1);
                parameters.trackBottom = savedState.getBoolean("value_downvision_track_bottom");
                parameters.scaleToBottom = savedState.getBoolean("value_downvision_scale_to_bottom");

                downvisionTraceView.setParameters(parameters);

                // A new parameters object is built for the sonar trace, because the first one has
                // already been handed to the downvision view.
                parameters = new TraceViewParameters();
                parameters.drawnColumn = drawnColumn;
                parameters.zoom = savedState.getFloat("sonar_speed_factor", Float.NaN);
                parameters.verticalOffset = savedState.getFloat("sonar_y_offset", Float.NaN);
                parameters.verticalScale = savedState.getFloat("sonar_y_scale", Float.NaN);
                parameters.oldDepthStart = savedState.getInt("sonar_old_start", -1);
                parameters.oldDepthRange = savedState.getInt("sonar_old_range", -1);
                parameters.trackBottom = savedState.getBoolean("value_sonar_track_bottom");
                parameters.scaleToBottom = savedState.getBoolean("value_sonar_scale_to_bottom");

                sonarTraceView.setParameters(parameters);
            }
        }

        // restore last bottom depth display text.
        updateBottomDepthDisplay(this.lastBottomDepth, this.depthUnit);
    }

    /**
     * Handles message 202, which is sent when a trace's layout changes: arg1 is the visible length
     * and arg2 the sending trace type. The scrollbar takes the length only from a trace that is
     * showing; then the zoom panels, the a-scope box and all margins are resized to the current
     * trace widths.
     */
    private void updateTraceLayout(Message msg) {
        boolean downvisionVisible = downvisionTraceView.getVisibility() == View.VISIBLE;
        boolean sonarVisible = sonarTraceView.getVisibility() == View.VISIBLE;


        // arg2 is 1 for downvision and 0 for sonar; a message from a hidden trace leaves the
        // scrollbar length unchanged.
        if (msg.arg2 == 1 && downvisionVisible) {
            historyScrollbar.setVisibleLength(msg.arg1);
        } else if (msg.arg2 == 0 && sonarVisible) {
            historyScrollbar.setVisibleLength(msg.arg1);
        }

        int visibility = isDownvisionZoomVisible() ? View.VISIBLE : View.GONE;
        downvisionZoomRuler.setVisibility(visibility);
        downvisionZoomBox.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            // The zoom box and the zoom ruler share one width, 15% of the trace width: a 720 px
            // trace gives 108 px.
            int width = (int) (this.downvisionTraceView.getWidth() * sideWidthFraction);
            ViewGroup.LayoutParams params = this.downvisionZoomBox.getLayoutParams();
            params.width = width;
            this.downvisionZoomBox.setLayoutParams(params);
            params = this.downvisionZoomRuler.getLayoutParams();
            params.width = width;
            this.downvisionZoomRuler.setLayoutParams(params);
        }

        visibility = isSonarZoomVisible() ? View.VISIBLE : View.GONE;
        sonarZoomRuler.setVisibility(visibility);
        sonarZoomBox.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            int width = (int) (this.sonarTraceView.getWidth() * sideWidthFraction);
            ViewGroup.LayoutParams params = this.sonarZoomBox.getLayoutParams();
            params.width = width;
            this.sonarZoomBox.setLayoutParams(params);
            params = this.sonarZoomRuler.getLayoutParams();
            params.width = width;
            this.sonarZoomRuler.setLayoutParams(params);

        }

        // These come after the widths are set, since the margins are derived from the same trace
        // width.
        updateAScopeBox();

        updateScrollbarMargins();
    }

    /**
     * Unpauses whichever trace is paused and updates the pause and fast-forward buttons; opening a
     * settings dialog calls this so the traces keep running behind the dialog.
     */
    private void resumeTraces(View view) {
        if (downvisionTraceView.isPaused()) {
            downvisionTraceView.setTracePaused(false);
        }

        if (sonarTraceView.isPaused()) {
            sonarTraceView.setTracePaused(false);
        }

        updatePauseButton();
    }

    /**
     * Paused state read from the bundle; onResume applies it once to both traces and then clears
     * it.
     */
    private boolean tracePausedOnRestore = false;

    /**
     * Handles message 203 by setting the scrollbar's visible end and total length in columns
     * relative to the history start. The downvision trace is used when visible, otherwise the
     * sonar trace. With start 5000, drawn column 5600 and last data column 6000, the visible end
     * is 600 and the total is 1000.
     */
    private void updateHistoryScrollbar(Message msg) {
        if (this.downvisionHistory != null && downvisionTraceView.getVisibility() == View.VISIBLE) {
            long startTime = this.downvisionHistory.getStartTime();
            long drawnColumn = downvisionTraceView.getDrawnColumn();
            long lastColumnWithData = downvisionTraceView.getLastColumn();
            historyScrollbar.setVisibleEnd(drawnColumn - startTime);
            historyScrollbar.setTotalLength(lastColumnWithData - startTime);
        } else if (this.sonarHistory != null && sonarTraceView.getVisibility() == View.VISIBLE) {
            long startTime = this.sonarHistory.getStartTime();
            long drawnColumn = sonarTraceView.getDrawnColumn();
            long lastColumnWithData = sonarTraceView.getLastColumn();
            historyScrollbar.setVisibleEnd(drawnColumn - startTime);
            historyScrollbar.setTotalLength(lastColumnWithData - startTime);
        }
    }

    /**
     * Handles message 300: arg2 names the source trace (0 sonar, 1 downvision), whose current view
     * parameters are passed to the other trace through addParameters.
     */
    private void syncTraceParameters(Message msg) {
        if (msg.arg2 == 0) { // copy sonar trace parameters to the downvision trace
            TraceViewParameters params = this.sonarTraceView.getTraceViewParameters();
            this.downvisionTraceView.addParameters(params);
        }

        if (msg.arg2 == 1) { // copy downvision trace parameters to the sonar trace
            TraceViewParameters params = this.downvisionTraceView.getTraceViewParameters();
            this.sonarTraceView.addParameters(params);
        }
    }

    /**
     * Only stores the choice; the displayed temperature changes on the next message 103, when
     * updateWaterTemperature reads the field.
     */
    private void setCelsius(boolean celsius) {
        this.celsius = celsius;
        this.getPreferences(MODE_PRIVATE)
                .edit()
                .putBoolean("celsius", this.celsius)
                .apply();


    }

    // things that must be initialized when the service is connected and we have all the data
    private void initializeFromService() {
        // Runs once the service holds device data, either directly from onServiceConnected or on
        // message 10. It wires both histories into the trace views and moves each trace so its
        // window starts no earlier than the history start. It then settles the units and
        // transducer offset, hands the service to any open dialog, runs the update and no-sonar
        // checks, and sets the view configuration and the buttons.
        sounderModel = sonarService.getDeviceInfo().getSounderType();

        this.downvisionHistory = this.sonarService.getDownvisionHistory();
        this.sonarHistory = this.sonarService.getSonarHistory();
        this.downvisionTraceView.setHistory(downvisionHistory);
        this.sonarTraceView.setHistory(sonarHistory);
        // pings are kept only once the histories exist; a trace task already running is left as it is
        this.sonarService.startTrace();

        // If the window would reach back before the history start, the trace is moved forward:
        // with start 1000, window 300 and drawn column 1100, 800 is below 1000, so the trace
        // scrolls to column 1300.
        long startTime = this.downvisionHistory.getStartTime();
        long traceWindowWidth = this.downvisionTraceView.getTraceWindowWidth();

        if (this.downvisionTraceView.getDrawnColumn() - traceWindowWidth < startTime) {
            this.downvisionTraceView.scrollToColumn(startTime + traceWindowWidth);
        }

        startTime = this.sonarHistory.getStartTime();
        traceWindowWidth = this.sonarTraceView.getTraceWindowWidth();

        if (this.sonarTraceView.getDrawnColumn() - traceWindowWidth < startTime) {
            this.sonarTraceView.scrollToColumn(startTime + traceWindowWidth);
        }

        SystemSettings systemSettings = this.sonarService.getSystemSettings();

        // -1 means neither the preferences nor the bundle held a unit, so the sounder's own unit
        // is adopted and stored under the same key that setDepthUnit uses.
        if (this.depthUnit == -1) {
            depthUnit = systemSettings.getDepthUnit();

            this.getPreferences(MODE_PRIVATE)
                    .edit()
                    .putInt("dpeth_units", this.depthUnit)
                    .commit();
            updateBottomDepthDisplay(lastBottomDepth, depthUnit);
        }

        downvisionMainRuler.setUnit(depthUnit);
        downvisionZoomRuler.setUnit(depthUnit);
        sonarMainRuler.setUnit(depthUnit);
        sonarZoomRuler.setUnit(depthUnit);

        // The rulers take the offset here, while the traces receive bottom depths with the offset
        // already subtracted in message 104.
        this.transducerOffset = this.sonarService.getSystemSettings().getTransducerOffset();
        this.downvisionMainRuler.setTransducerOffset(this.transducerOffset);
        this.downvisionZoomRuler.setTransducerOffset(this.transducerOffset);
        this.sonarMainRuler.setTransducerOffset(this.transducerOffset);
        this.sonarZoomRuler.setTransducerOffset(this.transducerOffset);

        this.downvisionTraceView.setUnit(depthUnit);
        this.sonarTraceView.setUnit(depthUnit);

        this.simulatorMode = systemSettings.getMode() == 2;

        this.simBlinkText.setVisibility(this.simulatorMode ? View.VISIBLE : View.GONE);
        // Starts the 108 blink loop: each 108 schedules the next one, and onPause removes any
        // pending one.
        this.uiHandler.sendMessageDelayed(this.uiHandler.obtainMessage(108), blinkInterval);

        // Textures are rebuilt now that the views have their histories.
        this.downvisionTraceView.recreateTextures(false);
        this.sonarTraceView.recreateTextures(false);

        // Dialogs found by tag can outlive a recreation of the activity. Each one is given the
        // current service, indices and display options, then asked to refetch its settings from
        // the sounder.
        SonarSettingsFragment downvisionSettingsFragment = (SonarSettingsFragment)
                getFragmentManager().findFragmentByTag("downvision_trace_settings");

        if (downvisionSettingsFragment != null) {
            downvisionSettingsFragment.setSounder(sonarService);
            downvisionSettingsFragment.setPingIndices(downvisionPingConfigIndex, sonarPingConfigIndex);
            downvisionSettingsFragment.setPalette(downvisionPalette);
            downvisionSettingsFragment.setShowDepthLines(depthLinesEnabled);
            downvisionSettingsFragment.selectTab(sonarTab);

            // refetch the settings and depth range from the service
            downvisionSettingsFragment.scheduleRefresh(true, true, true);
        }

        SonarSettingsFragment sonarSettingsFragment = (SonarSettingsFragment)
                getFragmentManager().findFragmentByTag("sonar_trace_settings");

        if (sonarSettingsFragment != null) {
            sonarSettingsFragment.setSounder(sonarService);
            sonarSettingsFragment.setPingIndices(downvisionPingConfigIndex, sonarPingConfigIndex);
            sonarSettingsFragment.setPalette(sonarPalette);
            sonarSettingsFragment.setShowDepthLines(depthLinesEnabled);
            sonarSettingsFragment.selectTab(sonarTab);
            sonarSettingsFragment.setShowAscopeLines(aScopeEnabled);

            // refetch the settings and depth range from the service
            sonarSettingsFragment.scheduleRefresh(true, true, true);
        }

        // The main settings dialog gets the new handler too, because the handler is replaced in
        // every onResume.
        MainSettingsFragment mainSettingsFragment = (MainSettingsFragment) getFragmentManager().findFragmentByTag("main_settings");

        if (mainSettingsFragment != null) {
            mainSettingsFragment.setHandler(this.uiHandler);
            mainSettingsFragment.setSonarService(this.sonarService);
            mainSettingsFragment.setCelsius(this.celsius);
            mainSettingsFragment.onSystemSettingsUpdated();
        }


        TransducerDepthFragment transducerDepthSettingsFragment =
                (TransducerDepthFragment) getFragmentManager().findFragmentByTag("trans_depth");

        if (transducerDepthSettingsFragment != null) {
            // mainSettingsFragment may be null here when that dialog is not open.
            transducerDepthSettingsFragment.setSources(mainSettingsFragment, sonarService);
            transducerDepthSettingsFragment.updateDisplay();
        }

        AboutFragment aboutFragment = (AboutFragment) getFragmentManager().findFragmentByTag("about");

        if (aboutFragment != null) {
            aboutFragment.setSonarService(sonarService);
            aboutFragment.updateVersionViews();
        }

        NoSonarWarningFragment noSonarWarning =
                (NoSonarWarningFragment) getFragmentManager().findFragmentByTag("no_sonar_warning");

        if (noSonarWarning != null) {
            noSonarWarning.setHandler(uiHandler);
        }

        // Both checks run once the service is set, and their shown flags limit each warning to one
        // showing per session.
        checkSoftwareUpdate();
        checkNoSonar();

        // set correct view configuration
        if (this.sounderModel == Product.WiFish) {
            // a wi-fish sounder shows only the downvision trace
            setViewConfigurationAndSave(0);
        }
        else if(!sonarSettingsShown && !downvisionSettingsShown) {
            // Other sounders return to the saved configuration unless a fullscreen settings layout
            // is in place.
            setViewConfigurationAndSave(this.viewConfiguration);
        }

        updateSettingsButtons();
    }

    /**
     * Warns once per session when a Dragonfly4 or Dragonfly5 runs software older than the version
     * in the app's string resources, unless the user has chosen not to be asked again. Major
     * versions are compared first and minor versions only when the majors are equal: a lower
     * major, or the same major with a lower minor, counts as outdated, and any higher major passes
     * whatever its minor.
     */
    private void checkSoftwareUpdate() {
        boolean dontAskAboutUpdate = this.getPreferences(Context.MODE_PRIVATE).getBoolean("software_update_dialog_dismiss", false);

        Product model = sonarService.getDeviceInfo().getSounderType();

        // Integer.parseInt throws NumberFormatException if either resource string is not a plain
        // integer.
        int swMajor = Integer.parseInt(getString(R.string.supported_software_major_version));
        int swMinor = Integer.parseInt(getString(R.string.supported_software_minor_version));

        // The sounder reports its version as bytes, which widen to int for the comparisons below.
        byte softwareVersionMajor = sonarService.getSystemStatus().getSoftwareVersionMajor();
        byte softwareVersionMinor = sonarService.getSystemStatus().getSoftwareVersionMinor();

        boolean updated = true;


        if (softwareVersionMajor < swMajor) {
            updated = false;
        } else if (softwareVersionMajor == swMajor && softwareVersionMinor < swMinor) {
            updated = false;
        }

        boolean outdatedSw = updated == false;
        boolean dragonfly = model == Product.Dragonfly4 || model == Product.Dragonfly5;

        if (dragonfly && outdatedSw && !dontAskAboutUpdate && !swUpdateWarningShown) {
            this.showSoftwareUpdateWarning();
            this.swUpdateWarningShown = true;
        }
    }

    /**
     * Warns once when a Dragonfly's sonar ping configuration has no samples, unless the user
     * ticked not to be warned again (message 109).
     */
    private void checkNoSonar() {
        boolean dontWarn = getPreferences(MODE_PRIVATE).getBoolean("no_sonar_dismiss", false);
        boolean dragonfly = sounderModel == Product.Dragonfly4 || sounderModel == Product.Dragonfly5;

        // hasSamples is checked on the sonar ping configuration only.
        if (dragonfly && !sonarService.getPingParameters().hasSamples(sonarPingConfigIndex)
                && !dontWarn && !noSonarWarningShown) {
            NoSonarWarningFragment warning = new NoSonarWarningFragment();
            warning.setHandler(uiHandler);
            warning.show(getFragmentManager(), "no_sonar_warning");
            noSonarWarningShown = true;
        }
    }

    /**
     * update the water temperature display
     */
    private void updateWaterTemperature() {
        // Called on message 103. The sounder sends hundredths of a degree Celsius; -32768 marks a
        // missing reading and shows dashes.
        TextView tempMainView = (TextView) findViewById(R.id.water_temp);
        TextView tempFractionView = (TextView) findViewById(R.id.water_temp_frac);
        TextView tempUnitView = (TextView) findViewById(R.id.water_temp_unit);

        short temperatureHundredths = sonarService.getEnvironmentMessage().getWaterTemperature();


        if (temperatureHundredths == -32768) {
            tempMainView.setText("--.");
            tempFractionView.setText("-");
            tempUnitView.setText("--");
        } else {
            // Whole degrees plus one truncated decimal: 1875 gives 18 and 7.
            int numberPart = temperatureHundredths / 100;
            int fracPart = (temperatureHundredths - numberPart * 100) % 100 / 10;

            if (celsius == false) { // fahrenheit
                // Fahrenheit is computed from the already truncated Celsius value and rounded to
                // one decimal: 18.7 °C becomes 65.66, shown as 65 and .7.
                float temp = fracPart / 10f + numberPart;
                temp = temp * 9 / 5f + 32;
                numberPart = (int) temp;
                fracPart = Math.round((temp - numberPart) * 10);
                // Rounding can reach ten tenths; for example 65.96 rounds to 10, which is carried
                // into the whole part as 66.0.
                if (fracPart == 10) {
                    numberPart += 1;
                    fracPart = 0;
                }
            }

            tempMainView.setText(String.valueOf(numberPart));
            tempFractionView.setText("." + String.valueOf(fracPart));
            // Index 1 of the unit names array is the Celsius name and index 0 the Fahrenheit one.
            tempUnitView.setText(getResources().getTextArray(R.array.temp_unit_names)[celsius ? 1 : 0]);
        }
    }

    /**
     * update the depth rulers from the detail traces
     */
    private void updateDepthRulers() {
        // Copies each trace's main range and zoom window, in centimetres, into its rulers; message
        // 106 and setDepthUnit call it.
        int downvisionStartCentimeters = downvisionTraceView.getDepthStart();
        int downvisionRangeCentimeters = downvisionTraceView.getDepthRange();
        int zoomDepthStart = downvisionTraceView.getZoomWindowDepthStart();
        int zoomDepthRange = downvisionTraceView.getZoomWindowDepthRange();

        // When the zoom window overlaps the main range, the main ruler gets -1 depth lines and the
        // trace draws a zoom overlay instead. Otherwise the trace's own depth-line count is used
        // and no overlay is drawn.
        boolean overlap = IntervalUtils.overlaps(downvisionStartCentimeters, zoomDepthStart, downvisionRangeCentimeters, zoomDepthRange);

        int downvisionDepthLines = overlap ? -1 : downvisionTraceView.getDepthLines();


        downvisionMainRuler.setRange(downvisionStartCentimeters, downvisionRangeCentimeters, downvisionDepthLines);
        downvisionZoomRuler.setRange(zoomDepthStart, zoomDepthRange, downvisionTraceView.getZoomDepthLines());

        downvisionTraceView.setDrawZoomOverlay(overlap);

        // sonar trace
        int sonarStartCentimeters = sonarTraceView.getDepthStart();
        int sonarRangeCentimeters = sonarTraceView.getDepthRange();
        int sonarZoomDepthStart = sonarTraceView.getZoomWindowDepthStart();
        int sonarZoomDepthRange = sonarTraceView.getZoomWindowDepthRange();

        boolean sonarOverlap = IntervalUtils.overlaps(sonarStartCentimeters, sonarZoomDepthStart, sonarRangeCentimeters, sonarZoomDepthRange);
        int sonarDepthLines = sonarOverlap ? -1 : sonarTraceView.getDepthLines();

        sonarMainRuler.setRange(sonarStartCentimeters, sonarRangeCentimeters, sonarDepthLines);
        sonarZoomRuler.setRange(sonarZoomDepthStart, sonarZoomDepthRange, sonarTraceView.getZoomDepthLines());
        sonarTraceView.setDrawZoomOverlay(sonarOverlap);
    }

    /**
     * A zoom panel counts as visible only if its trace is showing, so a hidden trace's zoom never
     * takes layout space.
     */
    private boolean isDownvisionZoomVisible() {
        boolean shown = downvisionTraceView.getVisibility() == View.VISIBLE;
        return downvisionTraceView.isZoomVisible() && shown;
    }

    private boolean isSonarZoomVisible() {
        boolean shown = sonarTraceView.getVisibility() == View.VISIBLE;
        return sonarTraceView.isZoomVisible() && shown;
    }

    /**
     * Width of the trace that drives the margins: the downvision width whenever that trace is
     * showing, otherwise the sonar width, otherwise 0, which makes every proportional margin 0.
     */
    private int getVisibleTraceWidth() {
        boolean downvisionVisible = downvisionTraceView.getVisibility() == View.VISIBLE;
        boolean sonarTraceVisible = sonarTraceView.getVisibility() == View.VISIBLE;
        int areaWidth = 0;

        if (downvisionVisible && sonarTraceVisible) {
            areaWidth = downvisionTraceView.getWidth();
        } else if (downvisionVisible) {
            areaWidth = downvisionTraceView.getWidth();
        } else if (sonarTraceVisible) {
            areaWidth = sonarTraceView.getWidth();
        }

        return areaWidth;
    }

    /**
     * Places the scrollbar, the fast-forward button, the rulers and the zoom boxes around the zoom
     * panels and the a-scope box. When neither is shown, the scrollbar and fast-forward button
     * take a fixed default margin and the main rulers none; otherwise margins are proportional to
     * the visible trace width. The first branch leaves the zoom ruler and zoom box margins as they
     * were.
     */
    private void updateScrollbarMargins() {
        int trackAreaWidth = getVisibleTraceWidth();
        boolean sonarZoomVisible = isSonarZoomVisible();
        boolean downvisionZoomVisible = isDownvisionZoomVisible();

        boolean zoomVisible = sonarZoomVisible || downvisionZoomVisible;
        int newRightMargin = 0;

        RelativeLayout.LayoutParams scrollbarLayoutParams = (RelativeLayout.LayoutParams) historyScrollbar.getLayoutParams();
        RelativeLayout.LayoutParams fastFwdLayoutParams = (RelativeLayout.LayoutParams) fastForwardButton.getLayoutParams();
        RelativeLayout.LayoutParams sonarMainRulerLayoutParams = (RelativeLayout.LayoutParams) sonarMainRuler.getLayoutParams();
        RelativeLayout.LayoutParams sonarZoomRulerLayoutParams = (RelativeLayout.LayoutParams) sonarZoomRuler.getLayoutParams();
        RelativeLayout.LayoutParams sonarZoomBoxLayoutParams = (RelativeLayout.LayoutParams) sonarZoomBox.getLayoutParams();

        RelativeLayout.LayoutParams downvisionMainRulerLayoutParams = (RelativeLayout.LayoutParams) downvisionMainRuler.getLayoutParams();
        RelativeLayout.LayoutParams downvisionZoomRulerLayoutParams = (RelativeLayout.LayoutParams) downvisionZoomRuler.getLayoutParams();
        RelativeLayout.LayoutParams downvisionZoomBoxLayoutParams = (RelativeLayout.LayoutParams) downvisionZoomBox.getLayoutParams();

        if(!zoomVisible && !aScopeEnabled) {
            // no traces are visible and ascope disabled, set default right margin
            newRightMargin = (int) getResources().getDimension(R.dimen.scrollbar_default_right_margin);
            scrollbarLayoutParams.rightMargin = newRightMargin;
            fastFwdLayoutParams.rightMargin = newRightMargin;

            // make ruler take entire space
            sonarMainRulerLayoutParams.rightMargin = 0;

            // downvision main ruler
            downvisionMainRulerLayoutParams.rightMargin = 0;
        } else {
            // With a 1000 px trace, zoom shown and the a-scope on, the side margin is 150 and the
            // a-scope margin 80. The sonar main ruler gets 230 and its zoom ruler and box 80,
            // while the scrollbar gets 150 plus a fixed extra, and another 80 in configuration 1.
            int sideTracesMargin = zoomVisible ?
                    (int) (sideWidthFraction * trackAreaWidth)
                    : 0;

            int ascopeMargin = aScopeEnabled ?
                    (int) (ascopeWidthFraction * trackAreaWidth)
                    : 0;

            int sideMargin = sideTracesMargin;

            sideMargin += (int) getResources().getDimension(R.dimen.scrollbar_additional_right_margin);
            if(viewConfiguration == 1) {
                sideMargin += ascopeMargin;
            }
            scrollbarLayoutParams.rightMargin = sideMargin;
            fastFwdLayoutParams.rightMargin = sideMargin;

            // sonar ruler
            sonarMainRulerLayoutParams.rightMargin = sideTracesMargin + ascopeMargin;
            sonarZoomRulerLayoutParams.rightMargin = ascopeMargin;
            sonarZoomBoxLayoutParams.rightMargin = ascopeMargin;

            // downvision main ruler
            downvisionMainRulerLayoutParams.rightMargin = sideTracesMargin;

            int displayOrientation = DisplayUtils.getOrientation(getApplicationContext());

            // Only portrait with both traces shifts the downvision panels by the a-scope width; in
            // any other case the downvision zoom panels sit at the right edge.
            if(Configuration.ORIENTATION_PORTRAIT == displayOrientation
                    && viewConfiguration == 2) {
                downvisionMainRulerLayoutParams.rightMargin += ascopeMargin;
                downvisionZoomBoxLayoutParams.rightMargin = ascopeMargin;
                downvisionZoomRulerLayoutParams.rightMargin = ascopeMargin;
            } else {
                downvisionZoomBoxLayoutParams.rightMargin = 0;
                downvisionZoomRulerLayoutParams.rightMargin = 0;
            }
        }

        // apply layout updates
        historyScrollbar.setLayoutParams(scrollbarLayoutParams);
        fastForwardButton.setLayoutParams(fastFwdLayoutParams);
        sonarMainRuler.setLayoutParams(sonarMainRulerLayoutParams);
        sonarZoomRuler.setLayoutParams(sonarZoomRulerLayoutParams);
        sonarZoomBox.setLayoutParams(sonarZoomBoxLayoutParams);

        downvisionMainRuler.setLayoutParams(downvisionMainRulerLayoutParams);
        downvisionZoomRuler.setLayoutParams(downvisionZoomRulerLayoutParams);
        downvisionZoomBox.setLayoutParams(downvisionZoomBoxLayoutParams);
    }

    /**
     * The a-scope box shows only when the a-scope is enabled, and its width is 8% of the sonar
     * trace width.
     */
    private void updateAScopeBox() {
        ascopeZoomBox.setVisibility(aScopeEnabled ? View.VISIBLE : View.GONE);

        if (aScopeEnabled) {
            ViewGroup.LayoutParams params = ascopeZoomBox.getLayoutParams();
            params.width = (int) (sonarTraceView.getWidth() * ascopeWidthFraction);
            ascopeZoomBox.setLayoutParams(params);
        }

    }

    /**
     * Shows the play image when either trace is paused and the pause image otherwise; the
     * fast-forward button is visible only while paused.
     */
    private void updatePauseButton() {
        ImageButton pauseButton = (ImageButton) findViewById(R.id.action_bar_pause);
        boolean paused = downvisionTraceView.isPaused() || sonarTraceView.isPaused();
        int img = paused ? R.drawable.play_selector : R.drawable.pause_selector;
        pauseButton.setImageDrawable(getResources().getDrawable(img));

        if (paused) {
            fastForwardButton.setVisibility(View.VISIBLE);
        } else {
            fastForwardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uses reflection to set ViewConfiguration's private field sHasPermanentMenuKey to false,
     * after which the system reports no hardware menu key. Any failure, such as the field not
     * existing, is printed and ignored.
     */
    private void hidePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField(
                    "sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shuts the service down when it is bound, then closes the activity; the back button also
     * comes here.
     */
    public void exitActivity() {
        if (sonarService != null) {
            sonarService.shutdown();
        }

        finish();
    }

    /**
     * Shows one or both traces for the values 0, 1 and 2, and throws IllegalArgumentException for
     * any other value. A trace that goes from GONE to visible has its textures recreated and its
     * ruler shown, and the other trace is asked to lay out again because its space changes. This
     * method neither stores the value in the field nor saves it.
     */
    public void setViewConfiguration(int viewSetting) {

        this.sonarTraceView.setViewConfiguration(viewSetting);
        this.downvisionTraceView.setViewConfiguration(viewSetting);

        if (1 == viewSetting) {
            tracesSeparator.setVisibility(View.GONE);
            downvisionTraceView.setVisibility(View.GONE);
            downvisionMainRuler.setVisibility(View.GONE);
            downvisionSettingsButton.setVisibility(View.GONE);

            // The show steps run only when the trace was GONE, so applying the same configuration
            // again does not recreate textures.
            if (sonarTraceView.getVisibility() == View.GONE) {
                sonarTraceView.setVisibility(View.VISIBLE);
                sonarTraceView.recreateTextures(true);
                sonarMainRuler.setVisibility(View.VISIBLE);
                downvisionTraceView.requestLayout();
            }
        } else if (0 == viewSetting) {
            tracesSeparator.setVisibility(View.GONE);
            sonarTraceView.setVisibility(View.GONE);
            sonarMainRuler.setVisibility(View.GONE);
            sonarSettingsButton.setVisibility(View.GONE);

            if (downvisionTraceView.getVisibility() == View.GONE) {
                downvisionTraceView.setVisibility(View.VISIBLE);
                downvisionTraceView.recreateTextures(true);
                downvisionMainRuler.setVisibility(View.VISIBLE);
                sonarTraceView.requestLayout();
            }
        } else if (2 == viewSetting) {
            tracesSeparator.setVisibility(View.VISIBLE);

            if (downvisionTraceView.getVisibility() == View.GONE) {
                downvisionTraceView.setVisibility(View.VISIBLE);
                downvisionTraceView.recreateTextures(true);
                downvisionMainRuler.setVisibility(View.VISIBLE);
                sonarTraceView.requestLayout();
            }

            if (sonarTraceView.getVisibility() == View.GONE) {
                sonarTraceView.setVisibility(View.VISIBLE);
                sonarTraceView.recreateTextures(true);
                sonarMainRuler.setVisibility(View.VISIBLE);
                downvisionTraceView.requestLayout();
            }
        } else {
            throw new IllegalArgumentException("Invalid view configuration value: " + viewSetting);
        }

    }

    /**
     * traceTypeCode 1 sets the downvision palette and 0 the sonar palette, each stored in
     * preferences; any other code changes nothing. The null checks allow calls before onCreate has
     * found the views.
     */
    public void setPalette(int palette, int traceTypeCode) {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (traceTypeCode == 1) {
            downvisionPalette = palette;
            prefs.edit().putInt("downvision_palette", downvisionPalette).apply();
            if (downvisionTraceView != null) {
                downvisionTraceView.setPaletteIndex(downvisionPalette);
            }
        } else if (traceTypeCode == 0) {
            sonarPalette = palette;

            prefs.edit().putInt("sonar_palette", sonarPalette).apply();
            if (sonarTraceView != null) {
                sonarTraceView.setPaletteIndex(sonarPalette);
            }
        }
    }

    /**
     * value is the scrollbar position in columns from the history start, and both traces scroll to
     * their start plus value so they stay at the same offset. The traces are paused unless the
     * visible trace (downvision first) reports it is at its last column, so dragging back into
     * history stops live scrolling and dragging to the end resumes it.
     */
    @Override
    public void onHistoryScrolled(long value) {
        boolean atLastColumn;
        downvisionTraceView.scrollToColumn(downvisionHistory.getStartTime() + value);
        sonarTraceView.scrollToColumn(sonarHistory.getStartTime() + value);

        if (downvisionTraceView.getVisibility() == View.VISIBLE) {
            atLastColumn = downvisionTraceView.isLastColumn(0);
        } else if (sonarTraceView.getVisibility() == View.VISIBLE) {
            atLastColumn = sonarTraceView.isLastColumn(0);
        } else {
            atLastColumn = false;
        }

        downvisionTraceView.setTracePaused(!atLastColumn);
        sonarTraceView.setTracePaused(!atLastColumn);
    }

    /**
     * snapshot data for downvision view and sonar view
     */
    Bitmap downvisionSnapshot;
    Bitmap sonarSnapshot;
    boolean jpegSnapshots = true;

    /**
     * Called once per requested snapshot with the trace type: 1 for downvision, 0 for sonar. In
     * configuration 2 the save waits for the second bitmap; takeSnapshot clears both fields first,
     * so a bitmap left from an earlier snapshot is not counted.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, int traceViewType) {
        if (traceViewType == 1) {
            downvisionSnapshot = bitmap;
        } else if (traceViewType == 0) {
            sonarSnapshot = bitmap;
        }

        // wait until both snapshots are ready
        if (2 == viewConfiguration
                && !(downvisionSnapshot != null && sonarSnapshot != null)) {
            return;
        }

        Log.d(TAG, "onSnapshotReady()");
        // Files go into a snapshots folder under the public Pictures directory, which is created
        // if missing; if it cannot be created, the snapshot is dropped with an error log.
        String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        String basePath = rootPath + "/WiFish/snapshots";
        File baseDirectory = new File(basePath);

        if (!baseDirectory.exists()) {
            if (!baseDirectory.mkdirs()) {
                Log.e(TAG, "Could not create snapshots folder");
                return;
            }
        }

        Date time = Calendar.getInstance().getTime();
        // Names are a two-digit year, month and day, then hour, minute and second, so two
        // snapshots taken in the same second share a name; jpegSnapshots picks the extension.
        String timeString = new SimpleDateFormat("yyMMdd_HHmmss").format(time);
        String relativePath = timeString + (jpegSnapshots ? ".jpg" : ".png");
        String filePath = basePath + "/" + relativePath;
        // ScreenshotTask gets this activity and the path. runOnUiThread runs it at once when
        // called on the UI thread and posts it there from any other thread.
        runOnUiThread(new ScreenshotTask(this, filePath));
    }

    /**
     * Applies the depth-line option to all four rulers and stores it for the next onCreate.
     */
    public void setDrawLines(boolean drawLines) {
        this.depthLinesEnabled = drawLines;
        downvisionMainRuler.setDrawLines(depthLinesEnabled);
        downvisionZoomRuler.setDrawLines(depthLinesEnabled);
        sonarMainRuler.setDrawLines(depthLinesEnabled);
        sonarZoomRuler.setDrawLines(depthLinesEnabled);
        this.getPreferences(MODE_PRIVATE)
                .edit()
                .putBoolean("depth_lines", depthLinesEnabled)
                .apply();
    }

    public int getViewConfiguration() {
        return this.viewConfiguration;
    }

    /**
     * Stores the configuration in the field, the gesture container and the preferences, then
     * applies it. Temporary layouts that must not replace the user's choice call
     * setViewConfiguration alone.
     */
    public void setViewConfigurationAndSave(int viewConfiguration) {
        this.viewConfiguration = viewConfiguration;

        if (gestureContainer != null) {
            gestureContainer.setViewConfiguration(this.viewConfiguration);
        }

        this.getPreferences(MODE_PRIVATE)
                .edit()
                .putInt("view_configuration", this.viewConfiguration)
                .commit();
        setViewConfiguration(viewConfiguration);
    }

    /**
     * Stores the option, passes it to both traces and lays out the a-scope box and the margins
     * again; onResume calls it with the current value to reapply the layout.
     */
    public void setAScopeEnabled(boolean aScopeEnabled) {
        this.aScopeEnabled = aScopeEnabled;
        this.getPreferences(MODE_PRIVATE).edit()
                .putBoolean("ascope_lines", this.aScopeEnabled)
                .apply();

        this.sonarTraceView.setAScope(aScopeEnabled);
        this.downvisionTraceView.setAScope(aScopeEnabled);
        updateAScopeBox();
        updateScrollbarMargins();
    }

    /**
     * A WiFish gets only the main settings button, with the view switcher and both trace settings
     * buttons hidden. Other sounders get the view switcher in place of the main settings button,
     * and their trace settings buttons are left as they are.
     */
    public void updateSettingsButtons() {
        if (sounderModel == Product.WiFish) {
            settingsButton.setVisibility(View.VISIBLE);
            viewSwitcherButton.setVisibility(View.GONE);
            sonarSettingsButton.setVisibility(View.GONE);
            downvisionSettingsButton.setVisibility(View.GONE);
        } else {
            settingsButton.setVisibility(View.GONE);
            viewSwitcherButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from a trace settings dialog with its trace type; it restores the normal layout on
     * every call.
     */
    @Override
    public void onValueChanged(int traceType) {
        applyFullscreenLayout(traceType, true);
    }

    /**
     * Show the main settings view
     */
    public void showMainSettings() {
        // The simulator option is offered only for a WiFish.
        MainSettingsFragment fragment = MainSettingsFragment.newInstance();
        fragment.setHandler(uiHandler);
        fragment.setSonarService(sonarService);
        fragment.setCelsius(celsius);
        fragment.setSimulatorShown(this.sonarService.getDeviceInfo().getSounderType() == Product.WiFish);
        fragment.show(getFragmentManager(), "main_settings");
    }

    public void setSonarTab(int tab) {
        this.sonarTab = tab;
    }

    /**
     * Show the help view
     */
    public void showHelp() {
        HelpFragment.newInstance(sounderModel).show(getFragmentManager(), "help");
    }

    /**
     * Shows the about view
     */
    public void showAbout() {
        AboutFragment aboutFragment = AboutFragment.newInstance();
        aboutFragment.setSonarService(sonarService);
        aboutFragment.show(getFragmentManager(), "about");
    }

    public void showSoftwareUpdateWarning() {
        SoftwareUpdateWarningFragment fragment = SoftwareUpdateWarningFragment.newInstance();
        fragment.show(getFragmentManager(), "software_update_fragment");
    }

    /**
     * Dispatches every message from the service, the trace views and the dialogs by its what code.
     * Branches that return true mark the message as handled; the others fall through to return
     * false, which lets the Handler's own handleMessage run, and that does nothing for a plain
     * Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // 100: a dialog chose a new ping configuration, with arg1 as the index and arg2 as the
        // trace type (1 downvision, 0 sonar); the open dialog of that type gets both indices back.
        if (msg.what == 100) {
            int newIndex = msg.arg1;
            String dialogName = "";
            if (msg.arg2 == 1) {
                this.downvisionPingConfigIndex = newIndex;
                dialogName = "downvision_trace_settings";
            } else if (msg.arg2 == 0) {
                this.sonarPingConfigIndex = newIndex;
                dialogName = "sonar_trace_settings";
            }

            SonarSettingsFragment dialog = (SonarSettingsFragment) getFragmentManager().findFragmentByTag(dialogName);

            if (dialog != null) {
                dialog.setPingIndices(this.downvisionPingConfigIndex, this.sonarPingConfigIndex);
            }

            return true;
        }
        // forward completed message from service to ping settings fragment
        else if (msg.what == 101) {
            // 101: the service finished a ping settings change for channel arg2, and the matching
            // open dialog refreshes with its third flag false, unlike the full refresh in
            // initializeFromService.
            String dialogName = "";
            int channel = msg.arg2;
            if (channel == 1) {
                dialogName = "downvision_trace_settings";
            } else if (channel == 0) {
                dialogName = "sonar_trace_settings";
            }

            SonarSettingsFragment dialog = (SonarSettingsFragment) getFragmentManager().findFragmentByTag(dialogName);


            if (dialog != null) {
                dialog.scheduleRefresh(true, true, false);
            }

            return true;
        } else if (msg.what == 106) {
            updateDepthRulers();
        } else if (msg.what == 110) {
            // 110 and 111 carry the new value in obj as a boxed Byte and a boxed Boolean; unboxing
            // throws NullPointerException if obj is null.
            setDepthUnit((Byte) msg.obj);
        } else if (msg.what == 111) {
            setCelsius((Boolean) msg.obj);
        } else if (msg.what == 102) {
            Log.w(TAG, "SYSTEM SETTINGS UPDATED");
            MainSettingsFragment mainSettingsFragment =
                    (MainSettingsFragment) getFragmentManager().findFragmentByTag("main_settings");

            if (mainSettingsFragment != null) {
                mainSettingsFragment.onSystemSettingsUpdated();
            }

            // 102: besides refreshing the settings dialog, rereads the simulator mode and the
            // transducer offset, and updates the rulers only when the offset has changed.
            SystemSettings systemSettings = this.sonarService.getSystemSettings();
            this.simulatorMode = systemSettings.getMode() == 2;

            int serviceTransducerOffset = systemSettings.getTransducerOffset();

            if (serviceTransducerOffset != this.transducerOffset) {
                this.transducerOffset = serviceTransducerOffset;
                this.downvisionMainRuler.setTransducerOffset(this.transducerOffset);
                this.downvisionZoomRuler.setTransducerOffset(this.transducerOffset);
                this.sonarMainRuler.setTransducerOffset(this.transducerOffset);
                this.sonarZoomRuler.setTransducerOffset(this.transducerOffset);
            }

        } else if (msg.what == 103) {
            updateWaterTemperature();
            return true;
        } else if (msg.what == 104) {
            // 104: arg1 is the bottom depth in centimetres, and updates are limited to one per
            // second. A reading less than 1000 ms after the last accepted one is dropped: with one
            // reading every 200 ms, the readings at 0 and 1200 ms are used and those between are
            // ignored.
            int bottomDepthCm = msg.arg1;
            int transducerOffset = this.sonarService.getSystemSettings().getTransducerOffset();
            long t = System.currentTimeMillis();

            if (t - lastDepthUpdateTime > 1000) {
                lastDepthUpdateTime = t;

                // Integer.MIN_VALUE means no bottom was found. Instead of clearing the readout at
                // once, the service is asked to post message 105 after a delay of 6000, and only
                // when no such event is already pending.
                if (bottomDepthCm == Integer.MIN_VALUE) {
                    if (this.bottomDepthTimeout == null) {
                        this.bottomDepthTimeout =
                                this.sonarService.scheduleEvent(105, 6000);
                    }
                } else {
                    // A valid reading cancels any pending 105, so a brief loss never clears the
                    // readout.
                    if (this.bottomDepthTimeout != null) {
                        this.bottomDepthTimeout.cancel(true);
                        this.bottomDepthTimeout = null;
                    }

                    // Negative depths are clamped to 0.
                    this.lastBottomDepth = bottomDepthCm < 0 ? 0 : bottomDepthCm;

                    updateBottomDepthDisplay(lastBottomDepth, depthUnit);
                    // The readout shows the depth including the offset, while the traces get the
                    // depth below the transducer: with 500 cm and an offset of 30, the traces
                    // receive 470.
                    downvisionTraceView.setBottomDepth(lastBottomDepth - transducerOffset);
                    sonarTraceView.setBottomDepth(lastBottomDepth - transducerOffset);
                }
            }
        } else if (msg.what == 105) {
            // 105: the bottom stayed lost, so the stored depth is marked invalid and the readout
            // shows dashes.
            this.lastBottomDepth = Integer.MIN_VALUE; // invalid
            updateBottomDepthDisplay(-1, depthUnit);
        } else if (msg.what == 107) {
            SystemSettings systemSettings = this.sonarService.getSystemSettings();
            this.simulatorMode = systemSettings.getMode() == 2;
        } else if (msg.what == 108) {

            // 108: in simulator mode the label toggles between VISIBLE and INVISIBLE, which keeps
            // its space so the layout does not shift; outside simulator mode the label is GONE.
            // Each 108 schedules the next one 2000 ms later.
            if (this.simulatorMode) {
                boolean visible = this.simBlinkText.getVisibility() == View.VISIBLE;
                this.simBlinkText.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            } else {
                this.simBlinkText.setVisibility(View.GONE);
            }
            this.uiHandler.sendMessageDelayed(this.uiHandler.obtainMessage(108), blinkInterval);
        } else if (msg.what == 200) {
            // 200: restarts the trace task and redraws both traces; it is ignored before the
            // service is bound.
            if (sonarService != null) {
                sonarService.startTrace();
                downvisionTraceView.requestRender();
                sonarTraceView.requestRender();
            }
        } else if (msg.what == 201) {

            // 201: the pause state changed. The scrollbar shows only while paused, and while it
            // shows, the trace settings buttons are hidden.
            boolean tracePaused = downvisionTraceView.isPaused() || sonarTraceView.isPaused();
            int visibility = tracePaused ? View.VISIBLE : View.GONE;
            historyScrollbar.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
                sonarSettingsButton.setVisibility(View.GONE);
                downvisionSettingsButton.setVisibility(View.GONE);
            }

            updatePauseButton();
        } else if (msg.what == 203) {
            updateHistoryScrollbar(msg);
        } else if (msg.what == 300) {
            syncTraceParameters(msg);
        } else if (msg.what == 202) {
            updateTraceLayout(msg);
        } else if (msg.what == 10) {
            // 10: the service has connected to the sounder and holds its data.
            this.initializeFromService();
            return true;
        } else if (msg.what == 11 || msg.what == 12) {
            // 11 and 12: the link is lost. Blanks the temperature and bottom readouts and shows
            // the disconnect dialog once.
            if (!disconnected) {
                ((TextView) findViewById(R.id.water_temp)).setText("--.");
                updateBottomDepthDisplay(-1, depthUnit);
                DisconnectFragment.newInstance().show(getFragmentManager(), "disconnect");
                disconnected = true;
            }
        } else if (msg.what == 17) {
            // 17: returns to ConnectingActivity with skip_detect set and closes this activity.
            Intent intent = new Intent(this, ConnectingActivity.class);
            intent.putExtra("skip_detect", true);
            startActivity(intent);
            finish();
        } else if (msg.what == 13) {
            // 13: the link is back. disconnected is cleared only if the dialog is found, so when
            // the dialog is missing the flag stays set and later 11 or 12 messages show nothing
            // new.
            if (disconnected) {
                DisconnectFragment disconnectDialog = (DisconnectFragment)
                        getFragmentManager().findFragmentByTag("disconnect");
                if (disconnectDialog != null) {
                    disconnectDialog.dismiss();
                    disconnected = false;
                }
            }
        } else if (msg.what == 15) {
            // 15: low voltage. The warning is shown only when no such dialog is open and none has
            // been shown since the last 16.
            if (getFragmentManager().findFragmentByTag("low_volt") == null && !this.lowVoltWarningShown) {
                LowVoltageFragment low = LowVoltageFragment.newInstance();
                low.setUnitName(sonarService.getDeviceInfo().getSounderName());
                low.show(getFragmentManager(), "low_volt");
                this.lowVoltWarningShown = true;
            }
        } else if (msg.what == 16) {
            DialogFragment lowVoltDialog = (DialogFragment) getFragmentManager().findFragmentByTag("low_volt");

            if (lowVoltDialog != null) {
                lowVoltDialog.dismiss();
            }

            // 16: the voltage recovered. The flag is reset so a later drop warns again.
            this.lowVoltWarningShown = false;
        } else if (msg.what == 109) {
            // 109: the no-sonar dialog asked not to warn again, and the choice is stored for
            // checkNoSonar.
            getPreferences(MODE_PRIVATE).edit().putBoolean("no_sonar_dismiss", true).commit();
        }

        return false;
    }

    /**
     * Back closes the activity through exitActivity, which also shuts down the service.
     */
    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * Only the fast-forward button is registered with this listener. It unpauses both traces, and
     * updatePauseButton then hides the button.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fastforward) {
            downvisionTraceView.setTracePaused(false);
            sonarTraceView.setTracePaused(false);

            updatePauseButton();
        }
    }

    /**
     * Sets up the window and the views; the service is bound only later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestFeature must come before setContentView. The overlaying action bar is why
        // applyFullscreenLayout sets top margins.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // The service is started as well as bound later, so unbinding in onPause does not by
        // itself stop it; exitActivity asks it to shut down.
        Intent startupIntent = new Intent(this, SounderService.class);
        startService(startupIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_sonar_trace);

        wakeLock = new WakeLockHolder(getApplicationContext(), TAG);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            // A custom action bar layout replaces the standard title.
            View actionBarView = getLayoutInflater().inflate(R.layout.action_bar_sonar, null);
            actionBar.setCustomView(actionBarView);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            hidePermanentMenuKey();
        }

        // retrieve shared preferences
        // ======================
        this.downvisionPalette = getPreferences(MODE_PRIVATE).getInt("downvision_palette", 0);
        this.sonarPalette = getPreferences(MODE_PRIVATE).getInt("sonar_palette", 4);
        this.depthLinesEnabled = getPreferences(MODE_PRIVATE).getBoolean("depth_lines", false);
        this.aScopeEnabled = getPreferences(MODE_PRIVATE).getBoolean("ascope_lines", false);
        this.celsius = getPreferences(MODE_PRIVATE).getBoolean("celsius", false);
        this.viewConfiguration = getPreferences(MODE_PRIVATE).getInt("view_configuration", 2);
        // Preferences are read before the views are set up, so the rulers and the sonar trace get
        // these options when they are found below. The unit is stored as an int and narrowed to a
        // byte, with -1 marking that no unit is stored.
        this.depthUnit = (byte) getPreferences(MODE_PRIVATE).getInt("dpeth_units", -1);

        // initialize views
        // ======================
        this.tracesSeparator = findViewById(R.id.traces_separator);

        // downvision trace view
        this.downvisionTraceView = (SonarTraceView) findViewById(R.id.downvision_view);
        // The type codes 1 and 0 are the ones used in messages, in callbacks and in setPalette.
        this.downvisionTraceView.setTraceViewType(1);

        this.downvisionZoomBox = (ZoomBoxView) findViewById(R.id.downvision_zoom_box);
        this.downvisionMainRuler = (DepthRulerView) findViewById(R.id.downvision_main_ruler);
        this.downvisionMainRuler.setDrawLines(depthLinesEnabled);
        this.downvisionZoomRuler = (DepthRulerView) findViewById(R.id.downvision_zoom_ruler);
        this.downvisionZoomRuler.setDrawLines(depthLinesEnabled);

        this.sonarTraceView = (SonarTraceView) findViewById(R.id.sonar_view);
        this.sonarTraceView.setTraceViewType(0);
        this.sonarTraceView.setAScope(aScopeEnabled);
        this.sonarZoomBox = (ZoomBoxView) findViewById(R.id.sonar_zoom_box);
        this.sonarMainRuler = (DepthRulerView) findViewById(R.id.sonar_main_ruler);
        this.sonarMainRuler.setDrawLines(depthLinesEnabled);
        this.sonarZoomRuler = (DepthRulerView) findViewById(R.id.sonar_zoom_ruler);
        this.sonarZoomRuler.setDrawLines(depthLinesEnabled);

        this.ascopeZoomBox = (ZoomBoxView) findViewById(R.id.ascope_zoom_box);

        this.mainLayout = findViewById(R.id.trace_activity_main_layout);
        // history scrollbar
        this.historyScrollbar = (HistoryScrollbarView) findViewById(R.id.history_scroll);
        this.simBlinkText = (TextView) findViewById(R.id.sim_blink);
        this.fastForwardButton = (ImageButton) findViewById(R.id.fastforward);
        this.fastForwardButton.setVisibility(View.GONE);
        this.fastForwardButton.setOnClickListener(this);

        this.viewSwitcherButton = (ImageButton) findViewById(R.id.action_bar_view_switcher);
        this.sonarSettingsButton = (ImageButton) findViewById(R.id.sonar_view_settings);
        this.downvisionSettingsButton = (ImageButton) findViewById(R.id.downvision_view_settings);
        this.settingsButton = (ImageButton) findViewById(R.id.action_bar_settings);


        this.gestureContainer = (GestureContainer) findViewById(R.id.gesture_container);
        // The gesture container gets a controls listener and both traces.
        this.gestureContainer.setListeners(new ControlsVisibilityListener(this),
                this.sonarTraceView,
                this.downvisionTraceView);

        this.screenshotFeedbackView = findViewById(R.id.screenshot_feedback_view);

        fadeAnimation.setDuration(100);
        fadeAnimation.setAnimationListener(new AnimationVisibilityListener(this));

        // Runs after all views are found, because restoreState sets their visibility and trace
        // parameters.
        this.restoreState(savedInstanceState);

        // A global layout listener is added while the tree observer is alive, so layout-dependent
        // work can run once the views have sizes.
        if(this.gestureContainer.getViewTreeObserver().isAlive()) {
            this.gestureContainer.getViewTreeObserver().addOnGlobalLayoutListener(new SonarTraceLayoutListener(this));
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sonar_trace, menu);
        return true;
    }

    /**
     * Settings, help and about are handled here; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;

        if (id == R.id.action_settings) {
            showMainSettings();
        } else if (id == R.id.action_help) {
            showHelp();
        } else if (id == R.id.action_about) {
            showAbout();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Releases the wake lock, stops the blink loop, and detaches the service from the handler and
     * both traces before unbinding, so no service callback reaches the views of a paused activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
        // stop the simulator blink
        this.uiHandler.removeMessages(108);

        // cut off service from UI handler
        if (sonarService != null) {
            this.sonarService.setMainListener(null);
            this.sonarService.setAuxListener(null);
            this.sonarService.setHandler(null);
            this.sonarService.clearHandler(null);
        }

        // isChangingConfigurations tells a rotation apart from leaving the screen, and only
        // leaving is logged.
        if (!isChangingConfigurations()) {
            Log.d(TAG, "Activity away");
        }

        // disconnect from service
        unbindService(this);
    }


    /**
     * Acquires the wake lock, then builds a new handler and gives it to both traces before
     * binding, because onServiceConnected hands the same handler to the service.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        wakeLock.acquire();

        // re-register UI handler and scrollbar listener
        this.uiHandler = new Handler(this);
        this.downvisionTraceView.setUIHandler(this.uiHandler);
        this.sonarTraceView.setUIHandler(this.uiHandler);
        this.historyScrollbar.setListener(this);

        // The paused state saved before recreation is applied once to both traces.
        if (this.tracePausedOnRestore) {
            downvisionTraceView.setTracePaused(true);
            sonarTraceView.setTracePaused(true);
            this.tracePausedOnRestore = false;
        }

        downvisionTraceView.setPaletteIndex(downvisionPalette);
        sonarTraceView.setPaletteIndex(sonarPalette);


        // BIND_AUTO_CREATE creates the service if needed. A false result is only logged, and the
        // screen then stays without data.
        boolean success = bindService(new Intent(this, SounderService.class), this, Context.BIND_AUTO_CREATE);

        if (!success) {
            Log.e(TAG, "Could not bind the service!");
        }

        // Reapplies the a-scope option and lays out the margins again.
        setAScopeEnabled(aScopeEnabled);
    }

    /**
     * Saves the session flags, the display unit, both ping indices and each trace's view transform
     * for restoreState. The paused state and the drawn column come from the downvision trace only
     * and are applied to both traces on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");

        outState.putBoolean("trace_paused", downvisionTraceView.isPaused());
        outState.putLong("drawn_column", downvisionTraceView.getDrawnColumn());

        outState.putInt("sonar_tab", this.sonarTab);
        outState.putBoolean("disconnected", disconnected);
        outState.putBoolean("no_sonar_warning_shown", noSonarWarningShown);
        outState.putBoolean("low_volt_warning_shown", lowVoltWarningShown);
        outState.putBoolean("sonar_settings_shown", this.sonarSettingsShown);
        outState.putBoolean("downvision_settings_shown", this.downvisionSettingsShown);
        outState.putInt("last_bottom_depth", this.lastBottomDepth);
        outState.putByte("unit", this.depthUnit);
        outState.putInt("view_configuration", this.viewConfiguration);
        outState.putBoolean("sw_update_warning_shown", this.swUpdateWarningShown);
        outState.putInt("ping_config_index", downvisionPingConfigIndex);

        // downvision trace view transformation parameters
        outState.putFloat("speed_factor", downvisionTraceView.getSpeedFactor());
        outState.putFloat("y_offset", downvisionTraceView.getVerticalOffset());
        outState.putFloat("y_scale", downvisionTraceView.getVerticalScale());
        outState.putInt("old_start", downvisionTraceView.getOldDepthStart());
        outState.putInt("old_range", downvisionTraceView.getOldDepthRange());
        outState.putInt("downvision_trace_settings_button_visible", this.downvisionSettingsButton.getVisibility());

        outState.putBoolean("value_downvision_track_bottom", downvisionTraceView.getTrackBottom());
        outState.putBoolean("value_downvision_scale_to_bottom", downvisionTraceView.getScaleToBottom());


        outState.putInt("sonar_ping_config_index", sonarPingConfigIndex);
        // sonar trace view transformation parameters
        outState.putFloat("sonar_speed_factor", sonarTraceView.getSpeedFactor());
        outState.putFloat("sonar_y_offset", sonarTraceView.getVerticalOffset());
        outState.putFloat("sonar_y_scale", sonarTraceView.getVerticalScale());
        outState.putInt("sonar_old_start", sonarTraceView.getOldDepthStart());
        outState.putInt("sonar_old_range", sonarTraceView.getOldDepthRange());
        outState.putInt("sonar_trace_settings_button_visible", this.sonarSettingsButton.getVisibility());

        outState.putBoolean("value_sonar_track_bottom", sonarTraceView.getTrackBottom());
        outState.putBoolean("value_sonar_scale_to_bottom", sonarTraceView.getScaleToBottom());


        super.onSaveInstanceState(outState);
    }

    /**
     * uiHandler was created in onResume before bindService, so the service gets the current
     * handler. If the service already has data, the screen initialises now; otherwise connect is
     * called, and message 10 triggers initialisation later.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "Service connected");
        sonarService = ((LocalBinder) service).getService();
        sonarService.setHandler(uiHandler);
        sonarService.setMainListener(downvisionTraceView);
        sonarService.setAuxListener(sonarTraceView);

        if (sonarService.hasData()) {
            // already initialized
            initializeFromService();
        } else {
            sonarService.connect();
        }
    }

    /**
     * Only clears the reference. The system calls this when the service ends unexpectedly, not on
     * unbind.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.e(TAG, "Service disconnected");
        sonarService = null;
    }

    /**
     * Clears the content of both traces when the activity is no longer visible.
     */
    @Override protected void onStop() {
        downvisionTraceView.clearTraces();
        sonarTraceView.clearTraces();
        super.onStop();
    }

    // =====================================================================================
    // FRAGMENTS
    // =====================================================================================

    // OnClick handler for controls
    public void showDownVisionTraceSettings(View view) {
        // On small devices the dialog gets anchor 0 and the fullscreen layout is used; elsewhere
        // it is anchored to the tapped control.
        int anchorId = DisplayUtils.isSmallDevice(getApplicationContext()) ?
                0 : view.getId();

        SonarSettingsFragment fragment = SonarSettingsFragment.newInstance(
                anchorId,
                1,
                downvisionPingConfigIndex,
                sonarPingConfigIndex);

        fragment.setSounder(sonarService);
        fragment.setPalette(this.downvisionPalette);
        fragment.selectTab(sonarTab);
        fragment.show(getFragmentManager(), "downvision_trace_settings");
        // The traces are unpaused so they keep running behind the dialog, and then the
        // small-device layout is applied for trace type 1.
        resumeTraces(view);
        applyFullscreenLayout(1, false);
    }

    // OnClick handler for controls
    public void showSonarTraceSettings(View view) {
        int anchorId = DisplayUtils.isSmallDevice(getApplicationContext()) ?
                0 : view.getId();
        SonarSettingsFragment fragment = SonarSettingsFragment.newInstance(
                anchorId,
                0,
                downvisionPingConfigIndex,
                sonarPingConfigIndex);

        fragment.setSounder(sonarService);
        fragment.setPalette(this.sonarPalette);
        fragment.selectTab(sonarTab);
        fragment.show(getFragmentManager(), "sonar_trace_settings");
        // Same sequence as the downvision version, with trace type 0.
        resumeTraces(view);
        applyFullscreenLayout(0, false);
    }

    /**
     * The switcher dialog is anchored to a placeholder layout in the action bar.
     */
    public void showViewSwitcher(View view) {
        ViewSwitcherFragment switcherFragment = ViewSwitcherFragment.newInstance(R.id.actin_bar_dummy_layout);
        switcherFragment.show(getFragmentManager(), "view_switcher_dialog");
    }

    /**
     * Hides the overlay controls, clears the old bitmaps and asks the showing traces for new ones;
     * onBitmapLoaded saves the file once every expected bitmap has arrived.
     */
    public void takeSnapshot(View view) {
        downvisionSnapshot = null;
        sonarSnapshot = null;
        historyScrollbar.setVisibility(View.GONE);
        fastForwardButton.setVisibility(View.GONE);
        sonarSettingsButton.setVisibility(View.GONE);
        downvisionSettingsButton.setVisibility(View.GONE);

        if (viewConfiguration == 2) {
            downvisionTraceView.requestSnapshot(this);
            sonarTraceView.requestSnapshot(this);
        } else if (viewConfiguration == 0) {
            downvisionTraceView.requestSnapshot(this);
        } else if (viewConfiguration == 1) {
            sonarTraceView.requestSnapshot(this);
        }
    }

    /**
     * True when either trace is paused.
     */
    public boolean isPaused() {
        return downvisionTraceView.isPaused() || sonarTraceView.isPaused();
    }

    /**
     * The water temperature in hundredths of a degree Celsius as the sounder last sent it; -32768
     * when it sent none.
     */
    public short getWaterTemperature() {
        return sonarService.getEnvironmentMessage().getWaterTemperature();
    }

    /**
     * Returns the service's waypoint editor, passing on its WaypointException.
     */
    public WaypointEditor getWaypointEditor() throws WaypointException {
        return sonarService.getWaypointEditor();
    }

    /**
     * The new state is the opposite of the downvision trace's state and is applied to both traces,
     * so a mixed state ends with both paused or both running: a running downvision trace with a
     * paused sonar trace leaves both paused.
     */
    public void togglePause(View view) {
        boolean paused = !downvisionTraceView.isPaused();
        downvisionTraceView.setTracePaused(paused);
        sonarTraceView.setTracePaused(paused);

        updatePauseButton();
    }
}
