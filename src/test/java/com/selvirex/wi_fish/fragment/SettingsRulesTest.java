/*
 * Shows the settings dialogs straight on a plain or trace activity, wired to a SounderControl
 * built as a dynamic proxy. The proxy returns a local SystemSettings for getSystemSettings, the
 * PingParameterStore singleton for getPingParameters, and null for any other call, so the tests
 * inspect those objects directly. Each test drives a dialog through its public methods, idles the
 * main looper so posted updates run, and compares shown text or spinner positions. The depth unit
 * (0 feet, 1 metres, 2 fathoms, by the cases below) is switched by writing the activity's
 * preferences.
 */
package com.selvirex.wi_fish.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvirex.wi_fish.R;
import com.selvirex.wi_fish.activity.SonarTraceActivity;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.SystemSettings;
import com.selvirex.wi_fish.model.Product;
import com.selvirex.wi_fish.service.SounderControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

/** The rules under the settings dialogs, with the dialogs on a screen and a sounder that only holds its settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * Each test instance gets a fresh settings object, so offsets do not carry over between tests.
     */
    private final SystemSettings settings = new SystemSettings();
    /**
     * Any method besides the two getters returns null.
     */
    private final SounderControl sounder = (SounderControl) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SounderControl.class}, (proxy, method, args) -> method.getName().equals("getSystemSettings")
                    ? settings : method.getName().equals("getPingParameters") ? PingParameterStore.getInstance() : null);

    private Activity activity;

    private void show(DialogFragment dialog, String tag) {
        dialog.show(activity.getFragmentManager(), tag);
        // Idling runs the fragment transaction and view creation before any lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private void setUnit(int unit) {
        // commit writes synchronously, so the next refresh reads the new unit.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("dpeth_units", unit).commit();
    }

    @Test
    public void depthShownPerUnitAndKeptWithin300Cm() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainSettingsFragment main = MainSettingsFragment.newInstance();
        main.setSonarService(sounder);
        // The fragment posts its updates to this main-looper handler.
        main.setHandler(new Handler(Looper.getMainLooper()));
        show(main, "main_settings");
        // Pairs of unit and offset in cm. For example, 100 cm is 39.4 in, shown as 3 ft 3 in; 60
        // cm is 23.6 in, rounded to 2 ft 0 in. 450 is kept to 300 cm, which is 118 in or 9 ft 10
        // in; -1000 is kept to -300, shown as -3.0 m. 300 cm is 1.64 fm, shown as 1.6.
        int[][] cases = {{0, 100}, {0, 60}, {0, 450}, {0, -450}, {1, 150}, {1, -1000}, {2, 300}};
        String[] shown = {"3 ft 3 in", "2 ft 0 in", "9 ft 10 in", "-9 ft 10 in", "1.5 m", "-3.0 m", "1.6 fm"};
        for (int i = 0; i < cases.length; i++) {
            setUnit(cases[i][0]);
            main.setDepthOffset(cases[i][1], false);
            assertEquals(shown[i], text(main, R.id.transducer_depth_value));
        }
        // The last case's 300 reached the sounder's settings.
        assertEquals(300, settings.getTransducerOffset());

        // the transducer depth dialog in fathoms: 300 cm above shows as 1.6 and goes back as 292 cm above
        settings.setTransducerOffset(-300);
        TransducerDepthFragment depth = TransducerDepthFragment.newInstance();
        depth.setSources(main, sounder);
        show(depth, "trans_depth");
        // Position 16 matches 1.6 fm.
        assertEquals(16, ((Spinner) depth.getDialog().findViewById(R.id.spinner_transducer_depth_a)).getSelectedItemPosition());
        // The second spinner is hidden in fathoms.
        assertEquals(View.GONE, depth.getDialog().findViewById(R.id.spinner_transducer_depth_b).getVisibility());
        // The negative offset selects the "above" radio button.
        assertEquals(R.id.radio_above, ((RadioGroup) depth.getDialog().findViewById(R.id.radio_group)).getCheckedRadioButtonId());
        depth.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing writes the value back: 1.6 × 182.88 = 292.6 cm, kept as 292 and negative for
        // "above".
        assertEquals(-292, settings.getTransducerOffset());
        // The main dialog, given as a source, shows the new value.
        assertEquals("-1.6 fm", text(main, R.id.transducer_depth_value));
    }

    private SonarSettingsFragment traceSettings() {
        // The trace activity is only created and started, not resumed.
        activity = Robolectric.buildActivity(SonarTraceActivity.class).create().start().get();
        SonarSettingsFragment dialog = SonarSettingsFragment.newInstance(0, 0, 1, 0);
        dialog.setSounder(sounder);
        show(dialog, "sonar_trace_settings");
        return dialog;
    }

    private String label(Spinner spinner, int position) {
        // Builds the adapter's row view for that position and reads its value text.
        return ((TextView) spinner.getAdapter().getView(position, null, spinner).findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void rangeListsPerUnit() {
        PingParameterStore.getInstance().setStartDepth(0, 0);
        // Config 0's range is set before the dialog opens, so its lists are built around 0 to 2000
        // cm.
        PingParameterStore.getInstance().setEndDepth(0, 2000);
        SonarSettingsFragment dialog = traceSettings();
        // unit, then shallow count, deep count, first deep entry, deep entry nearest 2000 cm
        String[][] expected = {{"ft", "15", "28", "5", "60"}, {"m", "11", "25", "2", "20"}, {"fm", "9", "24", "1", "10"}};
        for (int unit = 0; unit < 3; unit++) {
            setUnit(unit);
            // Rebuilds the range lists after the unit change; idling lets the posted refresh run.
            dialog.scheduleRefresh(false, true, false);
            shadowOf(Looper.getMainLooper()).idle();
            Spinner shallow = (Spinner) dialog.getDialog().findViewById(R.id.spinner_shallow);
            Spinner deep = (Spinner) dialog.getDialog().findViewById(R.id.spinner_deep);
            String[] e = expected[unit];
            assertEquals(e[0], text(dialog, R.id.text_deep_unit));
            assertEquals(e[1], "" + shallow.getAdapter().getCount());
            assertEquals("0", label(shallow, shallow.getSelectedItemPosition()));
            assertEquals(e[2], "" + deep.getAdapter().getCount());
            assertEquals(e[3], label(deep, 0));
            assertEquals(e[4], label(deep, deep.getSelectedItemPosition()));
        }
    }

    @Test
    public void paletteIdsToSpinnerPositions() {
        // Id 6 gives position 2 under first argument 0 but position 0 under 1, so the mapping
        // depends on the first argument.
        assertEquals(2, SonarSettingsFragment.findPaletteIndex(0, 6));
        assertEquals(3, SonarSettingsFragment.findPaletteIndex(1, 3));
        assertEquals(0, SonarSettingsFragment.findPaletteIndex(1, 6));
        assertEquals(0, SonarSettingsFragment.findPaletteIndex(0, 9));
        assertEquals(0, SonarSettingsFragment.findPaletteIndex(2, 4));
        // the sonar trace's stored palette is shown selected
        SonarSettingsFragment dialog = traceSettings();
        // Palette id 8 shows as spinner position 4 once the posted update runs.
        dialog.setPalette(8);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner palette = (Spinner) dialog.getDialog().findViewById(R.id.spinner_palette);
        assertEquals(4, palette.getSelectedItemPosition());
    }

    @Test
    public void helpPagePerSounderType() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Product type : Product.values()) {
            HelpFragment help = HelpFragment.newInstance(type);
            show(help, "help");
            ArrayList<View> found = new ArrayList<>();
            help.getDialog().getWindow().getDecorView().findViewsWithText(found,
                    activity.getString(type == Product.WiFish ? R.string.help_wifish : R.string.help_dragonfly),
                    View.FIND_VIEWS_WITH_TEXT);
            assertEquals(type.toString(), 1, found.size());
            // Each dialog is dismissed before the next one is shown under the same tag.
            help.dismiss();
        }
    }
}
