/*
 * Sends one binary POST per instance and exposes its reply as a stream. post wraps the caller's
 * bytes in a small envelope and opens host plus path. It sends the held session cookie, if any,
 * and on a 200 reply keeps the name=value part of any Set-Cookie header in the static
 * sessionCookie, which every instance shares. A 301 or 302 reply sets sessionExpired so the caller
 * can drop the cookie and post again. After post returns 0, read is called until it gives a
 * negative count; that call closes and clears the connection and both streams.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thin HTTP client wrapper with session cookie support.
 */
public final class HttpClient {

    // --- Connection metadata ---
    public static String host = "";
    /**
     * Appended to the static host to form the URL; the constructor replaces it only when given a
     * non-null path.
     */
    public String path = "/m/a.m";

    // --- HTTP streams ---
    public HttpConnection connection = null;
    public InputStream input = null;
    public OutputStream output = null;

    /**
     * Shared by all instances: each successful post overwrites it from the Set-Cookie headers and
     * sends it back as the Cookie header.
     */
    public static String sessionCookie = null;
    /**
     * Latest failure text from any instance: an exception message, "http error" with the status
     * code, or the expired-session note.
     */
    public static String lastError = "";
    /**
     * Set only when the server answers 301 or 302; RequestCache reads it after a -1 to decide on
     * its single retry.
     */
    public boolean sessionExpired = false;

    // --- Constructors ---
    public HttpClient() {
    }

    public HttpClient(String path) {
        // Keep the default path when none is given
        if (path == null) {
            return;
        }
        this.path = path;
    }

    // --- Request encoding ---
    // Format: [BYTE][BYTE][MESSAGE 1 LEN][MESSAGE 1][MESSAGE 2 LEN][MESSAGE 2]
    public final byte[] encodeRequest(byte[] proto) {
        // Request envelope
        RequestMessage user = new RequestMessage();
        user.userId = 1;

        byte[] bytes = user.encode();

        Object[] args = new Object[6];

        args[0] = new Integer(0);
        args[1] = new Integer(2);

        // Section 1 // envelope
        args[2] = new Long(bytes.length);
        args[3] = bytes;

        // Section 2 // request
        args[4] = new Long(proto.length);
        args[5] = proto;

        // The format string carries both payload lengths, so a 5-byte envelope and a 10-byte
        // request give "bbd*5d*10", each length field followed by exactly that many bytes.
        return ByteUtils.packFields("bbd*" + bytes.length + "d*" + proto.length, args);
    }

    // --- HTTP request/response ---
    public final int post(byte[] request) {
        // Pack content
        byte[] bytes = encodeRequest(request);

        String type = "binary/octet-stream";
        String length = Integer.toString(bytes.length);

        // --- Open connection ---
        try {
            // The third argument asks the platform to raise timeout exceptions; they land in the
            // catch below and post returns -1.
            this.connection = (HttpConnection) Connector.open(HttpClient.host + this.path, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Host", "shop.example");
            if (HttpClient.sessionCookie != null) {
                this.connection.setRequestProperty("Cookie", HttpClient.sessionCookie);
            }
            this.connection.setRequestProperty("Connection", "close");
            this.connection.setRequestProperty("Content-Type", type);
            this.connection.setRequestProperty("Content-Length", length);

            // Write request bytes
            this.output = this.connection.openOutputStream();
            this.output.write(bytes);
            this.output.flush();

            // --- Validate response ---
            int respcode = this.connection.getResponseCode();
            // Any non-200 status returns -1 before the input stream is opened, so read is only
            // usable after post has returned 0.
            if (respcode != HttpConnection.HTTP_OK) {
                // Redirect = expired session
                if (respcode == HttpConnection.HTTP_MOVED_PERM || respcode == HttpConnection.HTTP_MOVED_TEMP) {
                    this.sessionExpired = true;
                    lastError = "session expired; try again";
                    return -1;
                }

                lastError = "http error " + respcode;
                return -1;
            }

            // --- Parse cookies ---
            int headerCount = 0;
            // Header indexes are walked from 0 until the key is null; each Set-Cookie overwrites
            // the cookie, so the last one wins, e.g. "id=7; Path=/" is stored as "id=7".
            while (this.connection.getHeaderFieldKey(headerCount) != null) {
                String key = this.connection.getHeaderFieldKey(headerCount);
                String value = this.connection.getHeaderField(headerCount);

                if (key.toLowerCase().equals("set-cookie")) {
                    // Keep only the name=value part
                    int semicolon = value.indexOf(";");
                    HttpClient.sessionCookie = semicolon >= 0 ? value.substring(0, semicolon) : value;
                }
                headerCount++;
            }

            // Create an input stream for the response
            this.input = this.connection.openInputStream();
        } catch (Exception e) {
            lastError = e.getMessage();
            return -1;
        }

        return 0;
    }

    // --- Response stream reads ---
    public final int read(byte[] buffer, int offset, int length) {
        // Starts at -1 so an IOException counts as end of stream and runs the cleanup below.
        int numRead = -1;
        try {
            numRead = this.input.read(buffer, offset, length);
        } catch (IOException e) {
        }

        // Close the connection if necessary
        if (numRead < 0) {
            try {
                this.input.close();
                this.output.close();
                this.connection.close();
            } catch (Exception e) {
            }

            // Invalidate internal state
            this.input = null;
            this.output = null;
            this.connection = null;
        }

        // Gives the byte count, or a negative value once the reply is used up or unreadable, after
        // which the fields are null.
        return numRead;
    }
}
