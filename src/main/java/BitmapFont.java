/*
 * Draws ASCII text in one of two built-in pixel fonts, where each glyph is a width plus a packed
 * 1-bit bitmap that is turned into an Image on first use. setFontFlags picks the glyph table and
 * height and clears both per-style caches. drawStringStyled then turns text into UTF-8 bytes, maps
 * anything outside 32..126 to a space, renders missing glyphs through renderGlyph and advances by
 * width plus one pixel. The measure methods use the same width-plus-one rule, so measured and
 * drawn widths agree.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * Rendered glyph images for the normal colours, indexed directly by character code; entries
	 * stay null until first drawn and are dropped whenever setFontFlags runs.
	 */
	public Image[] glyphCache = null;
	/**
	 * The same kind of cache for the alternate colour pair, kept apart so one glyph can exist in
	 * both styles at once.
	 */
	public Image[] altGlyphCache = null;
	/**
	 * Pixel rows per glyph; -1 until setFontFlags selects a table.
	 */
	public int glyphHeight = -1;
	/**
	 * Normal foreground and background, passed to Graphics.setColor(int), so read as 0xRRGGBB.
	 */
	public int inkColor = -1;
	public int paperColor = -1;
	/**
	 * Alternate colour pair, used only when a caller passes useAlt as true.
	 */
	public int altInkColor = -1;
	public int altPaperColor = -1;
	/**
	 * The selected glyph table, which refers to one of the static arrays; the entry for code c
	 * starts at (c - 32) * wordsPerGlyph.
	 */
	public long[] glyphData = null;
	/**
	 * Longs per glyph entry: one width word and two bitmap words, so a glyph holds at most 128
	 * pixels, e.g. width 7 at height 16 uses 112 bits across both words.
	 */
	public int wordsPerGlyph = -1;

	/**
	 * Stores both colour pairs, then selects the font so the caches exist before any drawing.
	 */
	public BitmapFont(int flags, int ink, int paper, int inkAlt, int paperAlt)
	{
		this.inkColor = ink;
		this.paperColor = paper;
		this.altInkColor = inkAlt;
		this.altPaperColor = paperAlt;
		setFontFlags(flags);
	}

	public final void setFontFlags(int flags)
	{
		// Zero or negative flags fall back to the 16-pixel table.
		if ( flags < 1 )
		{
			flags = 2;
		}
		// Bit 2 wins over bit 1 when both are set, e.g. flags 3 gives the 16-pixel font; a value
		// with neither bit, such as 4, leaves the previous table and height in place.
		if ( (flags & 2) == 2 )
		{
			this.glyphHeight = 16;
			this.wordsPerGlyph = 3;
			this.glyphData = fontDataB;
		}
		else
		{
			if ( (flags & 1) == 1 )
			{
				this.glyphHeight = 10;
				this.glyphData = fontDataA;
				this.wordsPerGlyph = 3;
			}
		}
		// New caches on every call, because images rendered from the old table or at the old
		// height would no longer match.
		this.glyphCache = new Image[128];
		this.altGlyphCache = new Image[128];
	}

	// Each glyph entry is its width followed by a 1-bit-per-pixel bitmap, read row by row from the top bit.
	public final void renderGlyph(int ch, Image[] outCache, boolean useAlt)
	{
		// Entry offset from the code, e.g. 'A' (65) with three words per glyph starts at (65 - 32)
		// * 3 = 99; i then walks forward through the width word and the bitmap words.
		int i = (ch - 32) * this.wordsPerGlyph;
		int glyphWidth = (int) this.glyphData[(i++)];
		// createImage with a size gives a mutable image exactly one glyph wide and glyphHeight
		// tall, so it can be drawn into.
		Image output = Image.createImage(glyphWidth, this.glyphHeight);
		long bitmap = this.glyphData[(i++)];
		// Bits are taken from the most significant end, bit 63 first.
		int bits = 63;
		Graphics g = output.getGraphics();
		// The whole cell is filled with the paper colour first so that clear bits show background,
		// then ink is selected for the set bits.
		if (useAlt)
		{
			g.setColor(this.altPaperColor);
			g.fillRect(0, 0, output.getWidth(), output.getHeight());
			g.setColor(this.altInkColor);
		}
		else
		{
			g.setColor(this.paperColor);
			g.fillRect(0, 0, output.getWidth(), output.getHeight());
			g.setColor(this.inkColor);
		}
		int pixelCount = glyphWidth * this.glyphHeight;
		// Pixel p maps row by row to x = p % width and y = p / width; with width 5, p = 7 lands at
		// x 2 on row 1.
		for (int p = 0; p < pixelCount; p++)
		{
			if ((bitmap >> bits & 1L) == 1L)
			{
				g.fillRect(p % glyphWidth, p / glyphWidth, 1, 1);
			}
			bits--;
			// After 64 pixels the next long supplies the following bits, so a glyph of more than
			// 64 pixels continues into the second bitmap word.
			if (bits < 0)
			{
				bits = 63;
				bitmap = this.glyphData[(i++)];
			}
		}
		// Stored at the raw code, so ch must stay within the 128-entry cache and at least 32 for
		// the table lookup.
		outCache[ch] = output;
	}

	public final int getCharWidth(int ch)
	{
		// Reads only the width word of the entry and does no remapping, so callers pass codes
		// already limited to the printable range, as drawStringStyled does.
		return (int) this.glyphData[((ch - 32) * this.wordsPerGlyph)];
	}

	public final int measureBytes(byte[] data)
	{
		int total = 0;
		for ( int i = 0; i < data.length; i++)
		{
			byte ch = data[i];
			// Java bytes are signed, so every UTF-8 byte of a non-ASCII character is negative and
			// takes the space case, as do control bytes and DEL.
			if ((ch < 32) || (ch >= 127))
			{
				ch = 32;
			}
			// Each glyph adds its width plus a one-pixel gap, matching the advance in
			// drawStringStyled; widths 4 and 1 give (4 + 1) + (1 + 1) = 7, trailing gap included.
			total = (int) (total + (this.glyphData[((ch - 32) * this.wordsPerGlyph)] + 1L));
		}
		return total;
	}

	public final int measureString(String text)
	{
		try
		{
			// Measures the UTF-8 bytes, so one non-ASCII character counts as several spaces; -1
			// comes back only if the encoding call throws.
			return measureBytes(text.getBytes("UTF-8"));
		}
		catch (Exception ignore) {}
		return -1;
	}

	/**
	 * Sums the widths of at most limit characters from index start, stopping early at the end of
	 * the array.
	 */
	public final int measureChars(char[] chars, int start, int limit)
	{
		int width = 0;
		for ( int i = start; i < chars.length; i++)
		{
			// limit is post-decremented, so remaining is the count still allowed; start 2 with
			// limit 3 measures indexes 2, 3 and 4, and a limit of 0 or less gives 0.
			int remaining = limit--;
			if ( remaining <= 0 )
			{
				break;
			}
			char ch = chars[i];
			// Chars outside 32..126 measure as a space; unlike the byte path, one non-ASCII char
			// counts as a single space.
			if ((ch < ' ') || (ch >= 127))
			{
				ch = ' ';
			}
			width = (int) (width + (this.glyphData[((ch - ' ') * this.wordsPerGlyph)] + 1L));
		}
		return width;
	}

	public final void drawStringStyled(int x, int y, Graphics g, String text, boolean useAlt)
	{
		byte[] bytes = null;
		try
		{
			// The UTF-8 bytes are drawn one glyph per byte, as in measureBytes.
			bytes = text.getBytes("UTF-8");
		}
		catch (Exception ignore) {}
		// Picks the cache that matches the colours renderGlyph will use, so normal and alternate
		// glyph images never mix.
		Image[] cache = useAlt ? this.altGlyphCache : this.glyphCache;
		for ( int i = 0; i < bytes.length; i++)
		{
			// The cast sign-extends a negative byte to a char of 0xFF80 or more, which the range
			// test then turns into a space.
			char ch = (char) bytes[i];
			if ((ch < ' ') || (ch >= 127) )
			{
				ch = ' ';
			}
			// Glyphs are rendered lazily, on first use in each style.
			if (cache[ch] == null )
			{
				renderGlyph(ch, cache, useAlt);
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the glyph's top-left corner.
			g.drawImage(cache[ch], x, y, 20);
			// The same width-plus-one advance that measureBytes sums.
			x += getCharWidth(ch) + 1;
		}
	}

	public final void drawString(int x, int y, Graphics g, String text)
	{
		// Plain drawing uses the normal colour pair.
		drawStringStyled(x, y, g, text, false);
	}

	/**
	 * Glyph table for the 10-pixel font, three longs per entry from code 32 upward: the width,
	 * then two bitmap words.
	 */
	public static final long[] fontDataA = {
			2L,
			0L,
			0L,
			1L,
			9007199254740992000L,
			0L,
			3L,
			-5296233161787703296L,
			0L,
			5L,
			186324878066974720L,
			0L,
			5L,
			2569663216806264832L,
			0L,
			7L,
			39025263719916032L,
			0L,
			5L,
			155731349326528512L,
			0L,
			1L,
			-2305843009213693952L,
			0L,
			3L,
			3047006497369227264L,
			0L,
			3L,
			-8605735330005385216L,
			0L,
			5L,
			2692398312190902272L,
			0L,
			5L,
			74396875960090624L,
			0L,
			2L,
			1548112371908608L,
			0L,
			4L,
			263882790666240L,
			0L,
			1L,
			216172782113783808L,
			0L,
			4L,
			1234589124611014656L,
			0L,
			4L,
			475580105188442112L,
			0L,
			2L,
			2113595600120315904L,
			0L,
			4L,
			473199632449536000L,
			0L,
			4L,
			473196363979423744L,
			0L,
			5L,
			39588449841315840L,
			0L,
			4L,
			1120852693204598784L,
			0L,
			4L,
			472483880444624896L,
			0L,
			4L,
			1085686660626120704L,
			0L,
			4L,
			475527328630308864L,
			0L,
			4L,
			475577356409372672L,
			0L,
			1L,
			1945555039024054272L,
			0L,
			2L,
			91620104919318528L,
			0L,
			5L,
			681800825307136L,
			0L,
			5L,
			545890343321600L,
			0L,
			5L,
			9220169503080448L,
			0L,
			3L,
			1771183489975058432L,
			0L,
			7L,
			31829601947404864L,
			8646911284551352320L,
			5L,
			262088139403689984L,
			0L,
			5L,
			550317966017691648L,
			0L,
			5L,
			262062283650236416L,
			0L,
			5L,
			550310819192111104L,
			0L,
			4L,
			1119400208279535616L,
			0L,
			4L,
			1119400178214764544L,
			0L,
			5L,
			262066149120802816L,
			0L,
			5L,
			316131334932135936L,
			0L,
			1L,
			9151314442816847872L,
			0L,
			3L,
			329411484658434048L,
			0L,
			5L,
			316743265229471744L,
			0L,
			4L,
			614891496897773568L,
			0L,
			5L,
			321825705652387840L,
			0L,
			5L,
			320698706233917440L,
			0L,
			5L,
			262080442771963904L,
			0L,
			5L,
			550317948066070528L,
			0L,
			5L,
			262080442773028864L,
			0L,
			5L,
			550317965799587840L,
			0L,
			5L,
			262060926440570880L,
			0L,
			5L,
			560770792309129216L,
			0L,
			5L,
			316123638300409856L,
			0L,
			5L,
			316123514115457024L,
			0L,
			7L,
			82837870503600640L,
			0L,
			5L,
			315993225963765760L,
			0L,
			5L,
			315993115687124992L,
			0L,
			5L,
			559046833691688960L,
			0L,
			2L,
			-1537222808747114496L,
			0L,
			4L,
			-8627698272053493760L,
			0L,
			2L,
			-3074428025308184576L,
			0L,
			5L,
			77986160734896128L,
			0L,
			5L,
			16252928L,
			0L,
			2L,
			-8070450532247928832L,
			0L,
			4L,
			1714787167764480L,
			0L,
			4L,
			616599102880219136L,
			0L,
			4L,
			1838958967259136L,
			0L,
			4L,
			78700392321384448L,
			0L,
			4L,
			1864252029665280L,
			0L,
			3L,
			393099596185731072L,
			0L,
			4L,
			2139199025184768L,
			0L,
			4L,
			616599081405382656L,
			0L,
			1L,
			6845471433603153920L,
			0L,
			2L,
			1249010024781447168L,
			0L,
			4L,
			615212665962233856L,
			0L,
			1L,
			9151314442816847872L,
			0L,
			7L,
			8148398426368L,
			0L,
			4L,
			4109532082995200L,
			0L,
			4L,
			1857719384408064L,
			0L,
			4L,
			4109555839533056L,
			0L,
			4L,
			2139198941298688L,
			0L,
			3L,
			26216755252690944L,
			0L,
			3L,
			15918729346940928L,
			0L,
			3L,
			104868120522391552L,
			0L,
			4L,
			2702148609507328L,
			0L,
			5L,
			308590246100992L,
			0L,
			7L,
			5056072688128L,
			0L,
			4L,
			2698858664558592L,
			0L,
			4L,
			2702148978606080L,
			0L,
			3L,
			32271765786853376L,
			0L,
			3L,
			2964796012960415744L,
			0L,
			1L,
			-36028797018963968L,
			0L,
			3L,
			-8564630087800979456L,
			0L,
			4L,
			20987477950988288L,
			0L };
	/**
	 * Glyph table for the 16-pixel font, with the same layout as fontDataA.
	 */
	public static final long[] fontDataB = {
			2L,
			0L,
			0L,
			1L,
			2300213509679480832L,
			0L,
			3L,
			205476732998778880L,
			0L,
			5L,
			5675251056293L,
			2882303761517117440L,
			5L,
			2330236996897623L,
			1188950301625810944L,
			6L,
			13508285326936L,
			-6731245369616760832L,
			5L,
			2964567093420292L,
			1441151880758558720L,
			1L,
			4035225266123964416L,
			0L,
			3L,
			47609481692971008L,
			0L,
			3L,
			153765758751473664L,
			0L,
			5L,
			82282273112064L,
			0L,
			5L,
			70950389824L,
			0L,
			2L,
			1511828488192L,
			0L,
			5L,
			507904L,
			0L,
			1L,
			6755399441055744L,
			0L,
			5L,
			581677153849476L,
			4755801206503243776L,
			5L,
			255937932452631L,
			0L,
			3L,
			6554345881468928L,
			0L,
			5L,
			255929083896079L,
			-9223372036854775808L,
			5L,
			255654271402775L,
			0L,
			6L,
			2304864615456L,
			-9077005048965234688L,
			5L,
			554437832098583L,
			0L,
			5L,
			255920433816343L,
			0L,
			5L,
			554721367590978L,
			0L,
			5L,
			255937882120983L,
			0L,
			5L,
			255937931134020L,
			0L,
			1L,
			222928181554839552L,
			0L,
			2L,
			1408886712041472L,
			0L,
			4L,
			1256347205632L,
			0L,
			5L,
			520601600L,
			0L,
			4L,
			9079867572224L,
			0L,
			5L,
			255654205915138L,
			1152921504606846976L,
			5L,
			8001350918423L,
			0L,
			5L,
			255937939792664L,
			-9223372036854775808L,
			5L,
			537413127267103L,
			0L,
			5L,
			255937378263831L,
			0L,
			5L,
			537412909163295L,
			0L,
			4L,
			4372274703036416L,
			0L,
			4L,
			4372274703007744L,
			0L,
			5L,
			255937379853079L,
			0L,
			5L,
			308714725466904L,
			-9223372036854775808L,
			1L,
			2303591209400008704L,
			0L,
			4L,
			300239984091136L,
			0L,
			5L,
			308733400097560L,
			-9223372036854775808L,
			4L,
			2401919801290752L,
			0L,
			7L,
			4520275531155L,
			2741592798879809536L,
			6L,
			37136877590072L,
			7026741318604816384L,
			5L,
			255937932452631L,
			0L,
			5L,
			537412915962120L,
			0L,
			6L,
			31379712805545L,
			-6740762742266789888L,
			5L,
			537413127267096L,
			-9223372036854775808L,
			5L,
			255937336599319L,
			0L,
			5L,
			547627726866498L,
			0L,
			5L,
			308714490585879L,
			0L,
			5L,
			308714369353794L,
			0L,
			7L,
			5056021973395L,
			6244843690599120896L,
			5L,
			308710510600984L,
			-9223372036854775808L,
			5L,
			308710608013378L,
			0L,
			4L,
			4240963527045120L,
			0L,
			2L,
			1056844735462768640L,
			0L,
			5L,
			9152474445317153L,
			288230376151711744L,
			2L,
			960768035038167040L,
			0L,
			3L,
			756604737398243328L,
			0L,
			5L,
			0L,
			135107988821114880L,
			3L,
			1229482698272145408L,
			0L,
			5L,
			241079968535L,
			-9223372036854775808L,
			5L,
			9297995141767967L,
			0L,
			5L,
			249385197831L,
			0L,
			5L,
			581359014535959L,
			-9223372036854775808L,
			5L,
			249946710279L,
			-9223372036854775808L,
			4L,
			10490390046326784L,
			0L,
			5L,
			267119256343L,
			-8922193811774373888L,
			5L,
			9297995141767960L,
			-9223372036854775808L,
			1L,
			2880051961703432192L,
			0L,
			2L,
			588470339856498688L,
			0L,
			5L,
			9297789538674985L,
			0L,
			1L,
			4609434218613702656L,
			0L,
			7L,
			497338771L,
			2759749034389274624L,
			5L,
			524817294104L,
			-9223372036854775808L,
			5L,
			249939387159L,
			0L,
			5L,
			524817294111L,
			4760304806130614272L,
			5L,
			267119256343L,
			-8925852986471612416L,
			4L,
			12955912011776L,
			0L,
			5L,
			249380799534L,
			0L,
			3L,
			10645785683165184L,
			0L,
			5L,
			301478994711L,
			-9223372036854775808L,
			5L,
			301475206210L,
			0L,
			7L,
			308595091L,
			6244843690599120896L,
			4L,
			10554506317824L,
			0L,
			5L,
			301478994711L,
			-8922193811774373888L,
			4L,
			16566301814784L,
			0L,
			4L,
			5146298676691456L,
			0L,
			1L,
			2304717109306851328L,
			0L,
			5L,
			285943958407748L,
			4611686018427387904L,
			5L,
			9078784L,
			0L };
}
