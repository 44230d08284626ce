/*
 * Keeps one shared Google Cast session and plays local or web media on the selected receiver.
 * getInstance registers a MediaRouter callback. Selecting a route stores the device and connects a
 * GoogleApiClient. On connect, ConnectionCallbacks launches the receiver app and sets connected.
 * loadMedia waits for that launch, resolves links that BSPYTParse recognises, starts a
 * MediaHttpServer for local files and sends a MediaInfo to the RemoteMediaPlayer. Player
 * transitions reach listeners as integer codes through notifyStatus and notifyState, and
 * disconnect tears the whole session down.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.nortalix.bspandroidl.free.R;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CastManager {

    private static final String CAST_APP_ID = "YOUR_CAST_APP_ID";
    private static CastManager instance;
    /**
     * Number of getInstance calls not yet matched by release; when release brings it to zero the
     * instance is cleaned up and dropped.
     */
    private static int refCount = 0;
    private Context context;
    private boolean suspended;
    /**
     * Set only after the receiver app launches successfully, and cleared by disconnect;
     * loadMedia's background waiters poll it, hence volatile.
     */
    private volatile boolean connected;
    /**
     * True only after the receiver reports a successful load; reset at the start of loadMedia, in
     * stop and in disconnect, and required by play and pause.
     */
    private boolean loaded;

    private CastDevice castDevice;
    private GoogleApiClient apiClient;
    private Cast.Listener castListener;
    private ConnectionCallbacks connectionCallbacks;
    private ConnectionFailedListener connectionFailedListener;

    private CastChannel castChannel;
    private RemoteMediaPlayer remotePlayer;
    private MediaHttpServer httpServer;
    private RouteCallback routeCallback;
    private MediaRouteSelector routeSelector;
    private MediaRouter mediaRouter;
    /**
     * Last player state seen in a status update; the listener compares the old and new values to
     * detect transitions.
     */
    private int playerState;
    private String routeId;
    /**
     * Set by stop when loaded media was still active and cleared once the player reaches idle;
     * loadMedia waits on it so a new load does not overlap the stop.
     */
    private volatile boolean pendingReload;
    private String mediaUrl;

    private ArrayList<StatusListener> statusListeners;
    private ArrayList<StateListener> stateListeners;

    /**
     * The route callback is removed first so no route events arrive while disconnect tears the
     * session down.
     */
    private void cleanup() {
        removeRouteCallback();
        disconnect();
        routeCallback = null;
        routeSelector = null;
        mediaRouter = null;
        context = null;
    }

    private void removeRouteCallback() {
        if (mediaRouter != null) {
            mediaRouter.removeCallback(routeCallback);
        }
    }

    /**
     * Adds the cast button only while a route selector exists, that is between getInstance and the
     * final release.
     */
    void addCastMenuItem(Menu m, Context c) {
        if (routeSelector != null) {
            MenuItem item = m.add(0, R.id.media_route_menu_item, 0, R.string.s_cast_play);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            MediaRouteActionProvider provider = new MediaRouteActionProvider(c);
            MenuItemCompat.setActionProvider(item, provider);
            // MenuItemCompat ignores the provider on a plain framework menu item; a click then asks it directly
            item.setOnMenuItemClickListener(i -> provider.onPerformDefaultAction());
            provider.setRouteSelector(routeSelector);
        }
    }

    public synchronized void addStatusListener(StatusListener l) {
        if (statusListeners == null)
            statusListeners = new ArrayList<>();
        statusListeners.add(l);
    }

    public synchronized void removeStatusListener(StatusListener l) {
        if (statusListeners != null)
            statusListeners.remove(l);
    }

    /**
     * The list is copied under the lock and the listeners are called outside it, so a listener may
     * add or remove itself without a ConcurrentModificationException and without holding the
     * monitor.
     */
    private void notifyStatus(int status) {
        if (statusListeners == null || statusListeners.size() < 1)
            return;

        final ArrayList<StatusListener> listeners;
        synchronized (this) {
            listeners = (ArrayList<StatusListener>)statusListeners.clone();
        }
        final int i_max = listeners.size();
        for (int i = 0; i < i_max; i++) {
            listeners.get(i).onStatusChanged(status);
        }
    }

    public synchronized void addStateListener(StateListener l) {
        if (stateListeners == null)
            stateListeners = new ArrayList<>();
        stateListeners.add(l);
    }

    public synchronized void removeStateListener(StateListener l) {
        if (stateListeners != null)
            stateListeners.remove(l);
    }

    /**
     * Same copy-then-call scheme as notifyStatus, for route state codes.
     */
    public void notifyState(int state) {
        if (stateListeners == null || stateListeners.size() < 1)
            return;

        final ArrayList<StateListener> listeners;
        synchronized (this) {
            listeners = (ArrayList<StateListener>)stateListeners.clone();
        }
        final int i_max = listeners.size();
        for (int i = 0; i < i_max; i++) {
            listeners.get(i).onStateChanged(state);
        }
    }

    /**
     * The first call stores the application context rather than the caller's, builds a selector
     * for CAST_APP_ID's control category and starts an active route scan. Every call increments
     * refCount, so each call must be paired with release.
     */
    public synchronized static CastManager getInstance(Context c) {
        if (instance == null) {
            instance = new CastManager();
            instance.context = c.getApplicationContext();
            instance.routeSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)).build();
            instance.mediaRouter = MediaRouter.getInstance(instance.context);
            // RouteCallback reaches the manager through owner, so owner is set before addCallback
            // can deliver events.
            instance.routeCallback = instance.new RouteCallback();
            instance.routeCallback.owner = instance;
            instance.mediaRouter.addCallback(instance.routeSelector, instance.routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
        refCount++;
        return instance;
    }

    public synchronized static void release() {
        refCount--;
        if (refCount == 0) {
            instance.cleanup();
            instance = null;
        }
    }

    /**
     * True as soon as a route is selected and its device stored, which can be before the receiver
     * app has launched; the instance field connected tracks that later step.
     */
    public synchronized static boolean isConnected() {
        if (instance != null) {
            return instance.castDevice != null ? true : false;
        } else {
            return false;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
    private class RouteCallback extends MediaRouter.Callback {
        CastManager owner;

        private RouteCallback() {
        }

        /**
         * Connecting is asynchronous: createCastClient only starts it, and state 1 goes out before
         * ConnectionCallbacks has launched the app.
         */
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            owner.castDevice = CastDevice.getFromBundle(info.getExtras());
            owner.routeId = info.getId();
            owner.createCastClient();
            owner.notifyState(1);
        }

        /**
         * Listeners get state 2 and status 400 while the session still exists, and only then is it
         * torn down.
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            owner.notifyState(2);
            owner.notifyStatus(400);
            owner.disconnect();
            owner.routeId = null;
            owner.castDevice = null;
        }
    }
    
    /**
     * connect returns at once; the outcome arrives in ConnectionCallbacks.onConnected or
     * ConnectionFailedListener.onConnectionFailed, and the receiver app disconnecting ends the
     * session through disconnect.
     */
    private void createCastClient() {
        castListener = new Cast.Listener() {
            @Override
            public void onApplicationStatusChanged() {
                if (apiClient == null) return;

            }

            @Override
            public void onVolumeChanged() {
                if (apiClient == null) return;

            }

            @Override
            public void onApplicationDisconnected(int statusCode) {
                disconnect();
            }
        };

        connectionCallbacks = new ConnectionCallbacks();
        connectionFailedListener = new ConnectionFailedListener();

        Cast.CastOptions.Builder optionsBuilder = Cast.CastOptions.builder(castDevice, castListener);
        apiClient = new GoogleApiClient.Builder(context).addApi(Cast.API, optionsBuilder.build()).addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener).build();
        apiClient.connect();
    }

    /**
     * Acts as a toggle: it pauses when the last reported state is playing and otherwise plays,
     * provided media is loaded.
     */
    public void resume() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            pause();
        } else {
            if (loaded && remotePlayer != null) {
                remotePlayer.play(apiClient);
            }
        }
    }

    public void pause() {
        if (loaded && remotePlayer != null) {
            remotePlayer.pause(apiClient);
        }
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    /**
     * Returns 0 when no player exists, for example before the first load or after disconnect.
     */
    public long getStreamDuration() {
        return remotePlayer == null ? 0 : remotePlayer.getStreamDuration();
    }

    public long getStreamPosition() {
        return remotePlayer == null ? 0 : remotePlayer.getApproximateStreamPosition();
    }

    public void seekTo(long pos) {
        if (remotePlayer != null)
            remotePlayer.seek(apiClient, pos);
    }

    /**
     * The device volume is scaled by 100/5, so 1.0 reads as 20 and 0.5 as 10; with no client the
     * default of 20 is returned.
     */
    public int getVolume() {
        if (apiClient == null)
            return getDefaultVolume();
        else {
            return (int)(Cast.CastApi.getVolume(apiClient) * 100.0 / 5.0);
        }
    }

    /**
     * Inverse of getVolume: 20 becomes 20*5/100 = 1.0 and 10 becomes 0.5. Any exception from the
     * call is dropped and the volume stays as it was.
     */
    public void setVolume(int vol) {
        if (apiClient != null) {
            final double mult = 5.0;
            double val = vol * mult / 100.0;
            try {
                Cast.CastApi.setVolume(apiClient, val);
            } catch (IllegalArgumentException iae) {

            } catch (IllegalStateException ise) {

            } catch (IOException ioe) {

            }
        }
    }

    /**
     * Three cases return true at once and retry the load later on a background thread: device
     * chosen but app not yet launched, a stop still finishing, or a link BSPYTParse recognises.
     * Otherwise it starts the local server and asks the receiver to load. Failures are reported as
     * status 1, and a true return means only that a load is under way.
     */
    public boolean loadMedia(final String fileLink, final long media_id) {
        final String url;
        boolean is_http = false;
        // This is the same class monitor that the static getInstance, release and isConnected
        // synchronize on.
        synchronized (CastManager.class) {
            // url is fileLink in both branches; only is_http differs.
            if (fileLink.toLowerCase().startsWith("http://") || fileLink.toLowerCase().startsWith("https://")) {
                is_http = true;
                url = fileLink;
            } else {
                url = fileLink;
            }

            // Polls every 500 ms for up to 20 tries, about 10 seconds, for the app launch, then
            // either reloads or reports status 1.
            if (castDevice != null && !connected) { // for preventing media loss at start, let's give it some chance
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int tries = 20; !connected && tries > 0; tries--) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ie) {
                                tries = 0;
                            }
                        }
                        if (castDevice != null && connected) { // connect ok
                            loadMedia(url, media_id);
                        } else {
                            notifyStatus(1);
                        }
                    }
                }).start();
                return true;
            }
            // After stop, waits the same way for the player to reach idle and clear pendingReload
            // before loading again.
            if (pendingReload) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int tries = 20; pendingReload && tries > 0; tries--) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ie) {
                                tries = 0;
                            }
                        }
                        if (castDevice != null && connected && !pendingReload) { // connect ok
                            loadMedia(url, media_id);
                        } else {
                            notifyStatus(1);
                        }
                    }
                }).start();
                return true;
            }

            if (is_http) {
                final String videoId = BSPYTParse.extractVideoId(url);
                if (videoId != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stream quality comes from the "prfstytr" preference, default "3".
                            // The resolved stream is stored against the original link in
                            // PlaylistStore, a new row or a renamed existing one, and loadMedia is
                            // called again with the stream URL and that row id.
                            int vRes = Integer.parseInt(PrefUtils.getStringPref(BSPApplication.getAppContext(), "prfstytr", "3"));
                            final BSPYTParse ytp = new BSPYTParse(vRes);
                            final String mp4_url = ytp.resolveStreamUrl(videoId);
                            if (mp4_url != null && ytp.hasStreamUrl()) {
                                final PlaylistStore ps = new PlaylistStore(BSPApplication.getAppContext());
                                ps.open();
                                long rowId = ps.getFileIdByPath(url);
                                if (rowId <= 0) {
                                    rowId = ps.addFile(url, ytp.getStreamUrl(), 0, 0, 0, 0);
                                } else {
                                    ps.renameFile(rowId, ytp.getStreamUrl());
                                }
                                ps.close();
                                loadMedia(mp4_url, rowId);
                            } else {
                                notifyStatus(1);
                            }
                        }
                    }).start();
                    return true;
                }
            }

        }
        // Both flags are reset before loading, so stale values from an earlier media do not leak
        // into this one.
        loaded = false;
        pendingReload = false;
        if (castDevice != null && connected) {
            // connected ok
            httpServer = new MediaHttpServer(url);
            boolean isServerError = false;
            try {
                httpServer.start();
            } catch (IOException ioe) {
                isServerError = true;
            }
            if (isServerError) {
                // server error
                notifyStatus(1);
                return false;
            }
            mediaUrl = url;

            // The receiver fetches thumbnails and local files from this device's local IP on port
            // 8585.
            final String cast_url = "http://" +PrefUtils.getLocalIpAddress(context) +":8585";

            // The player is created once per session; detachPlayer clears it on disconnect, so the
            // next session builds a new one.
            if (remotePlayer == null) {
                remotePlayer = new RemoteMediaPlayer();
                remotePlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                    @Override
                    public void onStatusUpdated() {
                        if (remotePlayer == null) {
                            notifyStatus(5);
                            return;
                        }
                        MediaStatus status = remotePlayer.getMediaStatus();
                        if (status == null) {
                            // no media status available
                            notifyStatus(5);
                            return;
                        }
                        int old_state = playerState;
                        playerState = status.getPlayerState();

                        // Playing to paused sends 60001 and paused to playing sends 60000. Going
                        // to idle from playing, paused or buffering sends 5, unless pendingReload
                        // is set, in which case the idle caused by stop is consumed silently.
                        if (statusListeners != null) {
                            if (old_state == MediaStatus.PLAYER_STATE_PLAYING && playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                                notifyStatus(60001);
                            } else if (old_state == MediaStatus.PLAYER_STATE_PAUSED && playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                                notifyStatus(60000);
                            } else if ((old_state == MediaStatus.PLAYER_STATE_PLAYING || old_state == MediaStatus.PLAYER_STATE_PAUSED ||
                                    old_state == MediaStatus.PLAYER_STATE_BUFFERING) && playerState == MediaStatus.PLAYER_STATE_IDLE) {
                                // player state can change from paused, playing, and buffering to idle
                                // we assumed playback has stopped

                                if (pendingReload) {
                                    pendingReload = false;
                                } else {
                                    // we assume playback stopped also if playback ended
                                    notifyStatus(5);
                                }
                            }
                        }
                        // Clears the flag on idle even when no listeners are registered, so a
                        // waiting loadMedia is not held for its full timeout.
                        if (pendingReload && playerState == MediaStatus.PLAYER_STATE_IDLE) {
                            pendingReload = false;
                        }
                    }
                });

                remotePlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                    @Override
                    public void onMetadataUpdated() {

                    }
                });
            }
            boolean isErrorStart = true;
            try {
                // Routes messages on the player's namespace to the player; if this fails the
                // session is torn down and false is returned without a status.
                Cast.CastApi.setMessageReceivedCallbacks(apiClient, remotePlayer.getNamespace(), remotePlayer);
                isErrorStart = false;
            } catch (IOException ioe) {
                isErrorStart = true;
            }
            if (isErrorStart) {
                // connection failed
                disconnect();
                return false;
            }

            // Title and thumbnail details come from the playlist row; when the row is missing a
            // placeholder record named "Unknown" is used.
            final PlaylistStore ps = new PlaylistStore(BSPApplication.getAppContext());
            ps.open();
            MediaRecord media = ps.getTrackInfo(media_id);
            ps.close();
            if (media == null) {
                media = new MediaRecord();
                media.name = "Unknown";
                media.path = "http://";
            }
            // The thumbnail key is the md5 hex of the size followed by the file name. For size
            // 1024 and file a.mp4 it hashes "1024a.mp4", served under /tf/.
            final String thumb_url = cast_url +"/tf/" +URLEncoder.encode(PrefUtils.md5Hex(media.size +PrefUtils.getFileName(media.path)));

            // Defaults come from the URL: ".mp4" or anything unrecognised gives video/mp4 under
            // /mf1/, and ".mp3" gives audio/mpeg under /mf2/. The record's format then overrides
            // them.
            String content_type = "video/mp4";
            String prefix = "/mf1/";
            if (url.toLowerCase().contains(".mp4")) {
                content_type = "video/mp4";
                prefix = "/mf1/";
            } else if (url.toLowerCase().contains(".mp3")) {
                content_type = "audio/mpeg";
                prefix = "/mf2/";
            }

            // A missing format is replaced so the contains checks below cannot hit null.
            if (media.format == null) {
                media.format = "xxx";
            }
            // Only mp4 video changes the path prefix; for webm, avi and mpeg video only the
            // content type changes. For example a path ending ".mkv" with format "webm" yields
            // video/webm under /mf1/.
            if (media.mediaType == 1) {
                if (media.format.toLowerCase().contains("mp4")) {
                    content_type = "video/mp4";
                    prefix = "/mf1/";
                } else if (media.format.toLowerCase().contains("webm")) {
                    content_type = "video/webm";
                } else if (media.format.toLowerCase().contains("avi")) {
                    content_type = "video/avi";
                } else if (media.format.toLowerCase().contains("mpeg")) {
                    content_type = "video/mpeg";
                }
            } else if (media.mediaType == 2) {
                if (media.format.toLowerCase().contains("mp3")) {
                    content_type = "audio/mpeg";
                    prefix = "/mf2/";
                } else if (media.format.toLowerCase().contains("ogg")) {
                    content_type = "audio/ogg";
                    prefix = "/mf2/";
                } else if (media.format.toLowerCase().contains("vorbis")) {
                    content_type = "audio/vorbis";
                    prefix = "/mf2/";
                }
            }

            // Web links go to the receiver unchanged. Local paths lose their first character and
            // are URL-encoded, so "/sdcard/a.mp3" becomes cast_url + "/mf2/sdcard%2Fa.mp3".
            final String media_url = is_http ? url : cast_url +prefix +URLEncoder.encode(url.substring(1));

            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, media.name);
            metadata.addImage(new WebImage(Uri.parse(thumb_url)));

            MediaInfo mediaInfo = new MediaInfo.Builder(media_url).setContentType(content_type).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata).build();
            try {
                // Loads with autoplay. Success sets loaded and sends status 0; failure sends
                // status 1 and stops the server started above.
                remotePlayer.load(apiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                        if (mediaChannelResult.getStatus().isSuccess()) {
                            // media loaded successfully
                            loaded = true;
                            notifyStatus(0);
                        } else {
                            // media load was unsuccessful
                            pendingReload = false;
                            notifyStatus(1);
                            if (httpServer != null) {
                                httpServer.stop();
                                httpServer = null;
                            }
                        }
                    }
                });
            } catch (IllegalStateException ise) {
                if (httpServer != null) {
                    httpServer.stop();
                    httpServer = null;
                }
                pendingReload = false;
                notifyStatus(1);
            } catch (Exception e) {
                if (httpServer != null) {
                    httpServer.stop();
                    httpServer = null;
                }
                pendingReload = false;
                notifyStatus(1);
            }

            return true;
        } else {
            // connect failed
            notifyStatus(1);
            return false;
        }
    }

    /**
     * Status listeners are cleared first, so the idle transition that the stop causes is not
     * reported to them. pendingReload is set only when loaded media was active, which makes a
     * following loadMedia wait for that idle.
     */
    public void stop() {
        synchronized (this) {
            if (statusListeners != null) {
                statusListeners.clear();
            }
        }
        playerState = MediaStatus.PLAYER_STATE_UNKNOWN;

        if (remotePlayer != null && apiClient != null) {
            try {
                MediaStatus status = remotePlayer.getMediaStatus();
                if (status != null && (status.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED ||
                        status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || status.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING)) {
                    if (loaded) {
                        pendingReload = true;
                    }
                    remotePlayer.stop(apiClient);
                }
            } catch (Exception e) {
                // eat this Exception
            }
        }
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        loaded = false;
    }

    /**
     * Listeners are unhooked before the player is dropped, so no status or metadata callback runs
     * against a cleared player.
     */
    private void detachPlayer() {
        if (remotePlayer != null) {
            remotePlayer.setOnMetadataUpdatedListener(null);
            remotePlayer.setOnStatusUpdatedListener(null);
            if (remotePlayer != null && Cast.CastApi != null) {
                try {
                    Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remotePlayer.getNamespace());
                } catch (IOException ioe) {

                }
            }
            remotePlayer = null;
        }
    }

    /**
     * Reached from route unselection, receiver app disconnection, connection or launch failure,
     * failed player registration and cleanup. Each step is guarded, so repeated calls are
     * harmless. The receiver app is stopped only if it had been launched.
     */
    private void disconnect() {
        loaded = false;
        pendingReload = false;
        detachPlayer();
        playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
        if (apiClient != null) {
            if (connected) {
                try {
                    Cast.CastApi.stopApplication(apiClient);
                    if (castChannel != null) {
                        Cast.CastApi.removeMessageReceivedCallbacks(apiClient, castChannel.getNamespace());
                        castChannel = null;
                    }
                } catch (IOException ioe) {

                }
                connected = false;
            }
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
            apiClient = null;
        }
        if (connectionFailedListener != null) {
            connectionFailedListener = null;
        }
        if (connectionCallbacks != null) {
            connectionCallbacks = null;
        }
        if (castListener != null) {
            castListener = null;
        }
        castDevice = null;
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
    }

    /**
     * Registered on its own namespace once the app launches; incoming messages are ignored.
     */
    class CastChannel implements Cast.MessageReceivedCallback {
        public CastChannel() {

        }

        public String getNamespace() {
            return "urn:x-cast:com.nortalix.android.cast";
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        }
    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        private ConnectionCallbacks() {
        }

        /**
         * After a suspension the next onConnected only clears the flag and keeps the existing
         * session. A fresh connect launches the receiver app and, on success, sets connected and
         * registers CastChannel; a failed launch reports status 1 and disconnects.
         */
        @Override
        public void onConnected(Bundle connectionHint) {
            if (suspended) {
                suspended = false;
                return;
            }
            try {
                Cast.CastApi.launchApplication(apiClient, CAST_APP_ID, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                    @Override
                    public void onResult(Cast.ApplicationConnectionResult applicationConnectionResult) {
                        final Status status = applicationConnectionResult.getStatus();

                        if (status.isSuccess()) {
                            applicationConnectionResult.getApplicationStatus();
                            applicationConnectionResult.getWasLaunched();
                            applicationConnectionResult.getSessionId();
                            applicationConnectionResult.getApplicationMetadata();

                            connected = true;
                            castChannel = new CastChannel();
                            try {
                                Cast.CastApi.setMessageReceivedCallbacks(apiClient, castChannel.getNamespace(), castChannel);
                            } catch (IOException ioe) {

                            }
                        } else {
                            notifyStatus(1);
                            disconnect();
                        }
                    }
                });
            } catch (Exception e) {
                notifyStatus(1);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Read and cleared by the next onConnected so a reconnect does not relaunch the app.
            suspended = true;
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        private ConnectionFailedListener() {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Tears the session down without sending any status to listeners.
            disconnect();
        }
    }

    /**
     * 20 maps to the full device volume of 1.0 under setVolume's scaling.
     */
    public int getDefaultVolume() {
        return 20;
    }

    /**
     * Codes sent in this class are 0, 1, 5, 400, 60000 and 60001.
     */
    public interface StatusListener {
        public void onStatusChanged(int status);
    }

    /**
     * Route selection sends state 1 and unselection sends state 2.
     */
    public interface StateListener {
        public void onStateChanged(int state);
    }
}
