/*
 * Parses sectioned configuration bytes. load splits the data into sections at each '[' that opens
 * a line. parseSection decodes each section's three-byte name and numeric index, then its
 * "key=value" lines, and passes them to the subclass through onSection and onValue. Keys become
 * numeric ids by lookup in a shared name table, which is read once from the "params" asset, so
 * setContext must run before the first parser is built. Value bytes sit in lineBuffer only while
 * onValue runs. findSectionValue scans raw bytes separately for the highest index of a named
 * section.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.AssetFiles;
import com.baidu.input.pub.ResourceCache;

/**
 * 字符串解析类
 */
public abstract class ConfigParser
{
    //已经加载
    protected boolean loaded;
    //显示段号
    protected int sectionId;
    //临时数据存放
    protected byte[] lineBuffer;

    //原始数据
    protected byte[] data;

    /**
     * Application context shared by all parsers for asset reads; it has to be set through
     * setContext before the first constructor call or a fallback readResource.
     */
    protected static Context appContext;
    //参数名表
    private static byte[] paramTable;

    //取出数据
    public final static byte[] readResource(String fileName, byte fileType)
    {
        // The extension for fileType is added first; with AppState.skinFallback set the bytes come
        // from bundled assets, otherwise from the file of that name.
        String name = ResourceCache.appendExt(fileName, fileType);
        return AppState.skinFallback ? AssetFiles.readAssetBytes(appContext,
            name) : AssetFiles.readFileBytes(name, false);
    }

    protected ConfigParser()
    {
        // The name table is static, so only the first parser constructed reads it.
        if (paramTable == null)
        {
            paramTable = AssetFiles.readAssetBytes(appContext, "params");
        }
        loaded = false;
    }

    public static final void setContext(Context context)
    {
        if (context != null)
            appContext = context.getApplicationContext();
    }
    
    /**
     * 加载文件, 所有逻辑处理都应在执行结束后立即完成
     * @param srcData 原始数据
     * @param needSave 是否保留原始数据
     */
    public final void load(byte[] srcData, boolean needSave)
    {
        // Any exception while parsing, including one thrown from a subclass callback, leaves
        // loaded false; the buffer is released either way.
        try
        {
            data = srcData;
            int i;
            //处理段落
            int start = 0;
            boolean isFirst = true;
            final int length = srcData.length;
            sectionId = -1;
            //逐行处理数据
            for (i = 0; i < length; i++)
            {
                if (srcData[i] == '[')
                {
                    // The first '[' opens the first section wherever it sits; bytes before it are
                    // skipped.
                    if (isFirst)
                    {
                        isFirst = false;
                        start = i + 1;
                    }
                    else
                    {
                        // A later '[' opens a section only when the byte before it has a signed
                        // value of 10 or less, such as '\n', so a '[' inside a line stays part of
                        // the text.
                        if (srcData[i - 1] > 10) continue;
                        // Each section runs from just after its '[' up to the next opening '['.
                        if (i > start)
                            parseSection(start, i);
                        start = i + 1;
                    }
                }
            }
            // The last section runs to the end of the data.
            if (length > start)
                parseSection(start, length);
            loaded = true;
        }
        catch (Exception e)
        {
            loaded = false;
        }
        // Because lineBuffer is dropped here, parseIntList, parseDecimal and parseHex work only
        // from inside onValue.
        lineBuffer = null;
        if (!needSave)
            data = null;
    }

