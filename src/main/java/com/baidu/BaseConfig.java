/*
 * Converts the raw bytes of one skin record field into ints, int arrays, colours, key codes or
 * string lists. The parsers are lenient: they never throw on bad characters but skip them or stop
 * at them, so a malformed field yields a number rather than an error. The parse and read aliases
 * all lead to readInt, readIntArray or parseKeyCode.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Base of the skin section records (key, candidate, colour, table ...): the parser hands each
 * record one field at a time as raw bytes, and these helpers turn those bytes into values.
 */
public abstract class BaseConfig
{
    //文本键码: 拉丁文字
    public static final int CODE_TEXT = 65536;
    //文本键码: 其它文字
    public static final int CODE_TEXT_WIDE = 131072;
    //文本键码: 首字节为转义符
    public static final int CODE_TEXT_ESCAPED = 196608;

    /**
     * 取十进制数, 非数字字符跳过, 任意位置的'-'表示负数
     * @param data 数据
     * @param length 长度
     */
    protected static final int readInt(byte[] data, int length)
    {
        // A '-' anywhere marks the value negative and other non-digits are skipped, so "1-2" gives
        // -12 and "12px" gives 12; values beyond the int range wrap around.
        int value = 0;
        boolean negative = false;
        for (int i = 0; i < length; i++)
        {
            final byte b = data[i];
            if (b == '-')
                negative = true;
            else if (b >= '0' && b <= '9')
                value = value * 10 + (b - '0');
        }
        return negative ? -value : value;
    }

    protected static final int parseInt(byte[] data, int length)
    {
        return readInt(data, length);
    }

    protected static final int parseNumber(byte[] data, int length)
    {
        return readInt(data, length);
    }

    protected static final int readNumber(byte[] data, int length)
    {
        return readInt(data, length);
    }

    /**
     * 取以','分隔的整数组
     * @param data 数据
     * @param length 长度
     * @param size 数组尺寸, 多余的值忽略
     */
    protected static final int[] readIntArray(byte[] data, int length, int size)
    {
        final int[] result = new int[size];
        int index = 0, start = 0;
        // i runs one past the end, so the last field is flushed even without a trailing comma.
        for (int i = 0; i <= length && index < size; i++)
        {
            if (i == length || data[i] == ',')
            {
                int value = 0;
                boolean negative = false;
                for (int j = start; j < i; j++)
                {
                    if (data[j] == '-')
                        negative = true;
                    else if (data[j] >= '0' && data[j] <= '9')
                        value = value * 10 + (data[j] - '0');
                }
                // Empty fields give 0 and missing ones stay 0: "10,,-5" with size 4 gives {10, 0,
                // -5, 0}; fields after size are ignored.
                result[index++] = negative ? -value : value;
                start = i + 1;
            }
        }
        return result;
    }

    protected static final int[] parseIntArray(byte[] data, int length, int size)
    {
        return readIntArray(data, length, size);
    }

    protected static final int[] readInts(byte[] data, int length, int size)
    {
        return readIntArray(data, length, size);
    }

    protected static final int[] parseInts(byte[] data, int length, int size)
    {
        return readIntArray(data, length, size);
    }

    /**
     * 取十六进制颜色, 可带"#"或"0x"前缀; 不含透明度时为不透明
     * @param data 数据
     * @param length 长度
     */
    protected static final int readColor(byte[] data, int length)
    {
        int i = 0;
        // A "#" or "0x"/"0X" prefix is skipped, and digits are read up to the first byte that is
        // not a hex digit.
        if (i < length && data[i] == '#')
            i++;
        else if (length > 1 && data[0] == '0' && (data[1] == 'x' || data[1] == 'X'))
            i = 2;
        final int start = i;
        int value = 0;
        for (; i < length; i++)
        {
            final int digit = Character.digit(data[i], 16);
            if (digit < 0)
                break;
            value = (value << 4) | digit;
        }
        // Six or fewer digits get an opaque alpha, so "#FF0000" gives 0xFFFF0000, while "80FF0000"
        // keeps its own alpha as 0x80FF0000.
        if (i - start <= 6)
            value |= 0xFF000000;
        return value;
    }

    /**
     * 取键码: 纯数字为键码本身; 首字节为'\'时其后为文本(CODE_TEXT_ESCAPED);
     * 单个字符取其字符码; 多个字符为文本(ASCII为CODE_TEXT, 否则CODE_TEXT_WIDE)
     * @param data 数据
     * @param length 长度
     */
    protected static final int parseKeyCode(byte[] data, int length)
    {
        if (length <= 0)
            return 0;
        boolean numeric = true;
        boolean ascii = true;
        for (int i = 0; i < length; i++)
        {
            final byte b = data[i];
            // A '-' counts as numeric only in front of more bytes, so "-1" is a number but a lone
            // "-" becomes its character code 45; any byte with the high bit set makes the text
            // non-ASCII.
            if (!((b >= '0' && b <= '9') || (b == '-' && i == 0 && length > 1)))
                numeric = false;
            if (b < 0)
                ascii = false;
        }
        // The number test comes first, so "65" is key code 65, not the text "65".
        if (numeric)
            return readInt(data, length);
        // A lone backslash is a single character and yields its own code, 92.
        if (data[0] == '\\' && length > 1)
            return CODE_TEXT_ESCAPED;
        String text;
        try
        {
            text = new String(data, 0, length, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return 0;
        }
        // Counting code points lets one multi-byte UTF-8 character, or a surrogate pair, still
        // count as a single character.
        if (text.codePointCount(0, text.length()) == 1)
            return text.codePointAt(0);
        return ascii ? CODE_TEXT : CODE_TEXT_WIDE;
    }

    protected static final int parseCode(byte[] data, int length)
    {
        return parseKeyCode(data, length);
    }

    /**
     * 分隔以','分开的文本列表, 去掉两端空白; 空文本为空表
     * @param text 文本
     */
    protected static final String[] splitList(String text)
    {
        final ArrayList<String> list = new ArrayList<String>();
        if (text != null)
        {
            int start = 0;
            final int length = text.length();
            for (int i = 0; i <= length; i++)
            {
                if (i == length || text.charAt(i) == ',')
                {
                    final String item = text.substring(start, i).trim();
                    // Empty items inside the list are kept but an empty last item is dropped: "a,
                    // ,b," gives {"a", "", "b"}, and "" gives an empty array.
                    if (item.length() > 0 || i < length)
                        list.add(item);
                    start = i + 1;
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }
}
