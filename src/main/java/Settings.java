/**
 * A product detail's request: its type, the offer's id
 * or the saved item's, and the two paths.
 */
public final class Settings extends StoredData {

    /**
     * Both paths start with a slash, like HttpClient's default path.
     */
    public String pagePath = "/m/x/p.m";
    public String viewPath = "/m/x/v.m";
    public int requestType = 3;
    public byte[] data = null;
}
