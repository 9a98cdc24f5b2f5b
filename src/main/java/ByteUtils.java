/**
 * Converts between Java values and byte arrays: big-endian long encoding, array joining, trimming
 * and comparison, ASCII digit extraction and parsing, a month-day date label, and a
 * descriptor-driven record packer. packFields and unpackFields share one descriptor grammar and
 * both call parseDecimal to read the count after '*'. The count digits match no field case, so
 * they consume no value. Fields and values follow descriptor order, and multi-byte fields put the
 * most significant byte first.
 */
public final class ByteUtils
{
    /**
     * Keeps only bytes equal to ASCII '0' through '9', in order; e.g. "(555) 123-4567" gives
     * "5551234567", and input with no digits gives "".
     */
    public static final String extractDigits(byte[] bytes)
    {
        String digits = "";

        for(int i=0; i < bytes.length; i++){
            switch(bytes[i]) {

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                digits+=(char)bytes[i];
                break;
            }
        }
        return digits;
    }

    public static final String extractDigits( String str )
    {
        // The string is encoded with the platform default charset before filtering.
        return extractDigits(str.getBytes());
    }

    public static final String formatMonthDay(long mseconds)
    {
        // Zero is treated as no date and yields an empty string rather than the epoch.
        if ( 0 == mseconds ) return "";

        // Calendar.getInstance uses the default time zone, so the same instant can fall on a
        // different day on another machine.
        java.util.Calendar calobj = java.util.Calendar.getInstance();
        calobj.setTime(new java.util.Date(mseconds));
        String month_name = "";

        // Calendar.MONTH is zero-based, so January is 0 and December is 11.
        switch (calobj.get( java.util.Calendar.MONTH ))
            {
            case 0: month_name="Jan"; break;
            case 1: month_name="Feb"; break;
            case 2: month_name="Mar"; break;
            case 3: month_name="Apr"; break;
            case 4: month_name="May"; break;
            case 5: month_name="Jun"; break;
            case 6: month_name="Jul"; break;
            case 7: month_name="Aug"; break;
            case 8: month_name="Sep"; break;
            case 9: month_name="Oct"; break;
            case 10: month_name="Nov"; break;
            case 11: month_name="Dec"; break;
            }

        // The day is not zero-padded; the seventh of March gives "Mar 7".
        return month_name + " " + calobj.get( java.util.Calendar.DAY_OF_MONTH );
    }


    /**
     * Takes all of first and only the leading second_length bytes of second; e.g. {1,2} and
     * {3,4,5} with length 2 give {1,2,3,4}. second_length must lie between 0 and second.length, or
     * arraycopy throws.
     */
    public static final byte[] concatBytes(byte[] first,byte[] second,int second_length)
    {
        byte[] joined = new byte[first.length+second_length];
        System.arraycopy(first,0,joined,0,first.length);
        System.arraycopy(second,0,joined,first.length,second_length);
        return joined;
    }

    public static final byte[] dropBytes(byte[] bytes,int count)
    {
        // count must lie between 0 and bytes.length; e.g. {1,2,3,4} with count 1 gives {2,3,4}.
        byte[] ret = new byte[bytes.length-count];
        System.arraycopy(bytes,count,ret,0,bytes.length-count);
        return ret;
    }

    public static final boolean sameBytes(byte[] a,byte[] b)
    {
        // Comparing lengths first lets the loop index both arrays without going out of bounds.
        if( b.length != a.length) return false;

        for(int i=0; i<b.length; i++) if(b[i] != a[i]) return false;
        return true;
    }

    /**
     * Reads ASCII digits from start and stops at the first non-digit or the end, so a non-digit at
     * start gives 0; e.g. "*12w" read from index 1 gives 12.
     */
    public static final int parseDecimal(byte[] bytes,int start)
    {
        int val = 0;
        decimal:
        for(int i=start; i<bytes.length; i++) {
            int digit = -1;
            switch(bytes[i]) {

            case '0':
                digit=0;
                break;
            case '1':
                digit=1;
                break;
            case '2':
                digit=2;
                break;
            case '3':
                digit=3;
                break;
            case '4':
                digit=4;
                break;
            case '5':
                digit=5;
                break;
            case '6':
                digit=6;
                break;
            case '7':
                digit=7;
                break;
            case '8':
                digit=8;
                break;
            case '9':
                digit=9;
                break;

            default:
                // The labelled break leaves the loop, not just the switch.
                break decimal;
            }
            // Accumulates in base ten: after '1' and then '2', val is 1 and then 12.
            val=10*val + digit;
        }
        return val;
    }

