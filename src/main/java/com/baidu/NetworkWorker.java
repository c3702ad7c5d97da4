/*
 * Each run call records one session. It opens the microphone and reads 0.1 s frames, measuring
 * their loudness to find speech and its end. It copies the audio into fixed-size chunks queued for
 * sending. setActive and setStopRequested are written from other threads and polled each frame,
 * while state and the static voiceEnergy are read from outside during the session.
 */
package com.baidu;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * 语音采集: 从麦克风录音, 切成块放入RecognitionController.pendingItems, 由WorkerThread发往服务器.
 * 块号从1起, 最后一块的块号取负值表示结束. 每段录音有一个4位的段键, 附在会话号之后作为块的
 * global_key(服务器在结果的sn第12至15字节带回); 录音结束时段键记入pendingKeys, 等待识别结果.
 * 发给handler的消息: 13 可以说话, 14 检测到语音, 5 录音结束(arg1 为3 无法录音, 4 读取失败,
 * 5 没有语音, 0 正常), 3 (arg1 为1) 全部数据已入队.
 */
public final class NetworkWorker implements Runnable
{
    //产品名, 随每次请求发送
    public static String productName = "";
    //当前音量(平均振幅)
    public static long voiceEnergy;

    private static final int SAMPLE_RATE = 16000;
    //每块0.5秒
    private static final int CHUNK_BYTES = SAMPLE_RATE;
    //判定为语音的平均振幅
    private static final int SPEECH_ENERGY = 400;
    //说话后静音多久结束
    private static final long SILENCE_MS = 1500;
    //开始后多久无语音即放弃
    private static final long NO_SPEECH_MS = 5000;
    //最长录音
    private static final long MAX_MS = 60000;

    private final Handler handler;
    /**
     * Clearing it cancels the session: the loop ends, and nothing further is queued or reported.
     */
    private volatile boolean active;
    /**
     * Ends recording early but still queues the final chunk and reports a normal end.
     */
    private volatile boolean stopRequested;
    //0 未开始, 1 录音中, 2 已结束
    private volatile int state;

    private ChunkData chunk;
    private int chunkIndex;
    //本次录音的段号
    private static int segmentCount;
    private String segmentKey;

    public NetworkWorker(Context context, Handler handler)
    {
        this.handler = handler;
        if (context != null)
            productName = context.getPackageName();
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }

    public final void setStopRequested(boolean stop)
    {
        stopRequested = stop;
    }

    public final int getState()
    {
        return state;
    }

    /** 正在录音 */
    public final boolean isBusy()
    {
        return state == 1;
    }

    private void send(int what, int arg1)
    {
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(what, arg1, 0));
    }

    private void newChunk()
    {
        chunk = new ChunkData();
        chunk.label = RecognitionController.sessionId + segmentKey;
        chunk.capacity = CHUNK_BYTES;
        chunk.buffer = new byte[CHUNK_BYTES];
        chunk.offset = 0;
        chunk.len = 0;
        chunk.idx = ++chunkIndex;
    }

    private void queueChunk(boolean last)
    {
        // Only the final chunk gets the sign flip; e.g. chunk 7 goes out as -7.
        if (last)
            chunk.idx = -chunk.idx;
        synchronized (RecognitionController.pendingItems)
        {
            RecognitionController.pendingItems.add(chunk);
        }
        if (last)
            RecognitionController.pendingKeys.add(segmentKey);
    }

    @Override
    public void run()
    {
        state = 1;
        voiceEnergy = 0;
        chunkIndex = 0;
        segmentCount = (segmentCount + 1) % 10000;
        segmentKey = String.format("%04d", segmentCount);
        AudioRecord recorder = null;
        int result = 0;
        try
        {
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for unsupported settings, which this
            // floor also turns into 1024 bytes.
            if (size < 1024)
                size = 1024;
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException();
            recorder.startRecording();
        }
        catch (Exception e)
        {
            // Any setup failure releases the recorder, ends the session and reports code 3, even
            // when inactive.
            if (recorder != null)
                recorder.release();
            state = 2;
            send(5, 3);
            return;
        }
        send(13, 0);
        newChunk();
        // 3200 bytes: 1600 16-bit samples, 0.1 s at 16 kHz; five frames fill one chunk.
        final byte[] frame = new byte[SAMPLE_RATE / 10 * 2];
        final long start = System.currentTimeMillis();
        long lastVoice = 0;
        boolean speaking = false;
        while (active && !stopRequested)
        {
            final int n = recorder.read(frame, 0, frame.length);
            if (n < 0)
            {
                result = 4;
                break;
            }
            long sum = 0;
            // Samples are little-endian 16-bit; the loop stops before a lone trailing byte.
            for (int i = 0; i + 1 < n; i += 2)
                sum += Math.abs((short)((frame[i] & 0xFF) | (frame[i + 1] << 8)));
            // Mean absolute amplitude; e.g. 1600 samples summing to 800000 give 500, above
            // SPEECH_ENERGY. An n below 2 gives 0 instead of dividing by zero.
            voiceEnergy = n >= 2 ? sum / (n / 2) : 0;
            final long now = System.currentTimeMillis();
            if (voiceEnergy > SPEECH_ENERGY)
            {
                lastVoice = now;
                if (!speaking)
                {
                    speaking = true;
                    send(14, 0);
                }
            }
            int pos = 0;
            // A frame that crosses a chunk boundary is split, and the rest of the frame starts the
            // next chunk.
            while (pos < n)
            {
                final int count = Math.min(n - pos, chunk.capacity - chunk.len);
                System.arraycopy(frame, pos, chunk.buffer, chunk.len, count);
                chunk.len += count;
                pos += count;
                if (chunk.len == chunk.capacity)
                {
                    queueChunk(false);
                    newChunk();
                }
            }
            // Before speech, the 5000 ms limit counts from start and ends with code 5; after
            // speech, 1500 ms without a loud frame ends normally.
            if (speaking ? now - lastVoice > SILENCE_MS : now - start > NO_SPEECH_MS)
            {
                if (!speaking)
                    result = 5;
                break;
            }
            // The 60 s cap ends with code 0, so the audio so far is still sent.
            if (now - start > MAX_MS)
                break;
        }
        recorder.stop();
        recorder.release();
        voiceEnergy = 0;
        // Cancelled sessions (setActive(false)) queue nothing more.
        if (active && result == 0)
            queueChunk(true);
        // The final chunk queued above may be partly filled, or empty when the last frame exactly
        // filled the one before; read errors (4) and no-speech ends (5) queue no final chunk.
        state = 2;
        if (active)
        {
            send(5, result);
            if (result == 0)
                send(3, 1);
        }
    }
}
