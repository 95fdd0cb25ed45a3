package link.pplink;

public class MyCallback {

    /**
     * Receives the result of an asynchronous request, such as the screen capturer of
     * MediaFactory.createScreenCapturer (null when it could not be made).
     */
    public interface Callback<T> {
        void onCallback(T result);
    }
}
