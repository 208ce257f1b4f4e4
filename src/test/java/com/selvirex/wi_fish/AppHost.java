/*
 * Drives the app inside Robolectric from a text script: main starts JUnit on this class, whose run
 * test boots the device and the app, then loops reading a command, running it and printing the
 * screen's texts. The activities form a stack of controllers with the front one on top; launch
 * pushes, and step pops those that finish and hands their result to the starter recorded in
 * starters. step is the clock: every command ends with it, and only it idles the main looper,
 * launches the activities the app asked for, sets up surfaces and drives GL renderers. Commands
 * act on top() and on any dialog showing over it.
 */
package com.selvirex.wi_fish;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvirex.wi_fish.service.SounderService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Deque;

/**
 * The start example: it plays the Android host's part for the app under Robolectric. It starts the
 * sounder stand-in, creates the app's service for the app to bind, launches the activities that
 * the app starts, runs the main looper, and reads commands from standard input:
 * click ID | type ID TEXT | item ID N | back | menu ID | wait SECONDS | location LAT LON [BEARING] | screenshot FILE.png |
 * tap X Y | press X Y | swipe X1 Y1 X2 Y2 | drag X1 Y1 X2 Y2 (after a long press) |
 * sensor accelerometer|magnetic|rotation V1 V2 V3 | wifi NAME|off | rotate | quit.
 * After each command it prints the texts that the screen shows.
 * Start: mvn -q test-compile exec:java [-Dexec.args="ActivityName key=value ..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * peek gives the front activity; those behind it stay created but paused.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Created in boot; step or close destroys it, and service() reads it.
     */
    private ServiceController<SounderService> service;
    /**
     * Its shadow is given the three sensors in boot and delivers the sensor command's events.
     */
    private SensorManager sensors;
    /** Who started an activity for a result, and with which request code. */
    private final Map<ActivityController<? extends Activity>, Object[]> starters = new HashMap<>();
    /** The surfaces that the host has made. */
    private final Set<View> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The intents that the app started for other apps, such as links. */
    public final List<Intent> viewed = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // Robolectric runs its own copy of this class: the arguments reach it as a property
        System.setProperty("apphost.args", String.join("\n", args));
        // Makes Robolectric instrument the Android classes at run time instead of using its
        // preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // -Dsounder=off runs with no sounder; -Dsounder="--type 66" passes options to the stand-in
        String sounder = System.getProperty("sounder", "");
        boolean ok;
        if (sounder.equals("off")) {
            // Only the run with no sounder sets this property; the other runs keep whatever the
            // command line gave.
            System.setProperty("wifish.interface.octet", "127");
            ok = new JUnitCore().run(AppHost.class).wasSuccessful();
        } else {
            // An hour by default, with the user's options placed after it.
            List<String> options = new ArrayList<>(Arrays.asList("--seconds", "3600"));
            options.addAll(Arrays.asList(sounder.trim().split("\\s+")));
            // Splitting an empty string gives one empty word, which remove drops.
            options.remove("");
            // try-with-resources closes the sounder process when the run ends, even when it
            // throws.
            try (SounderStubProcess stub = new SounderStubProcess(options.toArray(new String[0]))) {
                ok = new JUnitCore().run(AppHost.class).wasSuccessful();
            }
        }
        // The exit code is 0 only when the test passed; System.exit ends the JVM even while other
        // threads are still running.
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The arguments arrive joined by newlines; an empty property means no arguments, because
        // splitting it would give one empty activity name.
        String args = System.getProperty("apphost.args", "");
        boot(args.isEmpty() ? new String[0] : args.split("\n"));
        System.out.println(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Stops at the end of input, on quit, or when command finds no activity left; the screen
        // is printed after every other command.
        while ((line = in.readLine()) != null && command(line)) {
            System.out.println(screen());
        }
    }

    /** Sets up the device and the service, then starts the launcher, or the activity named in args with its extras. */
    public void boot(String... args) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The device: a camera, orientation sensors, GPS, and the permissions granted
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Camera 0 is given default info so that Camera.open(0) finds it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        camera.getParameters().set("horizontal-view-angle", "60");
        camera.getParameters().set("vertical-view-angle", "45");
        camera.release();
        sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // The three sensor types that the sensor command can send to.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The host creates the service for the app to bind
        service = Robolectric.buildService(SounderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SounderService.class), service.get().onBind(new Intent()));

        Intent intent;
        if (args.length > 0) {
            // args[0] is a simple class name under the app's activity package.
            intent = new Intent().setClassName(app, "com.selvirex.wi_fish.activity." + args[0]);
            for (int i = 1; i < args.length; i++) {
                // key=value, or key=TYPE:value with TYPE int, byte, bool, float or double
                String[] pair = args[i].split("=", 2);
                String[] typed = pair[1].split(":", 2);
                switch (typed.length == 2 ? typed[0] : "") {
                    case "int": intent.putExtra(pair[0], Integer.parseInt(typed[1])); break;
                    case "byte": intent.putExtra(pair[0], Byte.parseByte(typed[1])); break;
                    case "bool": intent.putExtra(pair[0], Boolean.parseBoolean(typed[1])); break;
                    case "float": intent.putExtra(pair[0], Float.parseFloat(typed[1])); break;
                    case "double": intent.putExtra(pair[0], Double.parseDouble(typed[1])); break;
                    default: intent.putExtra(pair[0], pair[1]);
                }
            }
        } else {
            // With no arguments, the app's launcher activity starts.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        launch(intent);
        // Half a second of looper and clock, so the first screen has settled before it is printed.
        step(500);
    }

    /** Runs one command; false after quit or when no activity is left. */
    public boolean command(String line) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty line gives the word "" and ends in the unknown command branch.
        String[] words = line.trim().split("\\s+");
        Activity top = top();
        switch (words[0]) {
            case "click":
            case "type":
            case "item":
                // click, type and item share the lookup; type and item cast the view, which throws
                // if it is not a TextView or an AdapterView.
                View view = findView(top, words[1]);
                if (view == null) {
                    System.out.println("no view " + words[1]);
                } else if (words[0].equals("click")) {
                    view.performClick();
                } else if (words[0].equals("type")) {
                    ((TextView) view).setText(line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                } else {
                    item((AdapterView<?>) view, Integer.parseInt(words[2]));
                }
                break;
            case "back":
                // A showing dialog takes the back press before the activity does.
                DialogFragment dialog = showingDialog(top);
                if (dialog != null) {
                    dialog.getDialog().onBackPressed();
                } else {
                    top.onBackPressed();
                }
                break;
            case "menu":
                // Menu items are found by the same id names as views.
                shadowOf(top).clickMenuItem(id(words[1]));
                break;
            case "wait":
                // Seconds may be fractional: wait 0.3 asks step for 300 ms.
                step((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "location":
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(words[1]));
                location.setLongitude(Double.parseDouble(words[2]));
                if (words.length > 3) {
                    location.setBearing(Float.parseFloat(words[3]));
                }
                // Both times are current, so the fix carries the moment it was sent.
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                        .simulateLocation(location);
                break;
            case "wifi":
                // The device's Wi-Fi: on the network of that name, or off
                WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                // The connection info is set even for off; only setWifiEnabled differs, so off
                // still reports a network named off.
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(words[1]);
                shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                shadowOf(wifi).setConnectionInfo(info);
                wifi.setWifiEnabled(!words[1].equals("off"));
                break;
            case "screenshot":
                View root = top.getWindow().getDecorView();
                // A bitmap the size of the activity's window; a window not yet laid out has width
                // 0, and createBitmap throws.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                root.draw(canvas);
                DialogFragment shown = showingDialog(top);
                if (shown != null) {
                    // The dialog's window over the activity's, where the display puts it, dimming what is behind
                    View dialogRoot = shown.getDialog().getWindow().getDecorView();
                    WindowManager.LayoutParams attributes = shown.getDialog().getWindow().getAttributes();
                    Rect frame = new Rect();
                    // Places a window of the dialog's size inside the screen rectangle by its
                    // gravity and x and y offsets; frame's top-left is where it is drawn.
                    Gravity.apply(attributes.gravity, dialogRoot.getWidth(), dialogRoot.getHeight(),
                            new Rect(0, 0, root.getWidth(), root.getHeight()), attributes.x, attributes.y, frame);
                    if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                        // A dimAmount of 0.6 gives black at alpha 153 over the activity.
                        canvas.drawColor(Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
                    }
                    canvas.translate(frame.left, frame.top);
                    dialogRoot.draw(canvas);
                }
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    // PNG is lossless, so the quality of 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            case "tap":
            case "press":
            case "swipe":
            case "drag":
                touch(top, words);
                break;
            case "sensor":
                int type = words[1].equals("accelerometer") ? Sensor.TYPE_ACCELEROMETER
                        : words[1].equals("magnetic") ? Sensor.TYPE_MAGNETIC_FIELD : Sensor.TYPE_ROTATION_VECTOR;
                // Every word after the sensor name becomes a value, however many there are.
                float[] values = new float[words.length - 2];
                for (int i = 2; i < words.length; i++) {
                    values[i - 2] = Float.parseFloat(words[i]);
                }
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                        sensors.getDefaultSensor(type), values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                break;
            case "rotate":
                // recreate takes the front activity through destroy and create with its saved
                // state, as a rotation does.
                activities.peek().recreate();
                break;
            case "quit":
                // Returns before step, so quit gives the app no more looper time.
                return false;
            default:
                System.out.println("unknown command " + words[0]);
        }
        // Every other command gives the app 200 ms to react before the screen is read.
        step(200);
        // false once the app has finished its last activity.
        return !activities.isEmpty();
    }

    /** Lets the app run until that screen is on top, for at most the given seconds. */
    public boolean await(Class<? extends Activity> screen, double seconds) throws InterruptedException {
        // Checks every half second: with 2 seconds it runs at most four steps.
        for (double t = 0; t < seconds && !screen.isInstance(top()); t += 0.5) {
            step(500);
        }
        return screen.isInstance(top());
    }

    public Activity top() {
        // null when no activity is left.
        return activities.isEmpty() ? null : activities.peek().get();
    }

    public SounderService service() {
        return service.get();
    }

    /** Ends what is left, as the system would at the end of a run. */
    public void close() {
        // Only the front activity is resumed, so only it is paused first; then all are stopped and
        // destroyed, front to back.
        if (!activities.isEmpty()) {
            activities.peek().pause();
        }
        while (!activities.isEmpty()) {
            activities.pop().stop().destroy();
        }
        // Skipped when the service stopped itself, the case in which step destroys it.
        if (!shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
    }

    /** The app's id of that name, or Android's where the app has none (list, for a ListFragment's). */
    private int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // getIdentifier returns 0 for an unknown name; the android package is tried next, and 0
        // comes back if neither has it.
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** Chooses row N of a list, or an entry of a spinner. */
    private static void item(AdapterView<?> list, int position) {
        if (list instanceof Spinner) {
            // a finger opens the spinner, then the choice is made in its list
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // The down and the cancel at (1, 1) touch the spinner without a click; the entry is
            // then chosen by setSelection.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            list.setSelection(position);
        } else {
            // getChildAt counts only the rows shown, so the position is offset by the first
            // visible one; a row off screen gives a null view.
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getAdapter().getItemId(position));
        }
    }

    private View findView(Activity top, String name) {
        // The activity's own views first, then each fragment's view and each dialog fragment's
        // dialog; the first match wins.
        View view = top.findViewById(id(name));
        for (Fragment fragment : top.getFragmentManager().getFragments()) {
            if (view == null && fragment.getView() != null) {
                view = fragment.getView().findViewById(id(name));
            }
            if (view == null && fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                view = ((DialogFragment) fragment).getDialog().findViewById(id(name));
            }
        }
        return view;
    }

    /** A finger on the screen of the top window: a tap, a long press, a swipe, or a drag after a long press. */
    private void touch(Activity top, String[] words) throws InterruptedException {
        DialogFragment dialog = showingDialog(top);
        // Touches go to the dialog's window when one is showing.
        View root = dialog != null ? dialog.getDialog().getWindow().getDecorView() : top.getWindow().getDecorView();
        float x = Float.parseFloat(words[1]), y = Float.parseFloat(words[2]);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A press or a drag holds the finger down for about a second, enough for a long press to
        // fire before anything moves.
        if (words[0].equals("press") || words[0].equals("drag")) {
            step(1000);
        }
        if (words.length > 4) {
            float x2 = Float.parseFloat(words[3]), y2 = Float.parseFloat(words[4]);
            // Ten moves 20 ms apart, each covering an equal share of what is left, so the last
            // lands on the end point: from x 0 to 100 the moves go to 10, 20 and so on up to 100.
            for (int i = 1; i <= 10; i++) {
                x = x + (x2 - x) / (11 - i);
                y = y + (y2 - y) / (11 - i);
                step(20);
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        // Every event shares the down time, and the lift comes at the last position.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static DialogFragment showingDialog(Activity top) {
        DialogFragment showing = null;
        for (Fragment fragment : top.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                // When several dialogs are showing, the last one in fragment order wins.
                showing = (DialogFragment) fragment;
            }
        }
        return showing;
    }

    private void launch(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            // Needs an intent naming its component explicitly; the class is loaded from that name.
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        // The previous front activity is paused, not stopped, before the new one is pushed and set
        // up through create, start, resume and visible.
        if (!activities.isEmpty()) {
            activities.peek().pause();
        }
        activities.push(controller);
        controller.setup();
    }

    /** Runs the main looper and the clock for a while, as the host would. */
    public void step(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Runs millis / 50 + 1 slices of 50 ms, so step(200) runs five.
        for (long t = 0; t <= millis; t += 50) {
            // Real sleep as well as looper time, so the app's other threads and the sounder get
            // wall-clock time too.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            // Activities the app started in its own package are launched; all other intents go to
            // viewed.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("> start " + next.getComponent().getShortClassName());
                    Object[] starter = null;
                    for (ActivityController<? extends Activity> controller : activities) {
                        ShadowActivity.IntentForResult request = shadowOf(controller.get()).peekNextStartedActivityForResult();
                        // The requesting activity is found by filterEquals, and its request is
                        // then taken off that activity's queue.
                        if (request != null && request.intent.filterEquals(next)) {
                            shadowOf(controller.get()).getNextStartedActivityForResult();
                            starter = new Object[] {controller, request.requestCode};
                        }
                    }
                    launch(next);
                    if (starter != null) {
                        // Keyed by the new front activity, which launch has just pushed.
                        starters.put(activities.peek(), starter);
                    }
                } else {
                    System.out.println("> view intent " + next.getAction() + " " + next.getData());
                    viewed.add(next);
                }
            }
            // Walks a copy, because finished controllers are removed from the stack during the
            // loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    boolean top = controller == activities.peek();
                    activities.remove(controller);
                    (top ? controller.pause() : controller).stop().destroy();
                    Object[] starter = starters.remove(controller);
                    if (starter != null) {
                        // The starter gets onActivityResult with its request code and the result
                        // code and intent that the finished activity set.
                        shadowOf(((ActivityController<?>) starter[0]).get()).callOnActivityResult((Integer) starter[1],
                                shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                    }
                    if (top && !activities.isEmpty()) {
                        // The activity behind comes to the front again.
                        activities.peek().resume();
                    }
                }
            }
            if (!activities.isEmpty()) {
                View root = activities.peek().get().getWindow().getDecorView();
                surfaces(root);
                // The display: the window is drawn, so that views compute what they draw
                if (t + 50 > millis && root.getWidth() > 0) {
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            // The service ends here only when it stopped itself and no activity is left, and step
            // then returns early.
            if (shadowOf(service.get()).isStoppedBySelf() && activities.isEmpty()) {
                service.destroy();
                System.out.println("> service stopped");
                return;
            }
        }
    }

    /**
     * The system's part for surfaces: a shown SurfaceView gets its surface, and a GLSurfaceView's
     * renderer is played on this thread as its GL thread would (Robolectric's GLES20 draws nothing).
     */
    private void surfaces(View view) {
        // Hidden or unmeasured views are skipped together with their children, so a surface is set
        // up the first time it is shown with a size.
        if (!view.isShown() || view.getWidth() == 0) {
            return;
        }
        if (view instanceof SurfaceView && surfaces.add(view)) {
            SurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Every callback except the view's own is told the surface was created and then sized
            // to the view.
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                if (callback != view) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
            // The renderer is created and sized with null GL arguments, so it must not use them.
            if (view instanceof GLSurfaceView && renderer((GLSurfaceView) view) != null) {
                renderer((GLSurfaceView) view).onSurfaceCreated(null, null);
                renderer((GLSurfaceView) view).onSurfaceChanged(null, view.getWidth(), view.getHeight());
            }
        }
        // Every GL view shown draws one frame each time step walks the tree, once per 50 ms slice.
        if (view instanceof GLSurfaceView && renderer((GLSurfaceView) view) != null) {
            renderer((GLSurfaceView) view).onDrawFrame(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
        // Reads GLSurfaceView's private renderer field, which is null until a renderer is set.
        return ReflectionHelpers.getField(view, "mRenderer");
    }

    /** The texts that the screen shows, the top activity's and a showing dialog's. */
    public String screen() {
        if (activities.isEmpty()) {
            return "[no activity]";
        }
        Activity top = activities.peek().get();
        // The first line names the front activity's class; each shown, non-empty text follows on
        // an indented line, then the dialog's texts under its tag.
        StringBuilder text = new StringBuilder("[" + top.getClass().getSimpleName() + "]");
        collect(top.getWindow().getDecorView(), text);
        DialogFragment dialog = showingDialog(top);
        if (dialog != null) {
            text.append("\n  dialog ").append(dialog.getTag()).append(":");
            collect(dialog.getDialog().getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        // Any TextView counts, buttons and edit fields included; the children of a hidden group
        // are never visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
