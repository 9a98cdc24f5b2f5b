public final class SmsStore extends StoredData
{
	public String smsPath = "/m/x/sms.m";
	public boolean enabled = true;
	public byte[] keyData = null;
	public byte[] cipherData = null;
	public byte[] macData = null;
	public String number;
}
