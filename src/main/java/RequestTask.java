/**
 * Base class for queued requests: its key is both cache key and POST body; reply chunks arrive by
 * onData, then onComplete; cancel only sets a flag.
 */
public class RequestTask {

    public String path = null;
    public boolean noCache = false;
    public boolean cancelled = false;

    public RequestTask() {
    }

    public byte[] buildKey() {
        return null;
    }

    public void onData(byte[] buffer, int numRead) {
    }

    public void onComplete() {
    }

    public final void cancel() {
        this.cancelled = true;
    }
}
