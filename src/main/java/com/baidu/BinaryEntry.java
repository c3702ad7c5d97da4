/*
 * Holds one configuration entry whose fields arrive as raw byte slices tagged by a numeric id.
 * readField routes each id to the matching inherited parser and stores the result in a public
 * field. Field 45 yields pairs of state-flag index and value, which pickActiveValue later resolves
 * against AppState.stateFlags. isEnabledForMode tests the mode bits against the current language
 * flags. init gives any array that no field supplied a zero-filled default, so intervals, offsets
 * and values are non-null after it.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;

import com.baidu.input.pub.AppState;

public final class BinaryEntry extends BaseConfig
{
    public int key;
    
    public int[] offsets;    
    public int[] values;
    
    public int groupId;
    public int dataType;
    /**
     * Bit 1 enables the entry outside English and Latin input, bit 2 inside them; the default of 1
     * enables it only outside.
     */
    public byte mode = 1;
    public String text;
    
    public int[] intervals;
    
    public int position;
    public int count;
    
    private short[] indices = null;
    public boolean hasIndices = false;
    
    /**
     * Reads decimal numbers separated by '_' or '|' into indices, sized as twice the number of
     * underscores so each a_b pair fills two slots; other bytes are skipped. Example "3_7|5_9":
     * two underscores give four slots, 3, 7 and 5 are stored at their separators, and the trailing
     * 9 by the check after the loop.
     */
    private final void parseIndices(byte[] data, int sz)
    {
        byte b;
        byte q = 0;
        
        for (int j = 0; j < sz; ++j)
        {
            if (data[j] == '_')
                ++q;
        }
        // read
        indices = new short[q << 1];
        q = 0;
        short id = 0;
        
        for (int j = 0; j < sz; ++j)
        {
            b = data[j];
            
            if (b >= '0' && data[j] <= '9')
            {
                id *= 10;
                id += (b & 15);
            }
            else if (b == '_')
            {
                indices[q++] = id;
                id = 0;
            }
            else if (b == '|')
            {
                indices[q++] = id;
                id = 0;
            }
        }
        
        // The last number has no separator after it; a final 0 needs no store because the slot
        // already holds 0.
        if (id > 0)
        {
            indices[q] = id;
        }
    }

    public void readField(int fieldId, byte[] data, int sz)
    {
        switch (fieldId)
        {
            default:
                break;
                
            case 6:
                position = parseInt(data, sz);
                break;
                
            case 7:
                count = parseInt(data, sz);
                break;
                
            case 42:
                values = parseIntArray(data, sz, 4);
                break;
                
            case 9:
                dataType = parseCode(data, sz);
                // Text codes keep the bytes as trimmed UTF-8 text, with the escaped kind skipping
                // its first byte; dataType then becomes the code plus 2.
                if (dataType == CODE_TEXT || dataType == CODE_TEXT_WIDE
                        || dataType == CODE_TEXT_ESCAPED)
                {
                    try
                    {
                        if (dataType == CODE_TEXT_ESCAPED)
                        {
                            text = new String(data, 1, sz - 1, "UTF-8");
                        }
                        else
                        {
                            text = new String(data, 0, sz, "UTF-8");
                        }
                        
                        dataType += 2;
                        if (text != null)
                            text = text.trim();
                    }
                    catch (UnsupportedEncodingException e2)
                    {
                        // swallow this error
                    }
                }
                
                break;
                
            case 64:
                key = parseCode(data, sz);
                break;
                
            case 61:
                groupId = parseInt(data, sz);
                break;
                
            case 65:
                mode = (byte) parseInt(data, sz);
                break;
                
            case 11:
                intervals = parseIntArray(data, sz, 2);
                break;
                
            case 5:
                offsets = readIntArray(data, sz, 2);
                break;
            
            case 45:
                parseIndices(data, sz);
                hasIndices = (indices != null);
                break;
        }
    }

    /**
     * Walks indices as (flag index, value) pairs and returns the value of the first pair whose
     * AppState.stateFlags entry is true, or 0 when none is. Example: {3,7,5,9} with only flag 5
     * set returns 9. indices is null until field 45 has been read.
     */
    public final short pickActiveValue()
    {
        short value = 0;
        int j;
        
        int sz = indices.length;
        if (sz != 2)
        {
            j = 0;
            while (j < sz)
            {
                if (AppState.stateFlags[indices[j]])
                {
                    value = indices[++j];
                    return value;
                }
                j += 2;
            }
            
            return value;
        }
        
        if (AppState.stateFlags[indices[0]])
        {
            value = indices[1];
        }
        
        return value;
    }

    /**
     * Example: mode 3 passes in every language state, while mode 2 passes only while englishMode
     * or latinMode is on.
     */
    public final boolean isEnabledForMode()
    {
        
        if ((AppState.englishMode) || (AppState.latinMode))
        {
            return ((mode & 2) > 0);
        }
        else
        {
            return ((mode & 1) > 0);
        }
    }

    public final void init()
    {
        if (intervals == null)
            intervals = new int[2];
        
        if (offsets == null)
            offsets = new int[2];
        
        if (values == null)
            values = new int[4];
    }
}
