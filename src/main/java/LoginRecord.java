public final class LoginRecord extends StoredData {

    public String path = "/m/r.m";

    public byte[] userId;
    public byte[] password;
    public boolean enabled = true;
}
