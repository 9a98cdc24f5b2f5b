/**
 * Extends the base class with
 * additional persisted data.
 */
public final class Settings extends StoredData {

    public String pagePath = "/m/x/p.m";
    public String viewPath = "/m/x/v.m";
    public int requestType = 3;
    public byte[] data = null;
}
