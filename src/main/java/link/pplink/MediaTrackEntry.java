/*
 * Holds one WebRTC track together with the capturer that feeds it and the params it was created
 * with, and exposes them through getters.
 */
package link.pplink;

import java.util.Map;

import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoCapturer;

public class MediaTrackEntry {
    private final String trackId;
    private final VideoCapturer videoCapturer;
    private final MediaStreamTrack mediaStreamTrack;
    /**
     * Copied from the track at construction, which in WebRTC gives "audio" or "video"; it stays
     * null when the track is null.
     */
    private String kind;
    private Map trackParams;

    public String getTrackId() {
        return trackId;
    }

    public String getKind() {
        return kind;
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public MediaStreamTrack getMediaStreamTrack() {
        return mediaStreamTrack;
    }

    public Map getTrackParams() {
        return trackParams;
    }

    public MediaTrackEntry(String trackId, VideoCapturer videoCapturer, MediaStreamTrack mediaStreamTrack, Map trackParams) {
        this.trackId = trackId;
        this.videoCapturer = videoCapturer;
        this.mediaStreamTrack = mediaStreamTrack;
        this.trackParams = trackParams;
        if (mediaStreamTrack != null) {
            kind = mediaStreamTrack.kind();
        }
    }

    /**
     * Stops the capturer and then disposes it; the finally block disposes it even when stopCapture
     * throws. The track itself is not disposed here.
     */
    public void dispose() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                videoCapturer.dispose();
            }
        }
    }
}
