/*
 * Presents a dialog that creates a waypoint at the last known location or, in edit mode, edits a
 * stored waypoint or one placed at given coordinates, then writes the result to the waypoint
 * store. The arguments bundle chooses the mode and the layout; inflateView builds the views and
 * initWaypoint loads or creates the waypoint. saveListener checks the input and starts saveTask on
 * a worker thread, which writes the store, informs the bound sounder service's editor and hands
 * back to the UI thread to close. Nested helpers pick a symbol from a grid of decoded bitmaps and
 * edit one coordinate of the shared Waypoint through degree, minute and fraction pickers. Edit
 * mode also takes over the action bar's custom view and restores the saved visibilities when the
 * view is destroyed.
 */
package com.selvirex.wi_fish.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.data.LocationProvider;
import com.selvirex.wi_fish.data.Waypoint;
import com.selvirex.wi_fish.data.WaypointEditor;
import com.selvirex.wi_fish.data.WaypointException;
import com.selvirex.wi_fish.data.WaypointStore;
import com.selvirex.wi_fish.data.model.GroupType;
import com.selvirex.wi_fish.data.model.SyncState;
import com.selvirex.wi_fish.data.model.WaypointGroup;
import com.selvirex.wi_fish.data.model.WaypointSymbol;
import com.selvirex.wi_fish.service.LocalBinder;
import com.selvirex.wi_fish.service.SounderControl;
import com.selvirex.wi_fish.service.SounderService;
import com.selvirex.wi_fish.view.GestureContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Retained across configuration changes, so the waypoint, controller and next-screen state outlive
 * each rebuilt view.
 */
public class AddWaypointDialog extends DialogFragment {

    private static final String TAG = AddWaypointDialog.class.getSimpleName();
    /**
     * Set in onAttach and used by listeners and worker threads alike; it is not cleared on detach.
     */
    private Activity activity;

    private EditText nameField;
    private EditText commentField;
    private ImageView symbolView;
    /**
     * Root of the inflated layout; onConfigurationChanged swaps it for a freshly inflated one.
     */
    private ViewGroup dialogView;
    /**
     * Replaced on every inflation and dropped by releaseResources, which then skips it on later
     * calls.
     */
    private SymbolPicker picker;
    /**
     * Waypoint being added or edited; null until initWaypoint succeeds or after it fails. The
     * coordinate buttons carry this same object as their tag, so coordinate edits change it
     * directly.
     */
    private Waypoint waypoint;
    /**
     * Set by serviceConnection; null before the binding completes and after disconnection, in
     * which case saves and deletes skip the editor notification.
     */
    private SounderControl controller;
    /**
     * Visibility of each action bar custom view child, keyed by child index, captured on the first
     * customizeActionBar call and replayed by restoreActionBar.
     */
    private SparseIntArray savedVisibilities;
    /**
     * Screen to show after editing: read from the arguments, overwritten by the map and camera
     * buttons, and returned by finishWithResult.
     */
    private GestureContainer.ScreenId nextView;

    /* Fields for edit mode */
    private Button latitudeButton;
    /**
     * Edit-mode views; they stay null in add mode, which saveTask detects through groupSpinner and
     * onConfigurationChanged through its null tests.
     */
    private Button longitudeButton;
    private TextView dataView;
    private Spinner groupSpinner;
    /* Fields for edit mode - end */

    public AddWaypointDialog() {
        controller = null;
        waypoint = null;
    }

    /**
     * Builds and wires the dialog's views; called from onCreateView and again from
     * onConfigurationChanged, so each call replaces every view field. The mode flag selects the
     * edit or the add layout, and the symbol starts from the one the last save stored in
     * preferences, defaulting to RED_CROSS.
     */
    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        Bundle args = getArguments();
        dialogView =
            (ViewGroup)inflater.inflate(args != null && args.getBoolean("com.selvirex.wi_fish.fragment.AddWaypointDialog.mode", false)
                                        ? R.layout.fragment_edit_waypoint
                                        : R.layout.fragment_add_waypoint, container, false);
        symbolView = (ImageView)dialogView.findViewById(R.id.add_waypoint_symbol);
        nameField = (EditText)dialogView.findViewById(R.id.add_waypoint_name);
        commentField = (EditText)dialogView.findViewById(R.id.add_waypoint_comment);
        SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
        // The preference holds an ordinal, so the lookup depends on the declaration order of
        // WaypointSymbol; a value outside the enum's range throws.
        WaypointSymbol lastSymbol =
            WaypointSymbol.values()[prefs.getInt("com.selvirex.wi_fish.fragment.AddWaypointDialog.key.waypointType", WaypointSymbol.RED_CROSS.ordinal())];
        // The picker keeps symbolView and writes the chosen symbol into its tag, which saveTask
        // reads.
        picker = new SymbolPicker(getActivity(), symbolView);
        // The symbol view's tag holds the current WaypointSymbol; the touch listener, the picker
        // and the save all read it from there.
        symbolView.setTag(lastSymbol);
        symbolView.setImageResource(lastSymbol.getIcon());
        symbolView.setOnClickListener(picker);
        symbolView.setOnTouchListener(symbolTouchListener);
        dialogView.findViewById(R.id.add_waypoint_save).setOnClickListener(saveListener);
        dialogView.findViewById(R.id.add_waypoint_cancel).setOnClickListener(cancelListener);

        // initWaypoint throws for unusable arguments; a false return means no waypoint could be
        // made, such as when no location is known, and the dialog is dismissed while the view is
        // still returned.
        if (!initWaypoint(dialogView)) {
            this.dismiss();
        }

