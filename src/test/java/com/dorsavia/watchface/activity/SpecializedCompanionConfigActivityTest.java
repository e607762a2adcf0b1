/*
 * Drives the companion settings screen under Robolectric and checks each change end to end. Every
 * setup starts the watch's config receiver, empties /config and opens the screen with the watch's
 * node id. A test acts on a dialog or row, idles until the screen's label shows the new value, and
 * then reads /config back through Host to confirm the receiver stored it. Host.tearDown stops
 * everything after each test, because the data layer is shared across the process.
 */
package com.dorsavia.watchface.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.watchface.Host;
import com.dorsavia.watchface.R;
import com.dorsavia.watchface.common.SpecializedDataMapUtils;
import com.dorsavia.watchface.service.SpecializedConfigListenerService;
import com.google.android.gms.wearable.DataMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The companion settings screen changes the watch's /config item through its receiver. */
@RunWith(RobolectricTestRunner.class)
public class SpecializedCompanionConfigActivityTest {
    private SpecializedCompanionConfigActivity settings;

    @Before
    public void setUp() {
        // Without this receiver a message sent from the screen would never become a /config item,
        // and the config assertions would fail.
        Host.startService(SpecializedConfigListenerService.class);
        // Resetting to an empty map gives every test the defaults checked first: Black, Imperial
        // and animations On.
        SpecializedDataMapUtils.putConfigDataItem(Host.client(), new DataMap());
        Host.idle();
        settings = Host.openSettings(Host.watchNodeId()).get();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Draws the laid-out view into an off-screen bitmap and samples its middle pixel; a view with
     * zero width or height makes createBitmap throw.
     */
    private static int centerPixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private int color(int colorRes) {
        return settings.getResources().getColor(colorRes);
    }

    @Test
    public void colourDialogShowsEachColourAndSendsTheChosenOneToTheWatch() throws Exception {
        assertEquals("Black", settings.txtColor.getText().toString());
        assertEquals(color(R.color.bg_black), centerPixel(settings.circleColor));

        settings.findViewById(R.id.btnColor).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Position 2 of the colour list is Blue, as asserted below.
        View row = list.getAdapter().getView(2, null, list);
        // A row built directly by the adapter has never been measured, so it is given a 320 px
        // exact width and free height, then laid out, before centerPixel can draw it.
        row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        assertEquals("Blue", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(color(R.color.bg_blue), centerPixel(row.findViewById(R.id.circle)));

        shadowOf(dialog).clickOnItem(2);
        // The choice goes to the watch as a message and comes back through /config, so the looper
        // runs until the label changes rather than checking at once.
        Host.idleUntil(() -> "Blue".equals(settings.txtColor.getText().toString()));
        // The stored value is the resolved colour int, not the colour's name.
        assertEquals(color(R.color.bg_blue), Host.config().getInt("BACKGROUND_COLOR"));
        assertEquals(color(R.color.bg_blue), centerPixel(settings.circleColor));
    }

    @Test
    public void unitsDialogSendsTheChoiceOnChoose() throws Exception {
        assertEquals("Imperial", settings.txtUnits.getText().toString());

        settings.findViewById(R.id.btnUnits).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picking item 1 (Metric) only marks the choice; the name says nothing is sent until the
        // positive button is pressed.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.idleUntil(() -> "Metric".equals(settings.txtUnits.getText().toString()));
        assertEquals("METRIC", Host.config().getString("UNITS"));
    }

    @Test
    public void animationsRowTogglesTheSwitchWhichSendsTheSetting() throws Exception {
        assertEquals("On", settings.txtAnimations.getText().toString());
        assertTrue(settings.switchAnimations.isChecked());

        // Tapping the whole row is expected to flip the switch, not just the switch itself.
        settings.findViewById(R.id.btnAnimations).performClick();

        Host.idleUntil(() -> "Off".equals(settings.txtAnimations.getText().toString()));
        // Because the default passed is true, this holds only if false was actually stored, not
        // merely because the key is missing.
        assertFalse(Host.config().getBoolean("USE_ANIMATIONS", true));
        assertFalse(settings.switchAnimations.isChecked());
    }

    @Test
    public void withoutAWatchTheScreenSaysNoDeviceIsConnected() {
        // With no peer id the screen has no watch to talk to and should show the no-device alert
        // instead.
        Host.openSettings(null);
        assertEquals(settings.getString(R.string.title_no_device_connected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void menuOpensTheAcknowledgementsAndUpClosesTheScreen() {
        shadowOf(settings).clickMenuItem(R.id.menu_acknowledgements);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(AcknowledgementsActivity.class.getName(), started.getComponent().getClassName());
        AcknowledgementsActivity acknowledgements =
                Robolectric.buildActivity(AcknowledgementsActivity.class, started).setup().get();
        ViewGroup content = acknowledgements.findViewById(android.R.id.content);
        // Reaches the text through the activity's own layout: the first child of the content
        // frame, then its first child.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(settings.getString(R.string.acknowledgements_text), text.getText().toString());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        // The home (up) item should finish the settings screen.
        assertTrue(settings.isFinishing());
    }
}