    /**
     * The most significant byte goes to index 0; e.g. 0x0102L gives {0,0,0,0,0,0,1,2}.
     */
    public static final byte[] longToBytes(long in_val)
    {
        byte[] val = new byte[8];
        val[0] = (byte)((in_val & 0xff00000000000000L)>>56);
        val[1] = (byte)((in_val & 0x00ff000000000000L)>>48);
        val[2] = (byte)((in_val & 0x0000ff0000000000L)>>40);
        val[3] = (byte)((in_val & 0x000000ff00000000L)>>32);
        val[4] = (byte)((in_val & 0x00000000ff000000L)>>24);
        val[5] = (byte)((in_val & 0x0000000000ff0000L)>>16);
        val[6] = (byte)((in_val & 0x000000000000ff00L)>>8);
        val[7] = (byte)((in_val & 0x00000000000000ffL));
        return val;
    }

    public static final long bytesToLong(byte[] in_val)
    {
        long val = 0;
        // Casting a negative byte to long sign-extends it, so each mask keeps only the eight bits
        // that belong at that position. At least eight bytes are required, and only the first
        // eight are read.
        val |= (((long)(in_val[0]))<<56) & 0xff00000000000000L;
        val |= (((long)(in_val[1]))<<48) & 0x00ff000000000000L;
        val |= (((long)(in_val[2]))<<40) & 0x0000ff0000000000L;
        val |= (((long)(in_val[3]))<<32) & 0x000000ff00000000L;
        val |= (((long)(in_val[4]))<<24) & 0x00000000ff000000L;
        val |= (((long)(in_val[5]))<<16) & 0x0000000000ff0000L;
        val |= (((long)(in_val[6]))<<8)  & 0x000000000000ff00L;
        val |= ((long)(in_val[7]))       & 0x00000000000000ffL;
        return val;
    }

    /**
     * Packs values by a field descriptor: '*N' raw N bytes, 'b' byte,
     * 'w' 16-bit word, 'd' 32-bit dword, 's' string with 8-bit length,
     * 'm' string with 16-bit length. Other characters take no value.
     */
    public static final byte[] packFields(String field_desc,Object[] values)
    {
        byte[] desc;
        try {
            // Every Java platform supports UTF-8, so the catch branch exists only for the checked
            // exception.
            desc = field_desc.getBytes("UTF-8");
        }
        catch(java.io.UnsupportedEncodingException uee) {
            desc = field_desc.getBytes();
        }

        // The first pass only sums field sizes so the output is allocated once. val_index advances
        // in step so the string cases can measure their values.
        int size = 0;
        int val_index=0;
        for(short i=0; i<desc.length; i++) {
            switch(desc[i]) {

            case '*':
                size+=parseDecimal(desc,i+1);
                break;

            case 'b':
                size+=1;
                break;

            case 'm':
                // String sizes are counted in default-charset bytes, matching the getBytes calls
                // in the second pass.
                size+=((String)values[val_index]).getBytes().length+2;
                break;

            case 's':
                size+=((String)values[val_index]).getBytes().length+1;
                break;

            case 'w':
                size+=2;
                break;

            case 'd':
                size+=4;
                break;

            default:
                // Characters that are not field codes, including the count digits after '*',
                // cancel the increment below so they consume no value.
                val_index--;
            }
            val_index++;
        }

        // Example: "b*3w" with {Integer 5, a byte[], Integer 0x1234} sizes to 1+3+2 = 6 bytes. The
        // '3' consumes no value, so 'w' reads values[2].
        byte[] ret = new byte[size];

        int index=0;
        val_index=0;
        for(short i=0; i<desc.length; i++) {
            switch(desc[i]) {

            case '*':
                {
                    // Copies exactly the counted bytes from the front of the array, which must be
                    // at least that long.
                    byte[] var = (byte[])values[val_index];
                    int count = parseDecimal(desc,i+1);
                    for(int r=0; r<count; r++) {
                        ret[index++] = var[r];
                    }
                }
                break;
            case 'b':
                {
                    // 'b' and 'w' expect Integer, 'd' expects Long, and '*' expects byte[]; any
                    // other type throws ClassCastException.
                    int var = ((Integer)values[val_index]).intValue();
                    ret[index++] = (byte)var;
                }
                break;

            case 'm':
                {
                    String string = (String)values[val_index];
                    byte[] str = string.getBytes();
                    int len = str.length;
                    // The two-byte length goes high byte first; a 300-byte string writes 0x01 then
                    // 0x2C.
                    ret[index++] = (byte)(0x00ff&((len&0xff00)>>8));
                    ret[index++] = (byte)(0x00ff&len);
                    for(int r=0; r<str.length; r++) {
                        ret[index++] = str[r];
                    }
                }
                break;

            case 's':
                {
                    String str = (String)values[val_index];
                    byte[] tmp = str.getBytes();
                    // Only the low eight bits of the length are stored in the prefix byte.
                    ret[index++] = (byte)tmp.length;
                    for(int r=0; r<tmp.length; r++) {
                        ret[index++] = tmp[r];
                    }
                }
                break;

            case 'w':
                {
                    int var = ((Integer)values[val_index]).intValue();
                    // Writes the low 16 bits, high byte first; 0x1234 writes 0x12 then 0x34.
                    ret[index++] = (byte)(0x00ff&((var&0xff00)>>8));
                    ret[index++] = (byte)(0x00ff&var);
                }
                break;

            case 'd':
                {
                    // Only the low 32 bits of the Long are written, high byte first.
                    long dword = ((Long)values[val_index]).longValue();
                    ret[index++] = (byte)((dword&0xff000000L)>>24);
                    ret[index++] = (byte)((dword&0x00ff0000L)>>16);
                    ret[index++] = (byte)((dword&0x0000ff00L)>>8);
                    ret[index++] = (byte)(0x000000ffL&dword);
                }
                break;

            default:
                val_index--;
            }
            val_index++;
        }

        return ret;
    }

