package com.baidu;

import com.baidu.input_baidutv.ImeService;

/**
 * Singleton. Only the service passed on the first call is used, and later arguments are ignored.
 */
public class TvKeyMap {
	
	public static int BACK = 0;
	public static int OK = 1;
	public static int MENU = 2;
	public static int UP = 3;
	public static int DOWN = 4;
	public static int LEFT = 5;
	public static int RIGHT = 6;
	
    private static TvKeyMap instance;
    
	private ImeService service;
	private final int[] keyCodes;
	
	private TvKeyMap(ImeService service) {
		this.service = service;
		// The config must hold 7 codes in the order of the fields above. A null
		// service gives a null array, and the indexing below then throws NullPointerException.
		this.keyCodes = this.readKeyConfig();
		
		// replace the slot indices by the configured key codes
		BACK = this.keyCodes[BACK];
		// These static fields are rewritten from indices to key codes, and this happens only once,
		// because the instance is created once.
		OK = this.keyCodes[OK];
		MENU = this.keyCodes[MENU];
		UP = this.keyCodes[UP];
		DOWN = this.keyCodes[DOWN];
		LEFT = this.keyCodes[LEFT];
		RIGHT = this.keyCodes[RIGHT];
	}
	
	public static TvKeyMap getInstance(ImeService service) {
		if (instance == null) {
			instance = new TvKeyMap(service);
		} 
		return instance;
	}
	
	private final int[] readKeyConfig() {
		int[] intArray = null;
		if (this.service != null) {
			String[] strArray = com.baidu.input.pub.AssetFiles.readAssetTable(this.service, "tvkeys");
			// A malformed table is only logged, and parsing continues anyway.
			if (strArray == null || strArray.length != 7) {
				try {
					throw new Exception("wrong tvkeys config!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			intArray = new int[7];
			for (int i = 0; i < 7; ++i) {
				intArray[i] = Integer.parseInt(strArray[i]);
			}
		}
		
		return intArray;
	}

	public int[] getKeyCodes() {
		return keyCodes;
	}
}
