/*
 * Uploads one media file, read from a path or taken from a byte array, as a multipart body and
 * reports the server's JSON reply. A constructor fixes the task type and builds the request URL.
 * buildBody then packs the file, a 24-byte key block passed through the cipher and, when logged
 * in, the account key into form parts. onResponse parses the reply and routes it either to the
 * activity's handler or to the task host callback. taskType drives the URL suffix, the file
 * extension and the callback code.
 */
package com.baidu;

import android.os.Message;

import com.baidu.input_baidutv.ImeMultiMediaActivity;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public final class ImageUploadTask extends NetworkTask
{
    /**
     * Path read in buildBody when fromBytes is false; the byte-array constructor leaves it unset.
     */
    private String sourcePath;

    /**
     * Only affects the URL, and only for task types 18 and 19.
     */
    private boolean withPic;

    private byte[] imageBytes;

    /**
     * Receives a handler message when the server returns a nonzero status while logged in.
     */
    private ImeMultiMediaActivity activity;
    // 挂载宿主

    private boolean fromBytes;
    // 是否来自byte数组

    public ImageUploadTask(TaskHost2 ui, ImeMultiMediaActivity activity, byte cmd,
            String sourcePath, boolean withPic)
    {
        super(ui);
        // taskType and withPic must be set before buildUrl, which reads both; sourcePath is not
        // used there, so it can follow.
        taskType = cmd;
        this.withPic = withPic;
        buildUrl();
        this.sourcePath = sourcePath;
        this.activity = activity;
        multipart = true;
        fromBytes = false;
    }

    public ImageUploadTask(TaskHost2 ui, ImeMultiMediaActivity activity, byte comd,
            byte[] data)
    {
        super(ui);
        taskType = comd;
        // Byte-array uploads always send pic=0 for task types 18 and 19.
        withPic = false;
        buildUrl();
        this.activity = activity;
        this.imageBytes = data;
        multipart = true;
        fromBytes = true;
    }

    /**
     * Appends taskType minus 14 to the base URI. Example: type 18 with a picture and the private
     * flag off gives the base plus "4&pic=1&verifycode=0".
     */
    private final void buildUrl()
    { // 建立URL地址
        url = com.baidu.input.pub.ResourceCache.uris[7];
        url = url + (taskType - 14);
        if(taskType == 18 || taskType == 19) {
            if(withPic) {
                url = url + "&pic=1";
            } else {
                url = url + "&pic=0";
            }
        }
        url = url + "&verifycode=" + (com.baidu.input.ime.ImeSettings.mmPrivate ? "1" : "0");
    }

    @Override
    protected final byte[] buildBody()
    {
        byte[] fileData = null;
        if(fromBytes) {
            fileData = imageBytes;
        } else {
            fileData = com.baidu.input.pub.AssetFiles.readFileBytes(sourcePath, false);
        }
        // Fewer than 16 bytes is refused, because the key block copies the first and last 8 bytes;
        // 16 keeps both windows inside the array and apart.
        if(fileData == null || fileData.length < 16) { // 错误情况和空文件
            return null;
        }

        String filename = null; // 文件名
        try {
            // Files are named by the current time in milliseconds: type 15 gets .map, 17 gets
            // .amr, and every other type gets .jpg.
            filename = String.valueOf(System.currentTimeMillis());
            switch(taskType) {
            case 15:
                filename += ".map";
                break;
            case 17:
                filename += ".amr";
                break;
            default:
                filename += ".jpg";
                break;
            }

            // Every part below and the closing delimiter reuse this boundary.
            String boundary = "6261696475696D65";
            StringBuilder strBuild = new StringBuilder();
            java.io.ByteArrayOutputStream dataBuild = new java.io.ByteArrayOutputStream();
            // 媒体数据
            strBuild.append("--").append(boundary); // 添加文件信息
            strBuild.append("\r\n").append("Content-Disposition: form-data;name=\"mm\"");
            strBuild.append(";filename=\"").append(filename).append("\"\r\n");
            strBuild.append("Content-Type: application/octet-stream").append("\r\n\r\n");
            dataBuild.write(strBuild.toString().getBytes()); // 构建文件信息头
            dataBuild.write(fileData);
            strBuild.delete(0, strBuild.length()); // 清空缓冲

            strBuild.append("\r\n").append("--").append(boundary).append("--")
                    .append("\r\n");
            // Kept and written again after the key and ukey parts, so each part ends with the same
            // delimiter bytes.
            byte[] completer = strBuild.toString().getBytes();
            dataBuild.write(completer); // 写入结束分隔
            strBuild.delete(0, strBuild.length()); // 清空缓冲

            // 密钥块信息
            byte[] keyStream = new byte[24]; // 文件长度、首尾各8字节与时间戳
            int tmp;
            int tmp2;
            int loop;
            // Layout: bytes 0-3 hold the file length, low byte first; 4-11 the first eight file
            // bytes; 12-19 the last eight; 20-23 the time. Example: a 300-byte file gives
            // 0x2C,0x01,0,0 in bytes 0-3 and copies file bytes 292-299 into 12-19.
            int filesize = fileData.length;
            keyStream[0] = (byte)(filesize & 0x000000FF);
            keyStream[1] = (byte)((filesize >> 8) & 0x000000FF);
            keyStream[2] = (byte)((filesize >> 16) & 0x000000FF);
            keyStream[3] = (byte)((filesize >> 24) & 0x000000FF);
            tmp = filesize - 8; // 从头尾各取8字节放入流中
            loop = 0;
            while(loop < 8) {
                keyStream[4 + loop] = fileData[loop];
                keyStream[12 + loop] = fileData[tmp];
                tmp++;
                loop++;
            }
            // The int cast keeps only the low 32 bits of the millisecond time.
            tmp2 = (int) System.currentTimeMillis();
            keyStream[20] = (byte)(tmp2 & 0x000000FF);
            keyStream[21] = (byte)((tmp2 >> 8) & 0x000000FF);
            keyStream[22] = (byte)((tmp2 >> 16) & 0x000000FF);
            keyStream[23] = (byte)((tmp2 >> 24) & 0x000000FF);
            // Creates the shared engine if it is absent, before the cipher is prepared and used.
            if(com.baidu.input.pub.AppState.imeEngine == null) { // 配置引擎
                com.baidu.input.pub.AppState.imeEngine = new com.baidu.input.pub.PlumEngine();
            }
            com.baidu.input.pub.AppState.ensureCipher();
            // The cipher's output replaces the 24-byte block, so the part carries whatever length
            // encryptAes returns.
            keyStream = com.baidu.input.pub.AppState.cipher.encryptAes(keyStream); // 加密数据
            strBuild.append("--").append(boundary); // 添加文件信息
            strBuild.append("\r\n").append("Content-Disposition: form-data;name=\"key\"");
            strBuild.append(";filename=\"").append(filename).append("\"\r\n");
            strBuild.append("Content-Type: application/octet-stream").append("\r\n\r\n");
            dataBuild.write(strBuild.toString().getBytes()); // 构建文件信息头
            dataBuild.write(keyStream);
            strBuild.delete(0, strBuild.length()); // 清空缓冲
            dataBuild.write(completer); // 写入结束分隔

            // UKey块
            String uKey = com.baidu.util.account.AccountSession.readField((byte)0);
            if(uKey != null && ImeMultiMediaActivity.isLoggedIn) {
                byte[] uKeyStream = null;
                if(com.baidu.input.pub.AppState.imeEngine != null) {
                    // Sent as plain UTF-8 bytes, not through the cipher.
                    uKeyStream = uKey.getBytes("UTF-8");
                }
                if(uKeyStream != null) {
                    strBuild.append("--").append(boundary); // 添加文件信息
                    strBuild.append("\r\n").append(
                            "Content-Disposition: form-data;name=\"ukey\"");
                    strBuild.append(";filename=\"").append(filename).append("\"\r\n");
                    strBuild.append("Content-Type: application/octet-stream").append(
                            "\r\n\r\n");
                    dataBuild.write(strBuild.toString().getBytes()); // 构建文件信息头
                    dataBuild.write(uKeyStream);
                    strBuild.delete(0, strBuild.length()); // 清空缓冲
                    dataBuild.write(completer); // 写入结束分隔
                }
            }
            return (dataBuild.toByteArray()); // 构建成功
        } catch(Exception oops) {
            return null;
        }
    }

    @Override
    protected final void onResponse(byte[] data)
    {
        String status = null; // 消息
        String result = null; // 结果信息
        String verifycode = null; // 验证码
        int stateCode = 0; // 状态码
        int expireTime = 0; // 过期时间
        boolean success = false;
        // Replies of 6 bytes or fewer count as failure without parsing. success only means the
        // text parsed as a JSON object; absent keys keep their defaults of null or 0.
        if(data != null && data.length > 6) {
            try {
                JSONObject jObj = new JSONObject(new String(data));
                if(jObj.has("status")) {
                    stateCode = jObj.getInt("status");
                }
                if(jObj.has("msg")) {
                    status = jObj.getString("msg");
                }
                if(jObj.has("dwz")) {
                    result = jObj.getString("dwz");
                }
                if(jObj.has("verifycode")) {
                    verifycode = jObj.getString("verifycode");
                }
                if(jObj.has("expired_time")) {
                    expireTime = jObj.getInt("expired_time");
                }
                success = true;
            } catch(Exception oops) {
            }
        }
        // On success the host gets {"true", dwz, verifycode, expiry as text}. On failure only
        // strs[0] is set, to "false", and the rest stay null.
        String[] strs = new String[4];
        if(success) {
            strs[0] = "true";
            strs[1] = result;
            strs[2] = verifycode;
            strs[3] = Integer.valueOf(expireTime).toString();
        } else {
            strs[0] = "false";
        }
        // A nonzero status while logged in goes to the activity's handler as message 2, carrying
        // the status code and msg text, and the host callback is skipped. Without a login, or with
        // status absent (0), the host callback gets strs.
        if(stateCode != 0 && ImeMultiMediaActivity.isLoggedIn) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = stateCode;
            msg.obj = status;
            activity.handler.sendMessage(msg);
        } else {
            callback.toUI(taskType, strs);
        }
    }
}
