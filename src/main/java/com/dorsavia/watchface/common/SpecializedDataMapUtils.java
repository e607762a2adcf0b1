/*
 * Wraps asynchronous reads and writes of this node's /config and /weather/data items in the
 * Wearable data layer. Each fetch first asks NodeApi for the local node, builds a wear URI from
 * that node's id and the path, then asks DataApi for that one item. The result therefore reaches
 * the caller's callback two result callbacks later, never before the fetch method returns. A
 * failed lookup travels as null, and each public fetch turns it into its own empty value. A write
 * builds a fresh request at /config, so merging with the keys already stored is up to the caller.
 */
package com.dorsavia.watchface.common;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

/**
 * Reads and writes this node's /config and /weather/data items in the Wearable data layer.
 */
public class SpecializedDataMapUtils {
    private static final String PATH_CONFIG = "/config";
    private static final String PATH_WEATHER_DATA = "/weather/data";
    /**
     * The one DataMap key under /weather/data; its value is the whole WeatherData as a single JSON
     * string.
     */
    private static final String KEY_WEATHER_DATA_JSON = "weather_data_json";

    public interface FetchWeatherDataCallback {
        /** Called with null when no weather data item is stored yet. */
        void onWeatherDataFetched(WeatherData weatherData);
    }

    public interface FetchConfigDataMapCallback {
        /** Called with an empty map when no config item is stored yet. */
        void onConfigDataMapFetched(DataMap config);
    }

    /**
     * Internal step shared by both public fetches; it receives null when the DataApi lookup did
     * not succeed.
     */
    private interface FetchDataItemCallback {
        void onDataItemFetched(DataItem dataItem);
    }

    public static void fetchWeatherData(GoogleApiClient client, final FetchWeatherDataCallback callback) {
        fetchLocalDataItem(client, PATH_WEATHER_DATA, new FetchDataItemCallback() {
            @Override
            public void onDataItemFetched(DataItem dataItem) {
                // Gson parsing runs only for an item that exists; a missing item gives the caller
                // null, not an empty WeatherData.
                callback.onWeatherDataFetched(dataItem != null ? retrieveWeatherDataFromDataItem(dataItem) : null);
            }
        });
    }

    public static void fetchConfigDataMap(GoogleApiClient client, final FetchConfigDataMapCallback callback) {
        fetchLocalDataItem(client, PATH_CONFIG, new FetchDataItemCallback() {
            @Override
            public void onDataItemFetched(DataItem dataItem) {
                // An empty map stands for "nothing stored yet", so callers can read keys with
                // their own defaults and never test for null.
                callback.onConfigDataMapFetched(dataItem != null
                        ? DataMapItem.fromDataItem(dataItem).getDataMap() : new DataMap());
            }
        });
    }

    /** Replaces this node's /config item with the given map. */
    public static void putConfigDataItem(GoogleApiClient client, DataMap newConfig) {
        // A new request carries only the keys copied in below, so any key absent from newConfig
        // disappears from the stored item.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(PATH_CONFIG);
        putDataMapRequest.getDataMap().putAll(newConfig);
        // Returns without waiting for the write; the PendingResult is not kept, so a failed put
        // goes unreported.
        Wearable.DataApi.putDataItem(client, putDataMapRequest.asPutDataRequest());
    }

    /** Reads the Gson JSON of WeatherData that WeatherUpdateService puts at /weather/data. */
    public static WeatherData retrieveWeatherDataFromDataItem(DataItem dataItem) {
        String json = DataMapItem.fromDataItem(dataItem).getDataMap().getString(KEY_WEATHER_DATA_JSON);
        return new Gson().fromJson(json, WeatherData.class);
    }

    private static void fetchLocalDataItem(final GoogleApiClient client, final String path,
            final FetchDataItemCallback callback) {
        Wearable.NodeApi.getLocalNode(client).setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
            @Override
            public void onResult(NodeApi.GetLocalNodeResult localNodeResult) {
                Uri uri = new Uri.Builder().scheme("wear").path(path)
                        .authority(localNodeResult.getNode().getId()).build();
                Wearable.DataApi.getDataItem(client, uri).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        // A non-success status maps to null here, and the public fetches turn that
                        // into null weather or an empty config.
                        callback.onDataItemFetched(dataItemResult.getStatus().isSuccess()
                                ? dataItemResult.getDataItem() : null);
                    }
                });
            }
        });
    }
}