        return dialogView;
    }

    /**
     * Loads or creates the waypoint as the arguments direct and, in edit mode, fills the edit-only
     * views and takes over the action bar. Returns false when a waypoint cannot be created;
     * missing arguments or an unknown id throw IllegalArgumentException instead. Add mode builds a
     * fresh waypoint at the last known location on every call.
     */
    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    private boolean initWaypoint(ViewGroup dialogView) {

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("It is necessary to provide arguments to enable editing.");
        }
        else {
            // The temperature argument is shifted by 27315 before it is stored, so an absent
            // argument stores 27315.
            final int temperature =
                args.getInt("com.selvirex.wi_fish.fragment.AddWaypointDialog.temperature", 0) + 27315;
            // Depth defaults to 0 when absent. Temperature and depth reach only waypoints created
            // here, never ones loaded by id.
            final float depth = args.getFloat("com.selvirex.wi_fish.fragment.AddWaypointDialog.depth", 0.f);

            if (args.getBoolean("com.selvirex.wi_fish.fragment.AddWaypointDialog.mode", false)) {
                // The store stays open until populateGroups has read the group names.
                WaypointStore store = WaypointStore.open(activity);

                // An id takes precedence over position keys when both are present. A view made
                // again (a configuration change) keeps the waypoint being edited and its changes.
                if (args.containsKey("com.selvirex.wi_fish.fragment.AddWaypointDialog.id")) {
                    try {
                        if (waypoint == null) {
                            waypoint = store.getWaypointById(args.getLong("com.selvirex.wi_fish.fragment.AddWaypointDialog.id"));
                        }
                        // Marks the loaded waypoint as the store's selected one; deleteListener
                        // clears this selection again.
                        store.setSelectedWaypoint(waypoint);
                        
                    }
                    catch (WaypointException e) {
                        throw new IllegalArgumentException("Waypoint with provided ID was not found.", e);
                    }
                }
                else if (args.containsKey("com.selvirex.wi_fish.fragment.AddWaypointDialog.positionX")
                        || args.containsKey("com.selvirex.wi_fish.fragment.AddWaypointDialog.positionY")) {
                    // Either key alone enters this branch, and the missing one reads as 0.0 from
                    // getDouble. positionX is the longitude and positionY the latitude.
                    final double longitude = args.getDouble("com.selvirex.wi_fish.fragment.AddWaypointDialog.positionX");
                    final double latitude  = args.getDouble("com.selvirex.wi_fish.fragment.AddWaypointDialog.positionY");
                    final String title = getString(R.string.map_chart_point);
                    try {
                        if (waypoint == null) {
                            // A waypoint built here is new, so the name field starts empty and
                            // saveTask adds it instead of updating it.
                            waypoint = new Waypoint(title, WaypointSymbol.RED_CROSS, longitude, latitude);
                            waypoint.setTemperature(temperature);
                            waypoint.setDepth(depth);
                        }
                    }
                    catch (WaypointException e) {
                        Log.e(TAG, "Could not create waypoint", e);
                        waypoint = null;
                        return false;
                    }
                }
                else {
                    throw new IllegalArgumentException("Waypoint coordinates are required when no ID is provided");
                }

                // These views exist only in the edit layout, so they are looked up only in this
                // branch.
                latitudeButton = (Button)dialogView.findViewById(R.id.edit_waypoint_latitude);
                longitudeButton = (Button)dialogView.findViewById(R.id.edit_waypoint_longitude);
                groupSpinner = (Spinner)dialogView.findViewById(R.id.edit_waypoint_group);
                dataView = (TextView)dialogView.findViewById(R.id.edit_waypoint_data);
                CoordinateClickListener onCoordinateClick = new CoordinateClickListener(getActivity());

                // getCoordinates() yields longitude as first and latitude as second, matching the
                // constructor order; a negative latitude shows as south and zero as north.
                final String northSouth = waypoint.getCoordinates().second < 0
                    ? getString(R.string.edit_waypoint_direction_south)
                    : getString(R.string.edit_waypoint_direction_north);

                latitudeButton.setText(String.format("%s: %s %s",
                                                     getString(R.string.edit_waypoint_latitude), waypoint.getLatitudeText(),
                                                     northSouth));
                // Each coordinate button carries the waypoint as its tag, which
                // CoordinateSelectDialog.bindAnchor reads to edit it in place.
                latitudeButton.setTag(waypoint);
                latitudeButton.setOnClickListener(onCoordinateClick);

                final String eastWest = waypoint.getCoordinates().first < 0
                    ? getString(R.string.edit_waypoint_direction_west)
                    : getString(R.string.edit_waypoint_direction_east);

                longitudeButton.setText(String.format("%s: %s %s",
                                                      getString(R.string.edit_waypoint_longitude), waypoint.getLongitudeText(),
                                                      eastWest));
                longitudeButton.setTag(waypoint);
                longitudeButton.setOnClickListener(onCoordinateClick);

                final Activity context = getActivity();
                // The info text holds summary and details, then distance and bearing only when a
                // last location is known, then the creation time.
                dataView.setText(waypoint.getSummary(context));
                dataView.append("\n" + waypoint.getDetails(context));

                Location currentLocation = LocationProvider.getInstance(context).getLastLocation();
                if (null != currentLocation) {
                    dataView.append("\n\n" + waypoint.getDistanceText(context, currentLocation));
                    dataView.append("\n" + waypoint.getBearingText(context, currentLocation));
                }

                // The timestamp is taken as seconds, hence the factor 1000 for Date's
                // milliseconds; KK gives a 0 to 11 hour beside the AM/PM marker.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy KK:mm:ss a z");
                dataView.append(String.format(Locale.getDefault(), "\n\n%s: %s",
                                              getString(R.string.edit_waypoint_date_time), sdf.format(new Date(waypoint.getTimestamp() * 1000L))));

                // The waypoint's own symbol replaces the preference-based one that inflateView
                // set.
                symbolView.setTag(waypoint.getSymbol());
                symbolView.setImageResource(waypoint.getSymbol().getIcon());
                String name = waypoint.getName();
                // A new waypoint keeps its placeholder title internally but shows an empty name,
                // so the user must type one before saveListener's non-empty check passes.
                if(!waypoint.isNew()) {
                	nameField.setText(name);
                }
                else {
                	nameField.setText("");
                }
                commentField.setText(waypoint.getComment());

                // A null group name makes populateGroups select the waypoint's current group.
                populateGroups(store, null);
                store.close();

                dialogView.findViewById(R.id.edit_waypoint_create_group).setOnClickListener(createGroupListener);

                TextView title = (TextView)dialogView.findViewById(R.id.add_waypoint_title);
                title.setText(R.string.edit_waypoint_title);

                LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.add_waypoint_frame);
                // Removes the frame's last child twice, dropping the two trailing views of the
                // edit layout; saving in edit mode then goes through the action bar set up below.
                layout.removeView(layout.getChildAt(layout.getChildCount() - 1));
                layout.removeView(layout.getChildAt(layout.getChildCount() - 1));

                // May be null when the caller passed no next screen; finishWithResult passes it on
                // unchanged.
                nextView = (GestureContainer.ScreenId)args.getSerializable("com.selvirex.wi_fish.activity.FragmentHolder.extra.nextView");
                customizeActionBar();
            }
            else {
                try {
                    // Add mode places the waypoint at the last known location and fails when there
                    // is none.
                    Location currentLocation = LocationProvider.getInstance(activity).getLastLocation();
                    if (currentLocation == null) {
                        Log.e(TAG, "No location available");
                        waypoint = null;
                        return false;
                    }
                    final String title = getString(R.string.map_chart_point);
                    waypoint = new Waypoint(title, WaypointSymbol.RED_CROSS, currentLocation.getLongitude(), currentLocation.getLatitude());
                    waypoint.setTemperature(temperature);
                    waypoint.setDepth(depth);
                }
                catch (WaypointException e) {
                    Log.e(TAG, "Could not create waypoint", e);
                    waypoint = null;
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Fills the group spinner with the store's group names behind a leading no-group entry, then
     * selects groupName or, when that is null, the waypoint's current group. Called from
     * initWaypoint on the UI thread and from createGroupTask on a worker thread, so the adapter is
     * applied through runOnUiThread. Example: names [A, B] become [no group, A, B]; groupName B
     * selects index 2, and a waypoint with no group selects 0.
     */
    private void populateGroups(WaypointStore store, String groupName) {
        final ArrayList<String> groups = store.getGroupNames();
        // Index 0 is the no-group choice; saveTask compares the selected text with this same
        // string to leave the waypoint ungrouped.
        groups.add(0, getString(R.string.add_waypoint_no_group));
        final ArrayAdapter<String> groupAdapter =
            new ArrayAdapter<>(getActivity(), R.layout.spinner_item, R.id.value, groups);
        groupAdapter.setDropDownViewResource(R.layout.dropdown_item);

        try {
            if(groupName == null) {
                WaypointGroup group = store.getGroupOf(waypoint);
                if(group != null) {
                    groupName = group.getName();
                }
            }
        }
        catch(WaypointException e) {
            /* Group name stays null as there'll be default selection */
        }
        int selection = 0;
        if(groupName != null) {
            selection = groups.indexOf(groupName);
        }

        // Copied into a final local so the Runnable can capture it.
        final int finalSelection = selection;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupSpinner.setAdapter(groupAdapter);
                groupSpinner.setSelection(finalSelection);
            }
        });
    }

    /**
     * Run by saveListener on a new Thread for each save; saveThread is the one last started.
     */
    private Thread saveThread;
    /**
     * Runs off the UI thread: remembers the chosen symbol as the next default, copies name, symbol
     * and comment into the waypoint, writes it to the store, tells the service's editor, and
     * finally calls finishEditing on the UI thread. It returns early without finishing when there
     * is no waypoint or the waypoint rejects the name or symbol.
     */
    private final Runnable saveTask = new Runnable() {

        @Override
        public void run() {
            final SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
            // The symbol is stored as the next default before anything else, so it is kept even
            // when the save below stops early.
            prefs.edit().putInt("com.selvirex.wi_fish.fragment.AddWaypointDialog.key.waypointType", ((WaypointSymbol)symbolView.getTag()).ordinal()).apply();

            WaypointStore store;
            boolean newWaypoint = false;
            if(waypoint == null) {
                Log.e(TAG, "No waypoint to save!");
                return;
            }

            try {
                // The untrimmed text goes into the waypoint, while saveListener checked a trimmed
                // copy.
                waypoint.setName(nameField.getText().toString());
                waypoint.setSymbol((WaypointSymbol) symbolView.getTag());
            }
            catch(WaypointException e) {
                /* Rejected name or symbol - don't save */
                return;
            }
            waypoint.setComment(commentField.getText().toString());
            store = WaypointStore.open(activity);
            WaypointEditor editor = null;
            // The editor is fetched before writing; a missing controller or a WaypointException
            // leaves it null, and then only the store is updated.
            if (controller != null) {
                try {
                    editor = controller.getWaypointEditor();
                }
                catch(WaypointException e) {
                }
            }
            WaypointGroup oldGroup = null;
            WaypointGroup newGroup = null;

            try {
                // Captured before any store call so the editor step below takes the same
                // add-or-update path as the store did.
                newWaypoint = waypoint.isNew();
                if(newWaypoint) {
                    store.addWaypoint(waypoint);
                    // Add mode has no spinner, so a new waypoint there joins the default group; in
                    // edit mode choosing the no-group entry leaves it ungrouped.
                    if(groupSpinner == null) {
                        newGroup = store.addToDefaultGroup(waypoint);
                    }
                    else {
                        String newName = (String) groupSpinner.getSelectedItem();
                        if(!newName.equals(activity.getString(R.string.add_waypoint_no_group))) {
                            newGroup = store.addToGroup(waypoint, newName);
                        }
                    }
                }
                else {
                    // An edit of an already synchronized waypoint is flagged MODIFIED; other sync
                    // states are kept as they are.
                    if(waypoint.getSyncState() == SyncState.SYNCHRONIZED) {
                        waypoint.setSyncState(SyncState.MODIFIED);
                    }
                    // oldGroup and newGroup tell the editor what moved: choosing no group removes
                    // it with newGroup null, a different group sets both, and the same group
                    // reports neither.
                    oldGroup = store.getGroupOf(waypoint);
                    String newName = (String) groupSpinner.getSelectedItem();
                    if(newName.equals(activity.getString(R.string.add_waypoint_no_group))) {
                        store.removeFromGroup(waypoint);
                    }
                    else if(oldGroup == null || !newName.equals(oldGroup.getName())) {
                        newGroup = store.addToGroup(waypoint, newName);
                    }
                    else {
                        /* Group unchanged - no old group to report */
                        oldGroup = null;
                    }
                    // Runs after the group change, so an exception from a group call skips this
                    // update.
                    store.updateWaypoint(waypoint);
                }
            }
            catch(WaypointException e) {
                /* Report whatever has been done so far */
            }
            // Reached on both the success and the exception path, so the store is closed either
            // way.
            store.close();

            // Editor calls happen after the store is closed; with no editor, the store write alone
            // stands.
            if(editor != null) {
                if(newWaypoint) {
                    editor.addWaypoint(waypoint, newGroup);
                }
                else {
                    editor.updateWaypoint(waypoint, oldGroup, newGroup);
                }
            }
            
            // finishEditing dismisses the dialog and may go back, which has to happen on the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishEditing();
                }
            });
        }
    };

    /**
     * Opens a prompt for a new group's name; confirmListener checks the name against the store
     * and, when it is free, createGroupTask creates the group on a worker thread, refills the
     * spinner with it selected and notifies the editor. nameEdit is replaced on each click and
     * read by both inner objects.
     */
    private final OnClickListener createGroupListener = new OnClickListener() {
        private EditText nameEdit;

        private final Runnable createGroupTask = new Runnable() {
            @Override
            public void run() {
                // Reads the same trimmed text that confirmListener checked.
                final String name = nameEdit.getText().toString().trim();
                final WaypointStore store = WaypointStore.open(activity);
                try {
                    final WaypointGroup group = new WaypointGroup(name, GroupType.GROUP);
                    store.addGroup(group);
                    // The new group's name is passed so the refilled spinner selects it.
                    populateGroups(store, name);
                    WaypointEditor editor = null;
                    if(controller != null) {
                        try {
                            editor = controller.getWaypointEditor();
                        }
                        catch(WaypointException e) {
                            /* No editor available */
                        }
                    }
                    if(editor != null) {
                        // The editor hears of the group only after the store has accepted it.
                        editor.addGroup(group, null);
                    }
                    store.close();
                }
                catch(WaypointException e) {
                    // A failure to create the group is only logged; the spinner keeps its previous
                    // contents.
                    Log.w(TAG, "run: cannot create group : ", e);
                }
            }
        };

        private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed, so surrounding spaces neither count against emptiness nor become part
                // of the group name.
                String name = nameEdit.getText().toString().trim();
                final WaypointStore store = WaypointStore.open(activity);
                WaypointGroup group = null;
                try {
                    // The lookup throws when no such group exists, which leaves group null as the
                    // free-name case.
                    group = store.getGroupByName(name);
                }
                catch(WaypointException e) {
                    /* Name is free - that's exactly what we expect */
                }
                store.close();
                // Uses the same allowed characters as waypoint names: ASCII letters, digits, space
                // and the listed punctuation; an empty name fails first.
                if(TextUtils.isEmpty(name) || !name.matches("[a-zA-Z0-9 \"%&()\\-=_\\+',.?<>/@]*")) {
                    MessageDialog.show(getActivity(), R.string.error, R.string.edit_waypoint_create_group_error, R.string.ok);
                }
                else if(group != null) {
                    MessageDialog.show(getActivity(), R.string.error, R.string.add_waypoint_save_error_name_exist, R.string.ok);
                }
                else {
                    // Creating the group and refilling the spinner happen off the UI thread.
                    new Thread(createGroupTask).start();
                }
            }
        };

        @Override
        public void onClick(View v) {
            // Shadows the field to use the fragment's current activity; a click on a detached
            // fragment is ignored.
            Activity activity = getActivity();
            if(activity == null) {
                return;
            }
            nameEdit = new EditText(activity);
            nameEdit.setTextColor(Color.WHITE);
            new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog))
                .setTitle(R.string.edit_waypoint_create_group_title)
                .setView(nameEdit)
                .setPositiveButton(R.string.save, confirmListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
        }
    };

    /**
     * Validates name and comment before starting saveTask. Both are checked trimmed, and the
     * comment may be empty while the name may not.
     */
    private OnClickListener saveListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both values are trimmed, and the name lookup uses the trimmed name.
            String name = nameField.getText().toString().trim();
            String comment = commentField.getText().toString().trim();
            boolean nameExists = false;
            final WaypointStore store = WaypointStore.open(activity);
            Waypoint sameNameWaypoint = null;
            try {
                sameNameWaypoint = store.getWaypointByName(name);
            }
            catch(WaypointException e) {
                /* Name is free - that's exactly what we expect */
            }

            // A stored waypoint with this name that is marked removed is deleted for good, which
            // frees the name for this save.
            if(sameNameWaypoint != null && sameNameWaypoint.isRemoved()) {
                Log.w(TAG, "replacing removed waypoint '" + sameNameWaypoint.getName() + "'");
                store.deleteWaypoint(sameNameWaypoint);
                sameNameWaypoint = null;
            }
            store.close();

            // A clash is any other stored waypoint with the same name; the edited waypoint finding
            // itself is not one. Example: editing id 7 named Reef and saving Reef finds id 7 and
            // passes, while finding id 9 fails.
            if((sameNameWaypoint != null && waypoint == null) || (sameNameWaypoint != null && sameNameWaypoint.getId() != waypoint.getId())) {
                nameExists = true;
            }

            // Checks run in order, name characters, name uniqueness, then comment characters, and
            // only the first failure is shown.
            if(TextUtils.isEmpty(name) || !name.matches("[a-zA-Z0-9 \"%&()\\-=_\\+',.?<>/@]*")) { 
                MessageDialog.show(getActivity(), R.string.error, R.string.add_waypoint_save_error_name, R.string.ok);
            }
            else if(nameExists) {
                MessageDialog.show(getActivity(), R.string.error, R.string.add_waypoint_save_error_name_exist, R.string.ok);
            }
            else if(!comment.matches("[a-zA-Z0-9 \"%&()\\-=_\\+',.?<>/@]*")) {
                MessageDialog.show(getActivity(), R.string.error, R.string.add_waypoint_save_error_comment, R.string.ok);
            }
            // A save still running takes no second one, so a waypoint is never added twice.
            else if(saveThread == null || !saveThread.isAlive()) {
                saveThread = new Thread(saveTask);
                saveThread.start();
            }
        }
    };

    /**
     * Swaps the symbol image to its pressed icon on touch down and back on touch up, reading the
     * symbol from the view's tag. Returning false leaves the touch to the click handling, so a tap
     * both flashes the icon and opens the picker.
     */
    private final OnTouchListener symbolTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final WaypointSymbol symbol = (WaypointSymbol)v.getTag();
            final ImageView symbolView = (ImageView)v;
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    symbolView.setImageResource(symbol.getPressedIcon());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    symbolView.setImageResource(symbol.getIcon());
                    break;
            }
            return false;
        }
    };

    /**
     * Dismissing runs onDismiss, which releases the picker and any trace pause.
     */
    private final OnClickListener cancelListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Marks the waypoint DELETED and updates it in the store instead of removing it, clears the
     * store's selection, notifies the editor with a null group and returns the result to the
     * caller. Store and editor failures are swallowed, and the dialog finishes either way.
     */
    private final OnClickListener deleteListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resources are released before the waypoint is written; the dismiss that follows
            // calls releaseResources again, which it allows.
            releaseResources();
            try {
                WaypointStore store = WaypointStore.open(activity);
                waypoint.setSyncState(SyncState.DELETED);
                store.updateWaypoint(waypoint);
                store.setSelectedWaypoint(null);
                store.close();
            }
            catch(WaypointException e) {
            }
            if(controller != null) {
                try {
                    controller.getWaypointEditor().notifyWaypoint(waypoint, null);
                }
                catch(WaypointException e) {
                }

            }
            // Deletion always finishes with a back press, even when the store update failed.
            finishWithResult(true);
        }
    };

    /**
     * Records the tapped screen as nextView and then runs the same checks and save as the save
     * button, so switching screens also saves; a failed check keeps the dialog open with nextView
     * already changed.
     */
    private final OnClickListener viewSwitchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            nextView = (GestureContainer.ScreenId)v.getTag();
            saveListener.onClick(v);
        }
    };

    /**
     * Opens a CoordinateSelectDialog for the tapped coordinate button; the button's id decides
     * latitude or longitude, and the button is bound as anchor so the dialog can read its waypoint
     * tag and rewrite its label.
     */
    private static class CoordinateClickListener implements OnClickListener {
        private final Activity activity;

        private CoordinateClickListener(Activity activity) {
            super();
            this.activity = activity;
        }


        @Override
        public void onClick(View view) {
            CoordinateSelectDialog dialog = new CoordinateSelectDialog();
            Bundle bundle = new Bundle();
            // True for the latitude button, false for any other view, which then means longitude.
            bundle.putBoolean("com.selvirex.wi_fish.fragment.CoordinateClickListener.coordinate", view.getId() == R.id.edit_waypoint_latitude);
            dialog.setArguments(bundle);
            dialog.bindAnchor(view);
            dialog.show(activity.getFragmentManager(), "coordinate_dialog");
        }

        /**
         * Edits one coordinate of the anchor's waypoint as degrees, whole minutes and thousandths
         * of a minute plus a hemisphere choice. bindAnchor must be called before the dialog is
         * shown, because onCreateView reads the waypoint and the save writes to the anchor button.
         * Retaining the instance keeps the bound anchor and waypoint across configuration changes.
         */
        public static class CoordinateSelectDialog extends DialogFragment {
            private Waypoint waypoint;
            private NumberPicker degreesPicker;
            private NumberPicker minutesPicker;
            private EditText fractionField;
            private RadioGroup directionGroup;
            private RadioButton firstDirectionButton;
            private RadioButton secondDirectionButton;
            private View anchorView;

            /**
             * Rebuilds decimal degrees from the pickers, negates them for south or west, stores
             * the value in the waypoint and rewrites the anchor button's label in the format
             * initWaypoint uses. Example: 12 degrees, 30 minutes and fraction 500 give 12 + 30.5 /
             * 60 = 12.5083, or -12.5083 with the second direction checked.
             */
            private final OnClickListener saveListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int degrees = degreesPicker.getValue();
                    final int minutes = minutesPicker.getValue();
                    // The field takes digits only, and an empty field counts as 0. The value is
                    // thousandths of a minute, so 500 becomes 0.5.
                    final String fraction = fractionField.getText().toString();
                    final double minuteFraction = (fraction.isEmpty() ? 0 : Double.valueOf(fraction)) / 1000;
                    double newCoordinate = degrees + (minutes + minuteFraction) / 60;
                    // The second radio button is south for latitude and west for longitude, as
                    // labelled in onCreateView.
                    if(directionGroup.getCheckedRadioButtonId() == secondDirectionButton.getId()) {
                        /* From now on it's south or west */
                        newCoordinate = -newCoordinate;
                    }

                    if (getArguments().getBoolean("com.selvirex.wi_fish.fragment.CoordinateClickListener.coordinate")) {
                        final String northSouth = newCoordinate < 0
                        ? getString(R.string.edit_waypoint_direction_south)
                        : getString(R.string.edit_waypoint_direction_north);

                        // Writes into the same Waypoint object the edit dialog holds, so the new
                        // value is part of that dialog's next save.
                        waypoint.setLatitude(newCoordinate);
                        ((Button)anchorView).setText(
                            String.format("%s: %s %s",
                                          getString(R.string.edit_waypoint_latitude), waypoint.getLatitudeText(),
                                          northSouth));
                    }
                    else {
                        final String eastWest = newCoordinate < 0
                            ? getString(R.string.edit_waypoint_direction_west)
                            : getString(R.string.edit_waypoint_direction_east);

                        waypoint.setLongitude(newCoordinate);
                        ((Button)anchorView).setText(
                            String.format("%s: %s %s",
                                          getString(R.string.edit_waypoint_longitude), waypoint.getLongitudeText(),
                                          eastWest));
                    }
                    dismissListener.onClick(view);
                }
            };

            private final OnClickListener dismissListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            };

            /**
             * Must run before onCreateView; the anchor's tag has to be the Waypoint, as
             * initWaypoint sets it on both coordinate buttons.
             */
            public void bindAnchor(View anchor) {
                anchorView = anchor;
                waypoint = (Waypoint)anchor.getTag();
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
                setRetainInstance(true);
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                final Dialog dialog = super.onCreateDialog(savedInstanceState);
                final Window window = dialog.getWindow();
                if(window != null) {
                    // Places the dialog at the top centre of the screen instead of the default
                    // centre.
                    window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }
                return dialog;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_edit_coordinate, container, false);
                degreesPicker = (NumberPicker)layout.findViewById(R.id.edit_coordinate_degrees);
                minutesPicker = (NumberPicker)layout.findViewById(R.id.edit_coordinate_minutes);
                fractionField = (EditText)layout.findViewById(R.id.edit_coordinate_fracture);
                directionGroup = (RadioGroup)layout.findViewById(R.id.edit_coordinate_direction);
                firstDirectionButton = (RadioButton)directionGroup.getChildAt(0);
                secondDirectionButton = (RadioButton)directionGroup.getChildAt(1);

                double coordinate;
                String firstDirectionName;
                String secondDirectionName;
                if (getArguments().getBoolean("com.selvirex.wi_fish.fragment.CoordinateClickListener.coordinate")) {
                    coordinate = waypoint.getCoordinates().second;
                    firstDirectionName = getString(R.string.edit_waypoint_direction_north);
                    secondDirectionName = getString(R.string.edit_waypoint_direction_south);
                    // Degrees range 0 to 89 for latitude and 0 to 179 for longitude; minutes are
                    // set to 0 to 59 below.
                    degreesPicker.setMaxValue(89);
                }
                else {
                    coordinate = waypoint.getCoordinates().first;
                    firstDirectionName = getString(R.string.edit_waypoint_direction_east);
                    secondDirectionName = getString(R.string.edit_waypoint_direction_west);
                    degreesPicker.setMaxValue(179);
                }

                // The three parts fill degrees, minutes and the fraction field, the same units the
                // save listener recombines.
                final int coordinateParts[] = waypoint.splitCoordinate(coordinate);

                firstDirectionButton.setText(firstDirectionName);
                secondDirectionButton.setText(secondDirectionName);

                // Only a strictly positive value checks the first direction, so 0 starts with the
                // second direction checked.
                if(coordinate > 0) {
                    directionGroup.check(R.id.edit_coordinate_dir1);
                }
                else {
                    directionGroup.check(secondDirectionButton.getId());
                }

                degreesPicker.setMinValue(0);
                degreesPicker.setValue(coordinateParts[0]);
                minutesPicker.setMinValue(0);
                minutesPicker.setMaxValue(59);
                minutesPicker.setValue(coordinateParts[1]);
                fractionField.setText(String.valueOf(coordinateParts[2]));

                layout.findViewById(R.id.edit_coordinate_save).setOnClickListener(saveListener);
                layout.findViewById(R.id.edit_coordinate_cancel).setOnClickListener(dismissListener);

                return layout;
            }
        }
    }

    /**
     * After a save, edit mode releases resources and returns the result to the caller with a back
     * press; add mode only dismisses, and onDismiss does the release.
     */
    private void finishEditing() {
        if(getArguments().getBoolean("com.selvirex.wi_fish.fragment.AddWaypointDialog.mode", false)) {
            releaseResources();
            finishWithResult(true);
        }
        else {
            this.dismiss();
        }
    }

    /**
     * Puts back each custom view child's visibility by index as saved on the first
     * customizeActionBar call. An index that was never saved reads as 0 from the SparseIntArray,
     * which equals View.VISIBLE.
     */
    private void restoreActionBar() {
        ActionBar actionBar = activity.getActionBar();
        if(actionBar != null) {
            ViewGroup customView = (ViewGroup)actionBar.getCustomView();
            if(customView != null) {
                for(int i = 0; i < customView.getChildCount(); ++i) {
                    View child = customView.getChildAt(i);
                    child.setVisibility(savedVisibilities.get(i));
                }
            }
        }
    }

    /**
     * Frees the picker's bitmaps and resumes the sonar trace that the trace point dialog paused; a
     * trace the user had paused stays paused. Repeated calls release the picker only once and
     * resume only when it is paused.
     */
    private void releaseResources() {
        // Nulling the picker makes repeated calls skip its release.
        if(picker != null) {
            picker.release();
            picker = null;
        }
        Activity context = getActivity();
        if(context instanceof SonarTraceActivity) {
            SonarTraceActivity tracer = (SonarTraceActivity) context;
            if(tracer.isPaused() && getArguments().getBoolean("com.selvirex.wi_fish.fragment.TracePointDetailsDialog.pausedHere")) {
                tracer.togglePause(null);
            }
        }
    }

    /**
     * Shows only the delete, save, map and camera items in the action bar's custom view and hides
     * the rest, saving the original visibilities by child index on the first call only, so later
     * calls cannot overwrite them with the edited state. It then wires those four items to this
     * dialog's listeners; map and camera carry their target screen as tag for viewSwitchListener.
     */
    public void customizeActionBar() {
        ActionBar actionBar = activity.getActionBar();
        if(actionBar != null) {
            ViewGroup customView = (ViewGroup)actionBar.getCustomView();
            if(customView != null) {
                boolean firstCall = savedVisibilities == null;
                if(firstCall) {
                    savedVisibilities = new SparseIntArray();
                }
                for(int i = 0; i < customView.getChildCount(); ++i) {
                    View child = customView.getChildAt(i);
                    int id = child.getId();
                    if(firstCall) {
                        savedVisibilities.put(i, child.getVisibility());
                    }
                    if(id == R.id.action_bar_delete || id == R.id.action_bar_save ||
                            id == R.id.action_bar_show_map || id == R.id.action_bar_show_camera) {
                        child.setVisibility(View.VISIBLE);
                    }
                    else {
                        child.setVisibility(View.GONE);
                    }
                }
                View save = customView.findViewById(R.id.action_bar_save);
                save.setOnClickListener(saveListener);
                View mapSwitch = customView.findViewById(R.id.action_bar_show_map);
                mapSwitch.setOnClickListener(viewSwitchListener);
                mapSwitch.setTag(GestureContainer.ScreenId.MAP);
                View cameraSwitch = customView.findViewById(R.id.action_bar_show_camera);
                cameraSwitch.setOnClickListener(viewSwitchListener);
                cameraSwitch.setTag(GestureContainer.ScreenId.CAMERA);
                View deleteButton = customView.findViewById(R.id.action_bar_delete);
                deleteButton.setOnClickListener(deleteListener);
            }
        }
    }

    /**
     * Returns RESULT_OK with the next screen and the map fragment's class name to the hosting
     * activity, or to its parent when it is embedded, then dismisses. With runInPlace the result
     * activity also gets a back press; both callers in this class pass true.
     */
    public void finishWithResult(boolean runInPlace) {
        Intent resultIntent = new Intent();
        Bundle args = new Bundle();
        args.putSerializable("com.selvirex.wi_fish.activity.FragmentHolder.extra.nextView", nextView);
        args.putString("com.selvirex.wi_fish.activity.FragmentHolder.extra.fragment", WaypointMapFragment.class.getName());
        resultIntent.putExtras(args);
        Activity resultActivity = getActivity();
        // An activity embedded in another reports its result through the parent.
        if(resultActivity.getParent() != null) {
            resultActivity = resultActivity.getParent();
        }
        resultActivity.setResult(Activity.RESULT_OK, resultIntent);
        this.dismiss();
        if(runInPlace) {
            resultActivity.onBackPressed();
        }
    }

    /**
     * Keeps the activity and binds to the sounder service; the binding is released in onDetach,
     * and controller stays null until onServiceConnected runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        activity.bindService(new Intent(activity, SounderService.class),
                             serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Replaces the dialog view with a fresh inflation and copies symbol, name, comment and
     * coordinate labels over from the old views. inflateView runs initWaypoint again, which keeps
     * an existing edit-mode waypoint but creates a new one at the current location in add mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a view attached to a parent ViewGroup is replaced.
        if(this.dialogView.getParent() instanceof ViewGroup) {

            final ViewGroup oldView = dialogView;
            final ViewGroup parent = (ViewGroup)dialogView.getParent();
            parent.removeView(dialogView);
            // addView without an index appends the new view after the parent's other children.
            parent.addView(inflateView(activity.getLayoutInflater(), parent));

            // The copied values overwrite what initWaypoint just loaded, so unsaved typing
            // survives the rebuild.
            if(symbolView != null) {
                final WaypointSymbol oldSymbol = (WaypointSymbol)oldView.findViewById(R.id.add_waypoint_symbol).getTag();
                symbolView.setTag(oldSymbol);
                symbolView.setImageResource(oldSymbol.getIcon());
            }
            if(nameField != null) {
                nameField.setText(((EditText)oldView.findViewById(R.id.add_waypoint_name)).getText());
            }
            if(commentField != null) {
                commentField.setText(((EditText)oldView.findViewById(R.id.add_waypoint_comment)).getText());
            }
            if(latitudeButton!= null) {
                latitudeButton.setText(((Button)oldView.findViewById(R.id.edit_waypoint_latitude)).getText());
            }
            if(longitudeButton != null) {
                longitudeButton.setText(((Button)oldView.findViewById(R.id.edit_waypoint_longitude)).getText());
            }
        }
    }

    /**
     * Shows the selectable symbols in a five-column grid dialog and writes the tapped symbol into
     * the target view's tag and image. Bitmaps are decoded on the first opening, sorted by each
     * symbol's order and kept until release, with the selected symbol shown pressed. The grid is
     * reused between openings, so it is detached from its dialog parent whenever that dialog
     * closes.
     */
    private static class SymbolPicker implements
    DialogInterface.OnCancelListener, View.OnClickListener {

        private final ArrayList<SymbolEntry> entries = new ArrayList<>();
        private final ImageView target;
        private final Activity context;
        private GridView gridView;
        private AlertDialog pickerDialog;

        private SymbolPicker(Activity context, ImageView target) {
            this.context = context;
            this.target = target;
        }

        /**
         * Pairs a symbol with its decoded bitmap; sorting compares getOrder values, so a smaller
         * order comes first.
         */
        private static class SymbolEntry implements Comparable {
            private WaypointSymbol symbol = null;
            private Bitmap bitmap = null;

            public int compareSymbols(SymbolEntry other) {
                return this.symbol.getOrder() - other.symbol.getOrder();
            }

            @Override
            public int compareTo(Object another) {
                return compareSymbols((SymbolEntry)another);
            }
        }

        private final View.OnClickListener symbolClickListener = new View.OnClickListener() {
            // Decodes the previous symbol's plain icon and the new symbol's pressed icon again, so
            // the grid marks the new choice. The scan stops after two matches; when old and new
            // are the same symbol, that one entry is decoded twice and ends with the pressed icon.
            private void updateSelection(WaypointSymbol newSymbol) {
                final WaypointSymbol oldSymbol = (WaypointSymbol)target.getTag();
                int foundTimes = 0;
                for(SymbolEntry entry : entries) {
                    if(entry.symbol == oldSymbol) {
                        decodeBitmap(entry, oldSymbol.getIcon());
                        ++foundTimes;
                    }
                    if(entry.symbol == newSymbol) {
                        decodeBitmap(entry, newSymbol.getPressedIcon());
                        ++foundTimes;
                    }
                    if(foundTimes == 2) {
                        break;
                    }
                }
            }

            // Recycles the entry's current bitmap and decodes the resource at half size, doubling
            // the sample size after each OutOfMemoryError until decoding succeeds: 2, then 4, then
            // 8.
            private void decodeBitmap(SymbolEntry entry, int resourceId) {
                entry.bitmap.recycle();
                entry.bitmap = null;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                while(entry.bitmap == null) {
                    try {
                        entry.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
                    }
                    catch(OutOfMemoryError e) {
                        /* Increase the downscaling ratio */
                        options.inSampleSize *= 2;
                    }
                }
            }
            
            // Updates the grid bitmaps, stores the symbol in the target's tag and image, closes
            // the picker and detaches the grid so the next dialog can take it as its view. A
            // dialog closed here is dismissed, not cancelled, so onCancel does not run for it.
            public void onClick(View view) {
                final WaypointSymbol symbol = (WaypointSymbol) view.getTag();
                updateSelection(symbol);
                target.setTag(symbol);
                target.setImageResource(symbol.getIcon());
                pickerDialog.dismiss();
                pickerDialog = null;
                ((ViewGroup) gridView.getParent()).removeView(gridView);
            }
        };

        /**
         * Decodes one symbol's icon, or its pressed icon when it is the target's current symbol,
         * starting at half size and doubling the sample size on each OutOfMemoryError.
         */
        private SymbolEntry createEntry(WaypointSymbol symbol) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            final WaypointSymbol selectedSymbol = (WaypointSymbol)target.getTag();
            SymbolEntry entry = new SymbolEntry();
            /* Retry with stronger downscaling until the bitmap fits in memory */
            while(entry.bitmap == null) {
                try {
                    int resource = symbol.getIcon();
                    if(symbol == selectedSymbol) {
                        resource = symbol.getPressedIcon();
                    }
                    entry.bitmap = BitmapFactory
                    .decodeResource(context.getResources(),
                                    resource,
                                    options);
                    entry.symbol = symbol;
                }
                catch(OutOfMemoryError e) {
                    options.inSampleSize *= 2;
                }
            }
            return entry;
        }

        /**
         * Feeds the entries to the grid; each cell shows the entry's bitmap and carries its symbol
         * as tag for symbolClickListener.
         */
        private final BaseAdapter adapter = new BaseAdapter() {

            private SymbolEntry getEntry(int position) {
                return entries.get(position);
            }

            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return getEntry(position);
            }

            @Override
            public long getItemId(int position) {
                // Items are identified by symbol ordinal.
                return entries.get(position).symbol.ordinal();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SymbolEntry entry = getEntry(position);
                ImageView view;
                if(convertView == null) {
                    // Measuring the height with the width spec makes each cell square to its
                    // stretched column width.
                    view = new ImageView(context) {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                        }
                    };
                    view.setOnClickListener(symbolClickListener);
                    view.setPadding(5, 5, 5, 5);
                }
                else {
                    view = (ImageView)convertView;
                }

                view.setImageBitmap(entry.bitmap);
                view.setTag(entry.symbol);
                return view;
            }
        };

        /**
         * Builds the grid and the entries only while entries is empty, so bitmaps are decoded on
         * the first opening and again only after release. The adapter is attached before the
         * entries are filled; the grid reads them once it is laid out in the dialog.
         */
        private void load() {
            if(entries.isEmpty()) {
                gridView = new GridView(context);
                gridView.setNumColumns(5);
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gridView.setAdapter(adapter);
                for(WaypointSymbol symbol : WaypointSymbol.values()) {
                    if(symbol.isSelectable()) {
                        entries.add(createEntry(symbol));
                    }
                }
                Collections.sort(entries);
            }
        }

        /**
         * Recycles every bitmap, empties the list and tells the adapter, so the grid shows no
         * cells.
         */
        private void release() {
            for(SymbolEntry entry : entries) {
                entry.bitmap.recycle();
                entry.bitmap = null;
            }
            entries.clear();
            adapter.notifyDataSetChanged();
        }

        /* DialogInterface.OnCancelListener */
        @Override
        public void onCancel(DialogInterface dialog) {
            ((ViewGroup)gridView.getParent()).removeView(gridView);
            // Clearing pickerDialog lets the next click build a new dialog around the detached
            // grid.
            pickerDialog = null;
        }

        /* View.OnClickListener */
        @Override
        public void onClick(View v) {
            // load() runs before the null check so the grid exists before a dialog is built; while
            // a picker dialog is open, further clicks do not open a second one.
            load();
            if(pickerDialog == null) {
                pickerDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
                .setTitle(R.string.add_waypoint_symbol)
                .setView(gridView)
                .setOnCancelListener(this)
                .show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
        // Retained, so fields such as the waypoint, controller and nextView outlive the view, and
        // onConfigurationChanged rebuilds only the view.
        setRetainInstance(true);
    }

    /**
     * Covers every way of closing, so the picker bitmaps are always released and a trace that the
     * trace point dialog paused resumed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        releaseResources();
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "<<< onDestroyView()");
        // With no arguments, a new empty bundle reads the mode flag as false.
        Bundle arguments = getArguments();
        if(arguments == null) {
            arguments = new Bundle();
        }
        if(arguments.getBoolean("com.selvirex.wi_fish.fragment.AddWaypointDialog.mode", false)) {
            // Only edit mode changed the action bar, so only edit mode restores it and hides the
            // keyboard from the focused view.
            restoreActionBar();
            Activity context = getActivity();
            View focus;
            if(context != null && (focus = context.getCurrentFocus()) != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Releases the binding made in onAttach, whether or not the service has connected.
     */
    @Override
    public void onDetach() {
        activity.unbindService(serviceConnection);
        super.onDetach();
    }

    /**
     * The binder is cast to LocalBinder, so the service has to run in this process and return that
     * binder type.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service connected");
            LocalBinder binder = (LocalBinder)service;
            controller = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service connected");
            // After disconnection, saves and deletes go on without editor notification.
            controller = null;
        }
    };
}
