/*
 * Stand-in for the Wearable Data Layer of Google Play Services: one in-memory store and message
 * bus shared by every GoogleApiClient in the process. The watch and phone halves run in one
 * process here, so the network has one node, the local one, which is also its connected node.
 * Data listeners are told of each put on the main thread, where Play Services calls them; each
 * message reaches the live WearableListenerServices on one background thread.
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class DataLayer implements DataApi, MessageApi, NodeApi {
    static final DataLayer INSTANCE = new DataLayer();

    private static final Node LOCAL_NODE = new Node() {
        @Override
        public String getId() {
            return "local";
        }
    };

    final List<WearableListenerService> listenerServices = new CopyOnWriteArrayList<WearableListenerService>();
    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<DataListener>();
    private final Map<String, DataItem> dataItems = new ConcurrentHashMap<String, DataItem>();
    private final AtomicInteger lastRequestId = new AtomicInteger();
    private final ExecutorService messageThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "WearableListenerService");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void addListener(GoogleApiClient client, DataListener listener) {
        dataListeners.add(listener);
    }

    @Override
    public void removeListener(GoogleApiClient client, DataListener listener) {
        dataListeners.remove(listener);
    }

    @Override
    public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        return dataItemResult(dataItems.get(uri.toString()));
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority(LOCAL_NODE.getId()).path(request.path).build();
        final DataItem dataItem = new DataItem(uri, request.data);
        dataItems.put(uri.toString(), dataItem);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : dataListeners) {
                    // A listener removed by an earlier one in this loop is not told any more.
                    if (dataListeners.contains(listener)) {
                        listener.onDataChanged(new DataEventBuffer(Collections.singletonList(
                                new DataEvent(DataEvent.TYPE_CHANGED, dataItem))));
                    }
                }
            }
        });
        return dataItemResult(dataItem);
    }

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final int requestId;
        if (LOCAL_NODE.getId().equals(nodeId)) {
            requestId = lastRequestId.incrementAndGet();
            final MessageEvent messageEvent = new MessageEvent(path, data);
            for (final WearableListenerService service : listenerServices) {
                messageThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        service.onMessageReceived(messageEvent);
                    }
                });
            }
        } else {
            requestId = UNKNOWN_REQUEST_ID;
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return requestId != UNKNOWN_REQUEST_ID ? Status.SUCCESS : new Status(4000);
            }
        });
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return Collections.singletonList(LOCAL_NODE);
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult() {
            @Override
            public Node getNode() {
                return LOCAL_NODE;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    private static PendingResult<DataItemResult> dataItemResult(final DataItem dataItem) {
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return dataItem;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }
}
