/* Stand-in for the Wear support library's WatchFaceCompanion: the extras of a companion config intent. */
package android.support.wearable.companion;

public final class WatchFaceCompanion {
    /** The node id of the watch whose watch face is being configured. */
    public static final String EXTRA_PEER_ID = "android.support.wearable.companion.extra.PEER_ID";
}
