public class StoredData
{
	public byte[] buffer = null;
}
