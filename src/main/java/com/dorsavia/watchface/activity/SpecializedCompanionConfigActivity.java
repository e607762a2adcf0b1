/*
 * Handheld settings screen that reads the watch face configuration from the peer watch's "/config"
 * data item and sends single-key changes back as messages. onCreate binds views and builds a
 * GoogleApiClient. onStart connects it, and onConnected both fetches the current data item and
 * registers for later changes, so each path ends in updateUi, which maps stored values back to
 * display names. Dialog choices and the animations switch each call a sendConfigUpdateMessage
 * overload, and onStop removes the listener and disconnects.
 */
package com.dorsavia.watchface.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.wearable.companion.WatchFaceCompanion;
import android.support.wearable.view.CircledImageView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.ItemProcessor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.dorsavia.watchface.R;
import com.dorsavia.watchface.common.Constants;
import com.dorsavia.watchface.common.Utils;

import timber.log.Timber;

/**
 * The handheld companion activity that displays various Material Design-ified
 * settings for configuring the watch face.
 */
public class SpecializedCompanionConfigActivity extends ActionBarActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
        ResultCallback<DataApi.DataItemResult>, CompoundButton.OnCheckedChangeListener {

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; every Wearable call here
     * goes through it.
     */
    private GoogleApiClient googleApiClient; //Used to talk to the wearable; peerId is the id of the connected watch
    /**
     * Comes from the launching intent and is null when none was passed, in which case onConnected
     * shows the no-device dialog and every send is skipped.
     */
    private String peerId;

    /**
     * Set both by updateUnitsSelection and by the dialog callback, and passed as the preselected
     * row to chooseUnits; it stays 0 until a matching value is seen.
     */
    private int selectedUnitsIndex = 0; //Index of the currently selected units in the units dialog

    /**
     * Package-visible so the generated injector can assign these fields directly.
     */
    @InjectView(R.id.circleColor) CircledImageView circleColor;
    @InjectView(R.id.txtColor) TextView txtColor;
    @InjectView(R.id.txtUnits) TextView txtUnits;
    @InjectView(R.id.txtAnimations) TextView txtAnimations;
    @InjectView(R.id.switchAnimations) SwitchCompat switchAnimations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before injection, because the views are looked up in it.
        setContentView(R.layout.activity_specialized_config);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ButterKnife.inject(this);

        // Registered only after injection, since switchAnimations is null before it.
        switchAnimations.setOnCheckedChangeListener(this);

        peerId = getIntent().getStringExtra(WatchFaceCompanion.EXTRA_PEER_ID);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up just closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            // After launching acknowledgements, control still falls through, so the return value
            // is whatever the superclass reports.
            if (item.getItemId() == R.id.menu_acknowledgements) {
                startActivity(new Intent(this, AcknowledgementsActivity.class));
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // The listener was added only after a successful connection, so removal and disconnect are
        // needed only when connected.
        if (null != googleApiClient && googleApiClient.isConnected()) {
            Wearable.DataApi.removeListener(googleApiClient, this);
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Timber.d("onConnected: " + connectionHint);

        if (peerId != null) {
            Uri.Builder builder = new Uri.Builder();
            Uri uri = builder.scheme("wear").path("/config").authority(peerId).build();

            // The one-shot read fills the UI with the current state, and the listener keeps it in
            // sync afterwards.
            Wearable.DataApi.getDataItem(googleApiClient, uri).setResultCallback(this);
            Wearable.DataApi.addListener(googleApiClient, this);
        } else {
            displayNoConnectedDeviceDialog();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; nothing here reconnects.
        Timber.d("onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Timber.d("onConnectionFailed: " + result);
        displayNoConnectedDeviceDialog();
    }

    @Override
    public void onResult(DataApi.DataItemResult dataItemResult) {
        // Any failed status or missing item falls back to updateUi(null), which shows the
        // defaults.
        if (dataItemResult != null && dataItemResult.getStatus().isSuccess() &&
                dataItemResult.getDataItem() != null) {

            DataItem configDataItem = dataItemResult.getDataItem();
            DataMapItem dataMapItem = DataMapItem.fromDataItem(configDataItem);
            DataMap config = dataMapItem.getDataMap();
            updateUi(config);
        } else {
            updateUi(null);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Deletions and items on other paths are ignored.
        for (DataEvent dataEvent : dataEvents) {
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = dataEvent.getDataItem();
                if (dataItem.getUri().getPath().equals("/config")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    final DataMap config = dataMapItem.getDataMap();
                    Timber.d("Config DataItem updated:" + config);
                    // View updates are posted to the UI thread, and config is final so the
                    // Runnable can capture it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUi(config);
                        }
                    });
                }
            }
        }
    }

    /**
     * Updates the selected color, units and animation setting in the UI
     * @param config The current configuration settings
     */
    private void updateUi(DataMap config) {
        // These key strings must match the ones the send calls use; with no stored value,
        // animations default to on.
        updateColorSelection("BACKGROUND_COLOR", config, Constants.DEFAULT_BACKGROUND_COLOR_NAME);
        updateUnitsSelection("UNITS", config, Constants.DEFAULT_UNITS);
        updateAnimationSelection("USE_ANIMATIONS", config, true);
    }

    /**
     * Updates the color in the UI
     * @param configKey Which config to update
     * @param config The current configuration settings
     * @param defaultColorNameResId The default color to select, if none is currently selected
     */
    private void updateColorSelection(String configKey, DataMap config, int defaultColorNameResId) {
        // The stored color is an int, so each named color is resolved and compared, and the first
        // name whose color equals it is shown.
        String defaultColorName = getString(defaultColorNameResId);
        int defaultColor = Utils.backgroundColorForName(this, defaultColorName);
        int color = config != null ? config.getInt(configKey, defaultColor) : defaultColor;
        String[] colorNames = getResources().getStringArray(R.array.bg_color_name_array);
        for (int i = 0; i < colorNames.length; i++) {
            // If no name resolves to the stored int, the row keeps its previous text and circle
            // color.
            if (Utils.backgroundColorForName(this, colorNames[i]) == color) {
                txtColor.setText(colorNames[i]);
                circleColor.setCircleColor(color);
                break;
            }
        }
    }

    /**
     * Updates the units in the UI
     * @param configKey Which config to update
     * @param config The current configuration settings
     * @param defaultUnitsNameResId The default units to select, if none is currently selected
     */
    private void updateUnitsSelection(String configKey, DataMap config, int defaultUnitsNameResId) {
        String defaultUnitsName = getString(defaultUnitsNameResId);
        // Units travel as the enum name, e.g. "IMPERIAL", and are matched against the display
        // array ignoring case; with no match, the text and index stay unchanged.
        String unitsName = config != null ? config.getString(configKey, defaultUnitsName) : defaultUnitsName;
        String[] unitsNames = getResources().getStringArray(R.array.units_array);
        for (int i = 0; i < unitsNames.length; i++) {
            if (unitsName.equalsIgnoreCase(unitsNames[i])) {
                selectedUnitsIndex = i;
                txtUnits.setText(unitsNames[i]);
                break;
            }
        }
    }

    /**
     * Updates the switch in the UI
     * @param configKey Which config to update
     * @param config The current configuration settings
     * @param defaultUseAnimations The default setting to select, if none is currently selected
     */
    private void updateAnimationSelection(String configKey, DataMap config, boolean defaultUseAnimations) {
        // Don't broadcast a message from here; only change the UI
        switchAnimations.setOnCheckedChangeListener(null);

        boolean useAnimations = config != null ? config.getBoolean(configKey, defaultUseAnimations) : defaultUseAnimations;
        String[] animationNames = getResources().getStringArray(R.array.animations_array);
        // Index 0 is the "off" label and 1 the "on" label, so the array needs at least two
        // entries.
        txtAnimations.setText(animationNames[useAnimations ? 1 : 0]);
        switchAnimations.setChecked(useAnimations);

        // Re-register the listener
        switchAnimations.setOnCheckedChangeListener(this);
    }

    @OnClick(R.id.btnColor)
    public void chooseColor() {
        new MaterialDialog.Builder(this)
                .title(R.string.background_color)
                .items(R.array.bg_color_name_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The watch receives the resolved color int, not the name, and this
                        // screen's UI changes only when the data item changes later.
                        sendConfigUpdateMessage("BACKGROUND_COLOR", Utils.backgroundColorForName(SpecializedCompanionConfigActivity.this, text.toString()));
                    }
                })
                .negativeText(R.string.cancel)
                .itemProcessor(new ItemProcessor(this) {
                    @Override
                    protected int getLayout(int i) {
                        return R.layout.item_color;
                    }

                    @Override
                    protected void onViewInflated(int position, CharSequence text, View view) {
                        CircledImageView circle = ButterKnife.findById(view, R.id.circle);
                        circle.setCircleColor(Utils.backgroundColorForName(view.getContext(), text.toString()));
                        TextView title = ButterKnife.findById(view, R.id.title);
                        title.setText(text);
                    }
                })
                .show();
    }

    @OnClick(R.id.btnUnits)
    public void chooseUnits() {
        new MaterialDialog.Builder(this)
                .title(R.string.units)
                .items(R.array.units_array)
                .itemsCallbackSingleChoice(selectedUnitsIndex, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Stored before sending so the dialog preselects this row when it is
                        // reopened.
                        selectedUnitsIndex = which;
                        // Only the imperial label is tested, so any other choice sends METRIC.
                        boolean isImperial = text.toString().equalsIgnoreCase(getString(R.string.units_imperial));
                        sendConfigUpdateMessage("UNITS", (isImperial ? Constants.Units.IMPERIAL : Constants.Units.METRIC).name());
                    }
                })
                .positiveText(R.string.choose)
                .negativeText(R.string.cancel)
                .show();
    }

    @OnClick(R.id.btnAnimations)
    public void toggleUseAnimations() {
        // Merely toggle the view
        switchAnimations.toggle();
    }

    @Override
    public void onCheckedChanged(CompoundButton switchWidget, boolean isChecked) {
        // All animation sends go through this listener, which updateAnimationSelection detaches
        // while it applies incoming values.
        if (switchWidget == switchAnimations) {
            sendConfigUpdateMessage("USE_ANIMATIONS", isChecked);
        }
    }

    /**
     * Sends a modified configuration data point to the watch
     * @param configKey The configuration data point
     * @param color The proposed value for the data point
     */
    private void sendConfigUpdateMessage(String configKey, int color) {
        // Each message carries just the one changed key, not the full configuration.
        if (peerId != null) {
            DataMap config = new DataMap();
            config.putInt(configKey, color);
            byte[] rawData = config.toByteArray();
            // Sent as a message, not written as a data item, so nothing here writes "/config"
            // itself.
            Wearable.MessageApi.sendMessage(googleApiClient, peerId, "/config", rawData);

            // Logged in hex, e.g. an opaque black shows as ff000000.
            Timber.d("Sent watch face config message: " + configKey + " -> " + Integer.toHexString(color));
        }
    }

    /**
     * Sends a modified configuration data point to the watch
     * @param configKey The configuration data point
     * @param units The proposed value for the data point
     */
    private void sendConfigUpdateMessage(String configKey, String units) {
        if (peerId != null) {
            DataMap config = new DataMap();
            config.putString(configKey, units);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(googleApiClient, peerId, "/config", rawData);

            Timber.d("Sent watch face config message: " + configKey + " -> " + units);
        }
    }

    /**
     * Sends a modified configuration data point to the watch
     * @param configKey The configuration data point
     * @param useAnimations The proposed value for the data point
     */
    private void sendConfigUpdateMessage(String configKey, boolean useAnimations) {
        // Same pattern as the other overloads, differing only in the DataMap put call.
        if (peerId != null) {
            DataMap config = new DataMap();
            config.putBoolean(configKey, useAnimations);
            byte[] rawData = config.toByteArray();
            Wearable.MessageApi.sendMessage(googleApiClient, peerId, "/config", rawData);

            Timber.d("Sent watch face config message: " + configKey + " -> " + useAnimations);
        }
    }

    /** Displays an error if no wearable is connected */
    private void displayNoConnectedDeviceDialog() {
        // Shown when no peer id was supplied or the client failed to connect.
        new MaterialDialog.Builder(this)
                .content(R.string.title_no_device_connected)
                .positiveText(R.string.ok_no_device_connected)
                .show();
    }
}
