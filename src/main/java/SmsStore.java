/**
 * Extends StoredData with SMS fields: a path, an enabled flag, numbers, a digest and a message.
 */
public final class SmsStore extends StoredData
{
	public String smsPath = "/m/x/sms.m";
	public boolean enabled = true;
	public byte[] friendNumber = null;
	public byte[] senderNumber = null;
	public byte[] digest = null;
	public String message;
}