    /**
     * Reverses packFields using the same field descriptor.
     */
    public static final Object[] unpackFields(String field_desc,byte[] buff)
    {
        byte[] format = field_desc.getBytes();
        // There is one slot per descriptor character, so slots past the number of fields stay
        // null.
        Object[] values = new Object[format.length];
        int val_i = 0;

        int index=0;
        // index is the read position in buff, which must hold every field the descriptor names, or
        // the reads throw.
        for(int i=0; i<format.length; i++) {
            switch(format[i]) {
            case '*':
                {
                    int size = parseDecimal(format,i+1);
                    byte[] ar = new byte[size];

                    for(int r=0; r<size; r++) {
                        ar[r]=buff[index++];
                    }
                    values[val_i] = ar;
                }
                break;

            case 'b':
                {
                    // Masking with 0xff reads the byte as unsigned, so 0xFF becomes 255 rather
                    // than -1.
                    int var = (int)buff[index++]&0xff;
                    values[val_i] = new Integer(var);
                }
                break;

            case 'd':
                {
                    long dword = (buff[index++]<<24)&0xff000000;
                    dword |= (buff[index++]<<16)&0x00ff0000;
                    dword |= (buff[index++]<<8)&0x0000ff00;
                    dword |= buff[index++]&0x000000ff;
                    values[val_i] = new Long(dword);
                }
                break;

            case 'm':
                {
                    int len = (buff[index++]<<8)&0xff00;
                    len |= buff[index++]&0x00ff;
                    // Decodes the len bytes after the two-byte prefix with the platform default
                    // charset, then skips past them.
                    values[val_i] = new String(buff,index,len);
                    index+=len;
                }
                break;

            case 's':
                {
                    int len = buff[index++]&0xff;
                    values[val_i] = new String(buff,index,len);
                    index+=len;
                }
                break;

            case 'w':
                {
                    int var = (buff[index++]<<8)&0xff00;
                    var |= buff[index++]&0x00ff;
                    // The result is unsigned, from 0 to 65535.
                    values[val_i] = new Integer(var);
                }
                break;

            default:
                // As in packFields, non-field characters leave val_i unchanged.
                val_i--;
            }
            val_i++;
        }

        return values;
    }
}
