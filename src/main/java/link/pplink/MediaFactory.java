/*
 * Builds WebRTC media tracks for the microphone, a camera, the screen and a video file, mostly
 * through static helpers. Screen capture needs user consent: startScreenCapture opens the system
 * consent screen with request code 1300, and MainActivity forwards the result to onActivityResult.
 * That method starts MediaRecordService as a foreground service and hands the grant to
 * handleCallback, which builds the ScreenCapturerAndroid and keeps it in a static field.
 * createScreenTrack and createScreenCapturer both begin that request, and the capturer, the
 * pending callback and the screen track live in static fields shared by every caller.
 */
package link.pplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MediaFactory {
    /**
     * When true, createAudioTrack switches off echo cancellation, auto gain, high-pass filtering
     * and noise suppression.
     */
    private static Boolean noAudioProcessing = false;
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String TAG = "link.pplink.MediaFactory";

    private PeerConnectionFactory peerConnectionFactory;
    private Activity activity;
    public String trackType;

    public MediaFactory(String trackType, Activity activity, PeerConnectionFactory peerConnectionFactory, MediaStreamTrack videoTrack, Map trackParams) {
        this.trackType = trackType;
        this.peerConnectionFactory = peerConnectionFactory;
        this.activity = activity;
    }

    public static MediaStreamTrack createAudioTrack(Activity activity, PeerConnectionFactory peerConnectionFactory, Map trackParams) {
        // Defaults to "100" when the params have no id; a present id must be a String or the cast
        // throws.
        String trackId = "100";
        if (trackParams.get("id") != null) {
            trackId = (String) trackParams.get("id");
        }

        MediaConstraints audioConstraints = new MediaConstraints();
        if (noAudioProcessing) {
            Log.d(TAG, "Disabling audio processing");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        }
        AudioSource audioSource = peerConnectionFactory.createAudioSource(audioConstraints);

        AudioTrack audioTrack = peerConnectionFactory.createAudioTrack(
                trackId, audioSource);
        audioTrack.setEnabled(true);
        return audioTrack;
    }

    private static SurfaceTextureHelper getSurfaceTextureHelper() {
        // Each call creates a new EGL context and a helper with its own thread named
        // CaptureThread, so every capturer gets its own.
        return SurfaceTextureHelper.create("CaptureThread", EglBase.create().getEglBaseContext());
    }

    /**
     * Defaults are front camera, id "101", 240x320 at 20 fps. Each non-null param overrides one of
     * them and must be a Boolean, String or Integer respectively, or the cast throws. Returns null
     * when no camera faces the requested way.
     */
    public static MediaStreamTrack createCameraTrack(Activity activity, PeerConnectionFactory peerConnectionFactory, Map trackParams) {
        Boolean isFront = true;
        String trackId = "101";
        int width = 240;
        int height = 320;
        int fps = 20;
        //parse parms
        if (trackParams.get("isFront") != null) {
            isFront = (Boolean) trackParams.get("isFront");
        }
        if (trackParams.get("id") != null) {
            trackId = (String) trackParams.get("id");
        }

        if (trackParams.get("width") != null) {
            width = (int) trackParams.get("width");
        }
        if (trackParams.get("height") != null) {
            height = (int) trackParams.get("height");
        }
        if (trackParams.get("fps") != null) {
            fps = (int) trackParams.get("fps");
        }

        // When no camera faces the requested way this is null, and the method returns null without
        // creating a source.
        VideoCapturer videoCapturer = createCameraCapturer(isFront);
        if (videoCapturer == null) {
            return null;
        }
        VideoSource videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());

        // Start capture
        videoCapturer.initialize(getSurfaceTextureHelper(), activity.getApplicationContext(), videoSource.getCapturerObserver());
        videoCapturer.startCapture(width, height, fps);

        VideoTrack videoTrack = peerConnectionFactory.createVideoTrack(
                trackId, videoSource);
        return videoTrack;
    }


    /**
     * An inner class that needs a MediaFactory instance; kind is taken from the track at
     * construction and stays null when no track is given.
     */
    public class MediaTrackEntry {
        private final String trackId;
        private final VideoCapturer videoCapturer;
        private final MediaStreamTrack mediaStreamTrack;
        private String kind;
        private Map trackParams;

        public MediaTrackEntry(String trackId, VideoCapturer videoCapturer, MediaStreamTrack mediaStreamTrack, Map trackParams) {
            this.trackId = trackId;
            this.videoCapturer = videoCapturer;
            this.mediaStreamTrack = mediaStreamTrack;
            this.trackParams = trackParams;
            if (mediaStreamTrack != null) {
                kind = mediaStreamTrack.kind();
            }
        }

    }

    private static VideoCapturer screenVideoCapturer;


    private static MediaProjectionManager mediaProjectionManager;
    public static final int CAPTURE_PERMISSION_REQUEST_CODE = 1300;

    private static MediaStreamTrack screenVideoTrack;
    /**
     * The pending consumer of the next screen-capture grant; handleCallback fires it and then
     * clears it.
     */
    private static MyCallback.Callback<ScreenCapturerAndroid> screenCapturerCallback;
    /**
     * Incremented each time the user declines the capture request.
     */
    private static int mediaProjectCallId = 0;
    @Deprecated
    public static void createScreenCapturer(Activity activity, MyCallback.Callback<ScreenCapturerAndroid> callback) {
        // The callback is stored before the request so that onActivityResult can deliver the
        // capturer to it, or null on refusal.
        screenCapturerCallback = callback;
        startScreenCapture(activity);
    }

    /**
     * A null result and a failed construction both report null. The capturer made from the grant is
     * kept for createScreenTrack. The finally block clears the callback, so it fires at most once per
     * request.
     */
    public static void handleCallback(Intent data) {
        // Reset first so that a missing or failed grant reports null rather than a capturer from
        // an earlier request.
        screenVideoCapturer = null;
        try {
            if (data == null) {
                Log.d(TAG, "handleCallback, no data.");
            } else {
                screenVideoCapturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        Log.d(TAG, "User revoked permission to capture the screen.");
                    }
                });
                Log.d(TAG, "create screenVideoCapturer success");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (screenCapturerCallback == null) {
                Log.d(TAG, "handleCallback, no callback.");
            } else {
                // Within this method the field is either null or a ScreenCapturerAndroid, so the
                // cast holds.
                screenCapturerCallback.onCallback((ScreenCapturerAndroid) screenVideoCapturer);
                screenCapturerCallback = null;
            }
        }
    }

    public static MediaStreamTrack createScreenTrack(Activity activity, PeerConnectionFactory peerConnectionFactory, Map trackParams) {
        // Once built, the screen track is returned to every later caller, whatever params they
        // pass, without a new consent request.
        if (screenVideoTrack != null) {
            return screenVideoTrack;
        }
        // getOrDefault falls back only when the key is absent; "101" is the same default id the
        // camera track uses.
        String trackId = (String) trackParams.getOrDefault("id", "101");

        // VideoCapturer
        startScreenCapture(activity);
        if (screenVideoCapturer != null) {
            Log.d(TAG, "get ScreenCapturer:" + screenVideoCapturer.toString());

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int displayWidth = metrics.widthPixels;
            int displayHeight = metrics.heightPixels;

            // Width and height default to the display's pixel size, for example 1080 by 2400 on
            // such a screen, and the frame rate defaults to 24 per second; given values must be
            // Integers.
            int width = (int) trackParams.getOrDefault("width", displayWidth);
            int height = (int) trackParams.getOrDefault("height", displayHeight);
            int fps = (int) trackParams.getOrDefault("fps", 24);

            VideoSource videoSource = peerConnectionFactory.createVideoSource(screenVideoCapturer.isScreencast());

            // Start capture
            screenVideoCapturer.initialize(getSurfaceTextureHelper(), activity.getApplicationContext(), videoSource.getCapturerObserver());
            screenVideoCapturer.startCapture(width, height, fps);

            screenVideoTrack = peerConnectionFactory.createVideoTrack(trackId, videoSource);
        } else {
            Log.d(TAG, "get screenCapturer fail");

        }
        return screenVideoTrack;
    }


    /**
     * Returns the first camera facing the requested way for which a capturer can be created, or
     * null when there is none; no camera events handler is attached.
     */
    public static VideoCapturer createCameraCapturer(boolean frontFacing) {
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (frontFacing ? enumerator.isFrontFacing(deviceName) : enumerator.isBackFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    private static void startScreenCapture(Activity activity) {
        // The manager is kept in a static field; the consent result comes back through the
        // activity's onActivityResult with CAPTURE_PERMISSION_REQUEST_CODE.
        mediaProjectionManager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(), CAPTURE_PERMISSION_REQUEST_CODE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent mediaProjectionPermissionResultData, Activity activity) {
        Log.d(TAG, "onActivityResult:" + requestCode);
        // Results for other request codes are ignored, since MainActivity forwards every activity
        // result here.
        if (requestCode != CAPTURE_PERMISSION_REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "User didn't give permission to capture the screen.");
            // A refusal still calls handleCallback with null, so a waiting callback learns that
            // the request failed and is cleared.
            mediaProjectCallId += 1;
            handleCallback(null);
            return;
        }
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, MediaRecordService.class);
        intent.putExtra(MediaRecordService.EXTRA_MEDIA_PROJECTION_RESULT_CODE, resultCode);
        intent.putExtra(MediaRecordService.EXTRA_MEDIA_PROJECTION_RESULT_DATA, mediaProjectionPermissionResultData);
        // Screen capture needs a running foreground service of the media-projection type.
        // MediaRecordService goes foreground as soon as it handles this intent, and the grant is
        // then turned into a capturer.
        context.startForegroundService(intent);
        handleCallback(mediaProjectionPermissionResultData);
    }

    public static VideoCapturer createFileVideoCapturer(String filePath) {
        // Returns null when FileVideoCapturer cannot read the file and throws IOException; the
        // error is only printed.
        VideoCapturer fileVideoCapturer = null;
        try {
            fileVideoCapturer = new FileVideoCapturer(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileVideoCapturer;
    }

}
