/**
 * Base holder for a session byte array, null until assigned.
 */
public class StoredData
{
	public byte[] session = null;
}
