/*
 * Runs queued RequestTasks one at a time on a background thread and keeps their replies in memory,
 * keyed by the request bytes. enqueue adds a task and starts a worker if none is running. run
 * takes tasks from the front until the queue is empty, then clears running and exits, so the next
 * enqueue starts a fresh thread. A task's key bytes are both the cache key and the POST body. A
 * hit replays the stored bytes to the task; a miss posts through HttpClient, streams the reply to
 * the task and, unless noCache is set, stores the whole reply. The cache is read from the settings
 * store on construction and written back, after trimming, by shutdown.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RequestCache implements Runnable {

    /**
     * Supplies the backing store under the key "cache" and the startSync call used to
     * reauthenticate.
     */
    public SessionManager settings = null;
    public Vector queue = null;
    public Thread worker = null;
    /**
     * enqueue and run both read and set this under the queue lock, so a worker that has just found
     * the queue empty cannot miss a task added at the same moment.
     */
    public boolean running = false;
    /**
     * Maps ByteKey to TimestampedData; the first byte of a key's bytes is read as the entry type
     * when trimming.
     */
    public Hashtable entries = null;

    // Application's request cache
    public RequestCache(SessionManager settings) {
        this.settings = settings;

        // Memory vars
        this.queue = new Vector();
        this.entries = new Hashtable();

        // Load cache contents
        loadCache();
    }

    /**
     * Trims expired and surplus entries and saves the cache to the store.
     */
    public final void persistCache() {
        long ts = System.currentTimeMillis();
        // 86,400,000 ms; entries older than this are dropped on save.
        long day = (((1000 * 60) * 60) * 24);

        // Collect the entries
        ByteKey[] keys = new ByteKey[this.entries.size()];
        // Keys and values go into parallel arrays so they can be sorted together by timestamp.
        TimestampedData[] values = new TimestampedData[this.entries.size()];
        {
            int x = 0;
            Enumeration keyEnum = this.entries.keys();
            while (keyEnum.hasMoreElements()) {
                keys[x] = (ByteKey) keyEnum.nextElement();
                values[x] = (TimestampedData) this.entries.get(keys[x]);
                x++;
            }
        }

        // Sort by most recent // descending order
        int max = keys.length - 1;
        // Bubble sort, newest first, repeated until a pass makes no swap: timestamps 5, 9, 7
        // become 9, 7, 5 after one pass, and the second pass ends the loop. An empty cache gives
        // max -1 and stops at once.
        while (true) {
            int swapped = 0;

            for (int x = 0; x < max; x++) {
                if (values[x].timestamp < values[x + 1].timestamp) {
                    ByteKey tmpKey = keys[x + 1];
                    TimestampedData tmpVal = values[x + 1];

                    keys[x + 1] = keys[x];
                    values[x + 1] = values[x];

                    keys[x] = tmpKey;
                    values[x] = tmpVal;

                    swapped++;
                }
            }

            if (swapped <= 0) {
                break;
            }
        }

        // How many recent entries of each type are kept
        int listCount = 1;
        int largeCount = 2;

        // Within the last day, only the newest type-2 entry and the two newest type-3 or type-7
        // entries (sharing one quota) survive. With three fresh type-3 entries, the two newest
        // reach continue and the third is removed. Any other type is always removed.
        for (int x = 0; x < keys.length; x++) {
            byte keyType = keys[x].bytes[0];

            if (values[x].timestamp > (ts - day)) {
                if (keyType == 2) {
                    if (listCount-- > 0) {
                        continue;
                    }
                    this.entries.remove(keys[x]);
                }

                if (keyType == 3 || keyType == 7) {
                    if (largeCount-- > 0) {
                        continue;
                    }
                }
            }

            // Expired, over quota, or of another type
            this.entries.remove(keys[x]);
        }

        // Serialize to bytes
        byte[] serialized = new byte[0];
        Enumeration keyEnum = this.entries.keys();

        while (keyEnum.hasMoreElements()) {
            ByteKey key = (ByteKey) keyEnum.nextElement();
            TimestampedData value = (TimestampedData) this.entries.get(key);

            // Each record is a header of key length and data length (the 4 bytes loadCache drops),
            // then the key, the data and an 8-byte timestamp. A 3-byte key with 10 data bytes
            // takes 4 + 3 + 10 + 8 = 25 bytes, and records are simply concatenated.
            byte[] header = ByteUtils.packFields("ww", new Object[]{new Integer(key.bytes.length), new Integer(value.data.length)});
            byte[] withKey = ByteUtils.concatBytes(header, key.bytes, key.bytes.length);
            byte[] withValue = ByteUtils.concatBytes(withKey, value.data, value.data.length);
            byte[] withTimestamp = ByteUtils.concatBytes(withValue, ByteUtils.longToBytes(value.timestamp), 8);

            serialized = ByteUtils.concatBytes(serialized, withTimestamp, withTimestamp.length);
        }

        // Replaces the whole stored blob, so only entries that survived trimming remain.
        this.settings.store.put("cache", serialized);
    }

    // Load cache contents
    public final void loadCache() {
        // Reads records in persistCache's format until the blob is used up; a missing or empty
        // blob leaves the cache empty.
        byte[] serialized = this.settings.store.get("cache");

        while (serialized != null && serialized.length > 0) {
            // Both lengths are read from the front, and the buffer is then shortened after each
            // part, so every read starts at offset 0.
            Object[] lengths = ByteUtils.unpackFields("ww", serialized);

            // Drop the two int markers
            serialized = ByteUtils.dropBytes(serialized, 4);

            // Read key
            byte[] dstBuffer = new byte[((Integer) lengths[0]).intValue()];
            System.arraycopy(serialized, 0, dstBuffer, 0, ((Integer) lengths[0]).intValue());
            ByteKey key = new ByteKey(dstBuffer);
            serialized = ByteUtils.dropBytes(serialized, ((Integer) lengths[0]).intValue());

            // Read value
            dstBuffer = new byte[((Integer) lengths[1]).intValue()];
            System.arraycopy(serialized, 0, dstBuffer, 0, ((Integer) lengths[1]).intValue());
            TimestampedData value = new TimestampedData(dstBuffer);
            serialized = ByteUtils.dropBytes(serialized, ((Integer) lengths[1]).intValue());

            // Read timestamp
            value.timestamp = ByteUtils.bytesToLong(serialized);
            serialized = ByteUtils.dropBytes(serialized, 8);

            this.entries.put(key, value);
        }
    }

    public final void run() {
        // Each pass handles one task; the loop also ends after the current task once shutdown
        // clears running.
        while (this.running == true) {
            RequestTask task = null;

            // Take the next queued task
            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    task = (RequestTask) this.queue.elementAt(0);
                    this.queue.removeElementAt(0);
                }

                // No requests left; if so invalidate the thread and exit
                if (task == null) {
                    this.running = false;
                    break;
                }
            }

            // Request messsage key
            byte[] key = task.buildKey();
            ByteKey mapKey = new ByteKey(key);
            // A hit needs a stored entry and a task that allows caching; the cached bytes reach
            // the task as a single onData call.
            if (this.entries.containsKey(mapKey) && task.noCache != true) {
                TimestampedData cachedItem = (TimestampedData) this.entries.get(mapKey);

                // Cache hit
                task.onData(cachedItem.data, cachedItem.data.length);
                task.onComplete();
            } else {
                byte[] cache = null;

                // Send the request
                HttpClient request = new HttpClient(task.path);

                // A failed post is retried once, and only for an expired session: the shared
                // cookie is cleared, startSync reauthenticates and a fresh client posts again. Any
                // other failure, or a second one, cancels the task and moves on without calling
                // onComplete.
                if (request.post(key) == -1) {
                    // Session has expired // refresh it and reattempt the request
                    if (request.sessionExpired == true) {
                        HttpClient.sessionCookie = null;
                        this.settings.startSync(this.settings.controller, "reauth");
                        request = new HttpClient(task.path);

                        if (request.post(key) == -1) {
                            task.cancel();
                            continue;
                        }
                    } else {
                        task.cancel();
                        continue;
                    }
                }

                // Read the response
                byte[] buffer = new byte[128];
                int numRead = 0;

                // The loop ends on the first count below 1; a negative count from read has already
                // closed the connection.
                while ((numRead = request.read(buffer, 0, buffer.length)) >= 1) {
                    task.onData(buffer, numRead);

                    // Cache this data
                    if (task.noCache != true) {
                        // Initialize buffer
                        if (cache == null) {
                            cache = new byte[numRead];
                            System.arraycopy(buffer, 0, cache, 0, numRead);

                            // Append contents to buffer
                        } else {
                            cache = ByteUtils.concatBytes(cache, buffer, numRead);
                        }
                    }
                }
                task.onComplete();

                // Cache
                if (task.noCache != true && cache != null) {
                    TimestampedData newItem = new TimestampedData(cache);
                    this.entries.put(new ByteKey(key), newItem);
                }
            }
        }
    }

    /**
     * The check of running happens under the same lock that run uses to clear it, so a task added
     * here is either taken by the draining worker or gets a new thread.
     */
    public final void enqueue(RequestTask task) {
        // Add request to this.queue
        synchronized (this.queue) {
            this.queue.addElement(task);

            // Allocate a backgroud thread if necessary
            if (this.running != true) {
                this.worker = new Thread(this);
                this.running = true;
                this.worker.start();
            }
        }
    }

    // Application shutdown
    public final void shutdown() {
        // Invalidate the worker
        this.running = false;

        // Persist cache contents, the worker's additions held off meanwhile
        synchronized (this.entries) {
            persistCache();
        }
    }
}
