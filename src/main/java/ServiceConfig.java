/**
 * The e-mail request's data, sent to its own path.
 */
public final class ServiceConfig extends StoredData
{
	public String endpoint = "/m/x/e.m";
	public boolean enabled = true;
	public String toAddress = null;
	public String message = null;
	public byte[] digest = null;
}
