/**
 * Holds one item entry with strings, byte arrays and a kind code; a kind above 10 carries an extra
 * flag.
 */
public final class ItemRecord
{
	public byte[] payload = null;
	public String sender = null;
	public byte[] digest = null;
	public int kind = 0;
	public String name = null;
	public String message = null;
	public boolean online = false;
	public long price = -1L;
	public boolean deleted = false;
	public long savedDate = -1L;

	public final int encodedSize()
	{
		// A fixed 25 bytes plus the three string lengths in chars; sender 3, name 4 and message 0
		// give 32.
		return 9 + this.sender.length() + 1 + this.name.length() + 8 + 4 + 1 + 1 + this.message.length() + 1;
	}

	public final String getTypeLabel()
	{
		String base = null;
		if ( this.kind == 1 )
		{
			base = "M";
		}
		else
		{
			boolean regular = true;
			int value = this.kind;
			if ( value > 10 )
			{
				value -= 10;
				regular = false;
			}
			if ( value == 2 )
			{
				base = "F";
			}
			else if ( value == 3 )
			{
				base = "L";
			}
			else
			{
				base = "?";
			}
			// Kinds above 10 get a plus, e.g. 12 gives "F+" and 11 gives "?+".
			base = base + (regular ? "" : "+");
		}
		return base;
	}

	public final boolean consumeFlag()
	{
		// Removes the offset of 10 once and reports whether it was present.
		if ( this.kind > 10 )
		{
			this.kind -= 10;
			return true;
		}
		return false;
	}
}
