package com.baidu.android;

/**
 * <p>
 * 条形码解码类，主要提供了条形码解码功能
 * </p>
 * 
 */
public final class barcode {

	/**
	 * 解码条形码
	 * 
	 * @param code
	 *            条形码数字数组
	 * @param image
	 *            条形码数据
	 * @param width
	 *            条形码图片宽度
	 * @param height
	 *            条形码图片高度
	 */
	public native int decode(int[] code, byte[] image, int width, int height);

	/**
	 * 静态初始化块，加载类时加载本地库
	 */
	static {
		// Runs once when the class loads; if the library is missing, initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("rabjni-1");
	}
}
