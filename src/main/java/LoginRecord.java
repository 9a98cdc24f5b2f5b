/**
 * Stored phone number and password bytes, with an enabled flag defaulting to true.
 */
public final class LoginRecord extends StoredData {

    public String path = "/m/r.m";

    public byte[] phoneNumber;
    public byte[] password;
    public boolean enabled = true;
}