    /**
     * 处理段落
     * @param start 开始
     * @param end 结束
     */
    protected final void parseSection(final int start, final int end)
    {
        // Sections shorter than five bytes are skipped.
        if (start + 5 > end) return;
        //读出段名
        int id = (data[start + 0] << 16) | (data[start + 1] << 8)
            | data[start + 2];
        // The id packs the first three bytes, so "ABC" gives 0x414243; sectionId then collects
        // every decimal digit up to ']', so "ABC12]" gives 12, and other characters are ignored.
        sectionId = 0;
        int pos = start + 3, letter;
        while (pos < end)
        {
            letter = data[pos];
            if (letter == ']')
                break;
            if ((letter >= '0') && (letter <= '9'))
            {
                sectionId *= 10;
                sectionId += (letter & 0xF);
            }
            pos++;
        }
        onSection(id);

        int keyId = 0;
        //分解数据
        int lineStart = pos + 1;
        // One optional "\r\n" after ']' is skipped so the first line starts at its key.
        if (data[lineStart] == '\r') lineStart++;
        if (data[lineStart] == '\n') lineStart++;
        int bufferPos = 0;
        //取名的标志
        boolean autoname = true;
        // Key and value text share one 64-byte buffer; bytes beyond 64 are dropped.
        int paramSize = 64;
        lineBuffer = new byte[paramSize];
        int matchPos = 0;//名称匹配位置
        int nameLeft = 0;//组索引
        int tableIndex = 0;//参号索引
        final int tableSize = paramTable.length;
        for (pos = lineStart; pos < end; pos++)
        {
            letter = data[pos];
            // A line ends at '\n' or at the section's last byte; that last byte is kept as value
            // text, while a section ending in the middle of a key gives no value.
            if (letter == '\n' || pos + 1 >= end)
            {
                if (pos + 1 >= end)
                {
                    if (autoname)
                        keyId = 0;
                    else if (letter > ' ' || letter < 0)
                    {
                        if (bufferPos < paramSize)
                            lineBuffer[bufferPos++] = (byte)letter;
                    }
                }
                // onValue runs only when the key was found in the table and the value is
                // non-empty; the value is lineBuffer[0..bufferPos).
                if (keyId > 0 && bufferPos > 0)
                    onValue(id, keyId, bufferPos);
                keyId = 0;
                bufferPos = 0;
                autoname = true;
            }
            else if (letter == '=' && autoname)
            {
                int entryIndex = 0;
                //获取ID
                tableIndex = 3;
                while (tableIndex < tableSize)
                {
                    if (nameLeft == 0)
                    {
                        nameLeft = paramTable[tableIndex];
                        entryIndex++;
                        // Only entries whose length equals the key length are compared byte by
                        // byte; others are jumped over whole.
                        if (bufferPos == nameLeft)
                            matchPos = 0;
                        else
                        {
                            tableIndex += nameLeft;
                            nameLeft = 0;
                        }
                    }
                    else
                    {
                        nameLeft--;
                        letter = paramTable[tableIndex];
                        //found it!
                        if (letter == lineBuffer[matchPos])
                        {
                            matchPos++;
                            if (nameLeft == 0)
                            {
                                keyId = entryIndex;
                                break;
                            }
                        }
                        else
                        {
                            // On the first mismatching byte the rest of the entry is skipped.
                            tableIndex += nameLeft;
                            nameLeft = 0;
                        }
                    }
                    tableIndex++;
                }
                // The buffer is reused for the value, and autoname false puts the rest of the line
                // into value mode.
                bufferPos = 0;
                autoname = false;
            }
            else if (autoname)
            {
                // In a key, spaces, control bytes and non-ASCII bytes (negative when signed) are
                // dropped, so " si ze =" still reads "size".
                if (letter > ' ' && bufferPos < paramSize)
                    lineBuffer[bufferPos++] = (byte)letter;
            }
            else if (letter == ' ')
            {
                // In a value a space is kept only after the first visible byte, so leading spaces
                // go and inner ones stay; control bytes such as '\r' are dropped but non-ASCII
                // bytes are kept.
                if (bufferPos > 0 && bufferPos < paramSize)
                    lineBuffer[bufferPos++] = (byte)letter;
            }
            else if ((letter > ' ' || letter < 0) && bufferPos < paramSize)
                lineBuffer[bufferPos++] = (byte)letter;
        }
    }

    //段落处理
    protected abstract void onSection(int _sectionId);

    //数值处理
    protected abstract void onValue(int sectionId, int valueId, int valueLen);

