/*
 * Exercises MediaFactory's capture paths against Robolectric shadows. Camera capturers are chosen
 * by facing. A file capturer is fed a tiny Y4M file. In the screen-capture flow, a projection
 * grant arriving as an activity result starts MediaRecordService and hands a ScreenCapturerAndroid
 * to a callback. Each test gets a fresh activity from App.start. The given list collects what
 * callbacks and the fake capturer produce, so assertions can check both values and the order of
 * calls.
 */
package link.pplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.CapturerObserver;
import org.webrtc.MediaStreamTrack;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    Application app;
    MainActivity activity;
    /**
     * Callback results and fake-capturer events land here; JUnit builds a new test instance per
     * method, so the list starts empty in every test.
     */
    final List<Object> given = new ArrayList<>();

    @Before
    public void start() throws Exception {
        activity = App.start();
        app = RuntimeEnvironment.getApplication();
        // Drains every intent already queued, so later getNextStartedService checks see only
        // services the test itself starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // the foreground service that NotificationPlugin starts on load
        }
    }

    @After
    public void stop() {
        App.stop();
    }

    @Test
    public void cameraCapturerFacingEachWay() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Only a front camera at index 0 exists. A front capturer is found, a back one is not, and
        // a camera track asked for with isFront false comes back null as well.
        ShadowCamera.addCameraInfo(0, front);
        assertNotNull(MediaFactory.createCameraCapturer(true));
        assertNull(MediaFactory.createCameraCapturer(false));
        assertNull(MediaFactory.createCameraTrack(activity, null, Map.of("isFront", false)));
        // A default CameraInfo has facing 0, which is CAMERA_FACING_BACK, so a back capturer can
        // now be made.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        assertNotNull(MediaFactory.createCameraCapturer(false));
    }

    @Test
    public void fileVideoCapturerReadsAY4mFile() throws Exception {
        File y4m = new File(app.getCacheDir(), "a.y4m");
        // The header declares a 2x2 frame in 4:2:0. One frame is therefore 2*2 luma bytes plus two
        // 1x1 chroma planes, 4+1+1 = 6 bytes, which are the six zeros after FRAME.
        Files.write(y4m.toPath(), "YUV4MPEG2 W2 H2 F30:1 C420\nFRAME\n\0\0\0\0\0\0".getBytes());
        VideoCapturer capturer = MediaFactory.createFileVideoCapturer(y4m.getPath());
        assertNotNull(capturer);
        capturer.dispose();
        // A path with no file behind it yields null rather than an exception.
        assertNull(MediaFactory.createFileVideoCapturer(new File(app.getCacheDir(), "none.y4m").getPath()));
    }

    @Test
    public void screenCaptureGrantStartsTheServiceAndGivesTheCapturer() throws Exception {
        // The call launches a request for a result from the activity; App.answer supplies that
        // result and returns the intent the activity had launched.
        MediaFactory.createScreenCapturer(activity, given::add);
        Intent grant = new Intent("grant");
        Intent request = App.answer(Activity.RESULT_OK, grant);
        // The request launched by createScreenCapturer targets the system UI package.
        assertEquals("com.android.systemui", request.getComponent().getPackageName());
        assertTrue(given.get(0) instanceof ScreenCapturerAndroid);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaRecordService.class.getName(), started.getComponent().getClassName());
        // Result code and grant data reach the service unchanged as extras.
        assertEquals(Activity.RESULT_OK, started.getIntExtra(MediaRecordService.EXTRA_MEDIA_PROJECTION_RESULT_CODE, 0));
        assertEquals(grant, started.getParcelableExtra(MediaRecordService.EXTRA_MEDIA_PROJECTION_RESULT_DATA));
    }

    @Test
    public void screenCaptureRefusedOrAnotherRequest() throws Exception {
        MediaFactory.createScreenCapturer(activity, given::add);
        // A cancelled request calls back exactly once with null and starts no service.
        App.answer(Activity.RESULT_CANCELED, null);
        assertEquals(1, given.size());
        assertNull(given.get(0));
        assertNull(shadowOf(app).getNextStartedService());
        // A later result with request code 1212 and RESULT_OK, sent after the pending request was
        // answered, also starts nothing.
        MediaFactory.onActivityResult(1212, Activity.RESULT_OK, new Intent(), activity);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trackEntryKindAndDispose() {
        // kind is overridden to report the video kind, which getKind turns into the plain string
        // video.
        MediaStreamTrack track = new MediaStreamTrack(1) {
            @Override
            public String kind() {
                return VIDEO_TRACK_KIND;
            }
        };
        VideoCapturer capturer = new VideoCapturer() {
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            public void startCapture(int width, int height, int fps) {
            }

            // Records the call, then throws, so the test can show dispose still reaches the
            // capturer's dispose after stopCapture is interrupted.
            public void stopCapture() throws InterruptedException {
                given.add("stop");
                throw new InterruptedException();
            }

            public void changeCaptureFormat(int width, int height, int fps) {
            }

            public void dispose() {
                given.add("dispose");
            }

            public boolean isScreencast() {
                return false;
            }
        };
        MediaTrackEntry entry = new MediaTrackEntry("1", capturer, track, new HashMap<>());
        assertEquals("video", entry.getKind());
        entry.dispose();
        // Order matters: the capture is stopped before the capturer is disposed.
        assertEquals("[stop, dispose]", given.toString());
        // With no track the kind is null instead of a failure.
        assertNull(new MediaTrackEntry("2", null, null, null).getKind());
    }
}
