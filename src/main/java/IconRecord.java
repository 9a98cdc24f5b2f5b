/**
 * Stored data record carrying a store id as raw bytes.
 */
public final class IconRecord extends StoredData {

    public String path = "/m/x/i.m";

    public byte[] storeId = null;
}
