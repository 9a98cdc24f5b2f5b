/**
 * Stored search inputs kept as text: zip, distance and keyword.
 */
public final class MessageRecord extends StoredData {

    public String path = "/m/x/s.m";

    public String zip = null;
    public String distance = null;
    public String keyword = null;
}