    /**
     * 取数组
     * @param valueLen 数据长度
     * @param paramSize 尺寸 
     */
    protected final int[] parseIntList(int valueLen, int paramSize)
    {
        // Elements are comma-separated; a '-' anywhere in an element negates it and other
        // non-digits are ignored, so "3,-4,5" gives {3,-4,5}. paramSize must be at least the comma
        // count plus one.
        int[] result = new int[paramSize];
        int index = 0, value = 0;
        boolean negative = false;
        for (int i = 0; i < valueLen; i++)
        {
            if (lineBuffer[i] == '-')
                negative = true;
            if (lineBuffer[i] == ',')
            {
                if (negative)
                {
                    value = -value;
                    negative = false;
                }
                result[index++] = value;
                value = 0;
            }
            else if ('0' <= lineBuffer[i] && lineBuffer[i] <= '9')
                value = ((value * 10) + ((int)lineBuffer[i])) - '0';
        }
        if (negative)
            value = -value;
        // The element after the last comma is stored here; with no commas the result holds one
        // value.
        result[index] = value;
        return result;
    }

    /**
     * 取十进制
     * @param valueLen 数据长度
     */
    protected final int parseDecimal(int valueLen)
    {
        // Non-digit bytes are skipped rather than ending the number, so "1a2" gives 12.
        int result = 0;
        for (byte i = 0; i < valueLen; i++)
        {
            if (('0' <= lineBuffer[i]) && (lineBuffer[i] <= '9'))
                result = ((result * 10) + (lineBuffer[i] & 0x0F));
        }
        return result;
    }

    /**
     * 取十六进制
     * 自动识别小写
     * @param valueLen 数据长度
     */
    protected final int parseHex(int valueLen)
    {
        // Parsing stops at the first non-hex byte; letters map to 9 plus their low nibble, so 'A'
        // or 'a' gives 10.
        int result = 0;
        for (byte i = 0; i < valueLen; i++)
        {
            if (('A' <= lineBuffer[i]) && (lineBuffer[i] <= 'F'))
                result = (result << 4) + 0x9 + (lineBuffer[i] & 0x0F);
            else if (('a' <= lineBuffer[i]) && (lineBuffer[i] <= 'f'))
                result = (result << 4) + 0x9 + (lineBuffer[i] & 0x0F);
            else if (('0' <= lineBuffer[i]) && (lineBuffer[i] <= '9'))
                result = (result << 4) + (lineBuffer[i] & 0x0F);
            else break;
        }
        // A value whose top byte is zero gets 0xFF there, so "FF8800" becomes 0xFFFF8800; an
        // eight-digit value with a 00 top byte is raised the same way.
        if ((result & 0xFF000000) == 0)
            result |= 0xFF000000;
        return result;
    }
    
    //找出数组中段对应的值
    protected final int findSectionValue(byte[] rawdata, int sid)
    {
        //结果
        int maxNumber = 0;
        // Returns the largest index among sections named sid, or 0 when none match: for "[ABC2]"
        // and later "\n[ABC5]" with sid 0x414243 it gives 5. Digits anywhere in the header count
        // toward the index, and the first three other bytes form the name.
        int i, j, number = 0, name = 0, nameLength = 0;
        //开始
        boolean start = false;
        for (i = 0; i < rawdata.length; i++)
        {
            j = rawdata[i];
            if (start)
            {
                if ((j >= '0') && (j <= '9'))
                    number = (number * 10) + (j & 0x0F);
                else if (j == ']')
                {
                    if ((sid == name) && (number > maxNumber))
                    {
                        start = false;
                        maxNumber = number;
                    }
                    else
                    {
                        start = false;
                    }
                }
                else
                {
                    if (nameLength < 3)
                    {
                        nameLength++;
                        name = (name << 8) + j;
                    }
                    // Once three name bytes are read and differ from sid, the header is abandoned.
                    if ((nameLength >= 3) && (sid != name))
                        start = false;
                }
            }
            else if ((j == '[') && ((i == 0) || (rawdata[i - 1] == '\n')))
            {
                // A header counts only when its '[' is the first byte or follows '\n'.
                start = true;
                nameLength = 0;
                name = 0;
                number = 0;
            }
        }
        return maxNumber;
    }
}
