/*
 * Asks a remote service for candidates for the typed input and returns them through callback.toUI
 * under taskType 36. requestCandidates picks the transport: a datagram when networkType is 3 or no
 * proxy is set, otherwise an HTTP URL carrying the same query. Datagram requests are masked,
 * checksummed and framed by buildPacketPayload and addressed by buildPacket. onPacket unframes and
 * unmasks replies for onResponse, which cuts out the candidate text, checks it against the input
 * and hands the callback {"T", input, text} or null.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URLEncoder;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

public final class CloudInputClient extends NetworkTask
{
    /**
     * Raised by each requestCandidates call and lowered only by clearPending.
     */
    private boolean pending;
    private String input;
    
    /**
     * Written big-endian into bytes 2 to 5 of each datagram header; static, so all instances share
     * it.
     */
    private static int sessionId;
    
    public CloudInputClient(TaskHost2 rec)
    {
        super(rec);
        taskType = 36;
        delayFirst = false;
        pending = false;
    }

    /**
     * Replaces each backslash-u sequence with the character its four hex digits name and copies
     * everything else. For example, a backslash, u, 0041 and then b give "Ab". Fewer than four
     * characters after the u throw StringIndexOutOfBoundsException, and non-hex digits throw
     * NumberFormatException.
     */
    public static String decodeUnicodeEscapes(String inputString)
    {
        StringBuilder ret = new StringBuilder();
        char next;
        int len = inputString.length();
        for (int i = 0; i < len; i++)
        {
            next = inputString.charAt(i);
            if (next == '\\'
                && (i + 1 != len)
                && inputString.charAt(i + 1) == 'u')
            {
                ret.append((char)
                        Integer.parseInt(inputString.substring(i + 2, i + 6), 16));
                i += 5;
            }
            else
            {
                ret.append(next);
            }
        }
        
        return ret.toString();
    }
    
    /**
     * Gives the count the reply must echo. When '|' or ',' appears after the first character, it
     * is the number of comma-separated pieces; otherwise it is one per character. Example:
     * "ni,hao" gives 2 and "nihao" gives 5.
     */
    private final int countSegments(String input)
    {
        if (input.indexOf('|') > 0)
        {
            return input.split("\\,").length;
        }
        else if (input.indexOf(',') > 0)
        {
            return input.split("\\,").length;
        }
        else
        {
            return input.length();
        }
    }
    
    /**
     * inputtype is sp for '|', t9py for ',' (each only past index 0) and py otherwise. Only the
     * HTTP form URL-encodes the input, the '|' before the client version and the app id. The HTTP
     * form also asks for unicode result coding, which onResponse undoes with decodeUnicodeEscapes,
     * while datagrams ask for utf-8.
     */
    private final String buildRequestQuery()
    {
        // tab separates fields in datagrams, '&' in URLs
        char sep = useDatagram 
                ? '\t' : '&';
        
        StringBuilder query = new StringBuilder();
        query.append("input=");
        if (!useDatagram)
        {
            query.append(URLEncoder.encode(input));
        }
        else
        {
            query.append(input);
        }
        
        query.append(sep);
        query.append("inputtype=");
        if (input.indexOf('|') > 0)
        {
            query.append("sp");
        }
        else if (input.indexOf(',') > 0)
        {
            query.append("t9py");
        }
        else
        {
            query.append("py");
        }
        
        query.append(sep);
        query.append("inputcoding=ascii");
        query.append(sep);
        query.append("bg=0");
        query.append(sep);
        query.append("ed=1");
        query.append(sep);
        query.append("result=hanzi");
        query.append(sep);
        query.append("resultcoding=");
        if (useDatagram)
        {
            query.append("utf-8");
        }
        else
        {
            query.append("unicode");
        }
        
        query.append(sep);
        query.append("version=1");
        query.append(sep);
        query.append("clientinfo=androidphone");
        if (!useDatagram)
        {
            query.append(URLEncoder.encode("|"));
        }
        else
        {
            query.append('|');
        }
        
        query.append(AppState.clientVersion);
        query.append(sep);
        query.append("ch_en=1");
        query.append(sep);
        query.append("appid=");
        if (!useDatagram)
            query.append(URLEncoder.encode(AppState.appId));
        else
            query.append(AppState.appId);
        
        return query.toString();
    }
    
    /**
     * XOR with 0xAD is its own inverse, so xorDecode restores bytes masked here.
     */
    private void xorEncode(byte[] data)
    {
        int i = 0;
        
        int size = data.length;
        if (size == 0)
            return;
        
        for (i = 0; i < size; ++i)
        {    
            data[i] ^= 0xAD;
        }
    }
    
    /**
     * XORs the data as 4-byte big-endian words, and a short last word feeds only its leading
     * lanes; each break stops before reading past the end. Example: bytes 1,2,3,4,5 give lanes
     * 1^5,2,3,4, which is 0x04020304.
     */
    private int checksum(byte[] data)
    {
        int chk = 0;
        byte[] bs = new byte[4];
        int size = data.length;
        
        if (size > 0)
        {
            for (int i = 0; i < size; i += 4)
            {
                bs[ 0] ^= data[i];
                
                if (i + 1 != size)
                {
                    bs[1] ^= data[i + 1];
                }
                else
                {
                    break;
                }
                
                if (i + 2 != size)
                {
                    bs[2] ^= data[i + 2];
                }
                else
                {
                    break;
                }
                
                if (i + 3 != size)
                {
                    bs[3] ^= data[i + 3];
                }
                else
                {
                    break;
                }
            }
        }
        
        chk = ((bs[0] & 0xff) << 24) + ((bs[1] & 0xff) << 16) + 
                ((bs[2] & 0xff) << 8) + (bs[3] & 0xff);
        return chk;
    }
    
    private void xorDecode(byte[] data)
    {
        int size = data.length;
        for (int i = 0; i < size; ++i)
        {    
            data[i] ^= 0xAD;
        }
    }
    
    /**
     * Counts double-quote bytes. If the third is not followed by 'T', null is returned; the bytes
     * from two past the fourteenth to the end become the payload. With fewer than fourteen quotes,
     * idx reaches size, len goes negative and null comes back. Example: a fourteenth quote at 40
     * in 50 bytes gives bytes 42 to 49.
     */
    private byte[] findPayload(byte[] ret)
    {
        int idx = 0;
        int count = 0;
        int last = 0;
        int size = ret.length;
        byte[] pl = null;
        
        for (idx = 0; idx < size; ++idx)
        {
            if (ret[idx] == 0x22)
            {
                ++count;
                
                if (count == 3)
                {
                    if (idx + 1 < size 
                        && ret[idx + 1] == 0x54)
                    {
                        continue;
                    }
                    
                    return null;
                }
                
                else if (count == 14)
                {
                    break;
                }
            }
        }
        
        int len = size - idx - 2;
        if (len > 0)
        {
            pl = new byte[len];
            System.arraycopy(ret, idx + 2, pl, 0, len);
        }
        
        return pl;
    }

    /**
     * A URL is built only for HTTP, which is used only when networkType is not 3 and a proxy host
     * is set.
     */
    public final void requestCandidates(String input)
    {
        this.input = input;

        if (AppState.networkType == 3)
        {
            useDatagram = true;

        }
        else
        {
            if (AppState.proxyHost == null)
            {
                useDatagram = true;
            }
            else
            {
                useDatagram = false;
            }
        }

        if (!useDatagram)
        {
            url = ResourceCache.uris[11]
                    + buildRequestQuery();
        }

        pending = true;
        connect();
    }
    
    /**
     * Does nothing without a callback. The first two quotes in the payload bound the candidate
     * text. Unless the input has a comma past index 0, the decimal number starting two bytes after
     * the closing quote must equal countSegments(input), or null is sent; input "nihao" needs 5
     * there.
     */
    @Override
    protected final void onResponse(byte[] ret)
    {
        String stat = null;
        int idx = 0;
        int idy = 0;
        byte[] pl = findPayload(ret);
        
        if (callback != null)
        {
            if (pl != null)
            {
                int size = pl.length;
                for (int i = 0; i < size; ++i)
                {
                    if (pl[i] == 0x22)
                    {
                        if (idx == 0)
                        {
                            idx = i;
                        }
                        else
                        {
                            idy = i;
                            break;
                        }
                    }
                }
                
                if (input.indexOf(',') <= 0)
                {
                    int id = 0;
                    for (int i = idy + 2; 
                            i < size && pl[i] >= '0' && pl[i] <= '9'; ++i)
                    {
                        if (id != 0)
                        {
                            id *= 10;
                        }
                        
                        id += pl[i] - '0';
                    }
                    
                    if (id != countSegments(input))
                    {
                        callback.toUI(taskType, null);
                        return;
                    }
                }
                
                // cand
                if (idy != 0)
                {
                    stat = new String(pl, idx + 1, idy - idx - 1);
                    
                    if (!useDatagram)
                    {
                        stat = decodeUnicodeEscapes(stat);
                    }
                    
                    // With big5 set, each character outside 1 to 127 is replaced by what
                    // imeEngine.PlFindFT returns for it.
                    if (stat != null && ImeSettings.big5)
                    {
                        char[] chars = stat.toCharArray();
                        int count = chars.length;
                        if (count > 0)
                        {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < count; ++i)
                            {
                                if (chars[i] > 0 && chars[i] < 0x80)
                                {
                                    sb.append(chars[i]);
                                }
                                else
                                {
                                    sb.append(AppState.imeEngine.PlFindFT(String.valueOf(chars[i])));
                                }
                            }
                            
                            stat = sb.toString();
                        }
                    }
                }
            }
            else
            {
                stat = null;
            }
            
            // Only non-blank text is reported, and a first success moves cloudState from -1 to 1.
            // Anything else, including a missing payload, still answers the callback with null.
            if (stat != null && stat.trim().length() > 0)
            {
                String[] parts = { "T", input, stat };
                if (AppState.cloudState == -1)
                {
                    AppState.cloudState = 1;
                }
                callback.toUI(taskType, parts);
                return;
            }
            else
            {
                callback.toUI(taskType, null);
                return;
            }
        }
    }

    /**
     * Targets host uris[12] on port 4040. Any lookup or construction failure is swallowed and
     * yields null, as null data does.
     */
    @Override
    protected DatagramPacket buildPacket(byte[] data)
    {
        InetAddress remoteAddr = null;
        DatagramPacket dp = null;
        
        if (data != null)
        {
                try
                {
                    remoteAddr = InetAddress.getByName(ResourceCache.uris[12]);
                    dp = new DatagramPacket(data, data.length, remoteAddr,
                            4040);
                }
                catch (Exception e)
                {
                }
            
        }
        
        return dp;
    }
    
    @Override
    protected void onPacket(byte[] data)
    {
        if (callback == null || data == null || data.length < 12)
        {
            return;
        }
        
        // Bytes 10 and 11 hold the big-endian payload length. A high byte of 0x80 or more turns it
        // negative through sign extension, and that, like a length past the packet end, drops the
        // packet. Example: 0x01,0x2C means 300 and needs at least 312 bytes.
        int len = (data[10] << 8) + (0x00FF & data[11]);
        if (len < 0 || len > data.length - 12)
        {
            return;
        }
        byte[] pl = new byte[len];
        System.arraycopy(data, 12, pl, 0, len);
        xorDecode(pl);

        // Parse failures in onResponse are printed, not rethrown, so a bad reply produces no
        // callback.
        try
        {
            onResponse(pl);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Bytes 0 and 1 are 1, bytes 2 to 5 hold sessionId, 6 to 9 the checksum, 10 and 11 the body
     * length, and the masked body follows. Only packets under 1024 bytes, meaning bodies of up to
     * 1011, are built; longer ones give null. Example: a 100-byte body makes a 112-byte packet
     * with length bytes 0x00,0x64.
     */
    @Override
    protected byte[] buildPacketPayload()
    {
        String input = buildRequestQuery();
        byte[] request = null;
        if (input != null)
        {
            byte[] body = null;
            try
            {
                body = input.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
            
            if (body != null)
            {
                // Masking comes first, so the checksum covers the bytes as sent.
                xorEncode(body);
                
                int chk = checksum(body);
                int size = body.length;
                int len = size + 1 + 1 + 4 + 4 + 2;
                if (len < 1024)
                {
                    request = new byte[len];
                    request[0] = 0x01;
                    request[1] = 0x01;
                    request[2] = (byte) ((sessionId >> 24) & 0x000000FF);
                    request[3] = (byte) ((sessionId >> 16) & 0x000000FF);
                    request[4] = (byte) ((sessionId >> 8) & 0x000000FF);
                    request[5] = (byte) (sessionId & 0x000000FF);
                    request[6] = (byte) ((chk >> 24) & 0x000000FF);
                    request[7] = (byte) ((chk >> 16) & 0x000000FF);
                    request[8] = (byte) ((chk >> 8) & 0x000000FF);
                    request[9] = (byte) (chk & 0x000000FF);
                    request[10] = (byte) ((size >> 8) & 0x000000FF);
                    request[11] = (byte) (size & 0x000000FF);
                    
                    System.arraycopy(body, 0, request, 12, size);
                }
            }
        }
        
        return request;
    }

    public final boolean isPending()
    {
        return pending;
    }

    public final void clearPending()
    {
        pending = false;
    }
}
