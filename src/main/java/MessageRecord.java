public final class MessageRecord extends StoredData {

    public String path = "/m/x/s.m";

    public String errorText = null;
    public String title = null;
    public String detail = null;
}
