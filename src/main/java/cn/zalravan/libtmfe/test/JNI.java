package cn.zalravan.libtmfe.test;

/**
 * 1. for mfe30 initialization 2. for mfe30 parameters setting 3. for mfe30
 * library binding
 */
public final class JNI {
    static {
        // Every native method below resolves against this library, so it loads once when the class
        // is first used, before any instance can call them.
        System.loadLibrary("tmfe30");
    }

    /**
     * open mfe30 device
     */
    public native int mfeOpen();

    /**
     * close mfe30 device
     */
    public native int mfeClose();

    /**
     * initialize mfe30
     */
    public native int mfeInit(int use_dsp, int mode);

    /**
     * start to detection and recognition
     */
    public native int mfeStart();

    /**
     * stop to detection and recognition
     */
    public native int mfeStop();

    /**
     * exit mfe30
     */
    public native int mfeExit();

    /**
     * set mfe30 parameters
     */
    public native int mfeSetParam(int param, int value);

    /**
     * The signatures below are bound to the native library by name and parameter types, so
     * renaming or retyping any of them breaks the binding at call time.
     */
    public native int mfePutCvn(byte cvn);

    public native int mfeSendData(short[] data, int len);

    public native int mfeDetect();

    public native int mfeGetCallbackData(byte[] data, int len);
}
