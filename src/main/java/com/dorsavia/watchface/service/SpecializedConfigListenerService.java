/*
 * Receives /config messages from the phone's settings screen and merges their keys into the
 * watch's stored /config item. It blocks until a GoogleApiClient connects, fetches the current
 * config, overlays the received keys and writes the result back. Keys the message leaves out keep
 * their stored values.
 */
package com.dorsavia.watchface.service;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.dorsavia.watchface.common.SpecializedDataMapUtils;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Watch side of the companion settings screen: writes the keys of each /config message into the
 * watch's /config item, which the watch face and the settings screen both follow.
 */
public class SpecializedConfigListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored, so only config changes reach the merge below.
        if (!messageEvent.getPath().equals("/config")) {
            return;
        }
        // The payload is a serialized DataMap holding just the keys the user changed.
        final DataMap configKeysToOverwrite = DataMap.fromByteArray(messageEvent.getData());
        Timber.d("Received watch face config message: " + configKeysToOverwrite);

        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        // Blocking is allowed here because WearableListenerService delivers messages on a
        // background thread; after 30 seconds without a connection the message is dropped.
        ConnectionResult connectionResult = googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess()) {
            Timber.e("Failed to connect to GoogleApiClient: " + connectionResult);
            return;
        }

        SpecializedDataMapUtils.fetchConfigDataMap(googleApiClient,
                new SpecializedDataMapUtils.FetchConfigDataMapCallback() {
                    @Override
                    public void onConfigDataMapFetched(DataMap currentConfig) {
                        // putAll runs on the stored map after it is fetched, so a received key
                        // overwrites its stored value while every other key survives; for example
                        // stored {UNITS, BACKGROUND_COLOR} plus message {UNITS=METRIC} keeps the
                        // colour.
                        currentConfig.putAll(configKeysToOverwrite);
                        SpecializedDataMapUtils.putConfigDataItem(googleApiClient, currentConfig);
                    }
                });
    }
}
