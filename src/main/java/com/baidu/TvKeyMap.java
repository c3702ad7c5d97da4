package com.baidu;

import com.baidu.input_baidutv.ImeService;

/**
 * Singleton. Only the service passed on the first call is used, and later arguments are ignored.
 */
public class TvKeyMap {
	
	public static int KEY_SLOT_0 = 0;
	public static int KEY_SLOT_1 = 1;
	public static int KEY_SLOT_2 = 2;
	public static int KEY_SLOT_3 = 3;
	public static int KEY_SLOT_4 = 4;
	public static int LEFT = 5;
	public static int RIGHT = 6;
	
    private static TvKeyMap instance;
    
	private ImeService service;
	private final int[] keyCodes;
	
	private TvKeyMap(ImeService service) {
		this.service = service;
		// The config must hold 7 codes in this order: slots 0 to 4, then LEFT, then RIGHT. A null
		// service gives a null array, and the indexing below then throws NullPointerException.
		this.keyCodes = this.readKeyConfig();
		
		// replace the slot indices by the configured key codes
		KEY_SLOT_0 = this.keyCodes[KEY_SLOT_0];
		// These static fields are rewritten from indices to key codes, and this happens only once,
		// because the instance is created once.
		KEY_SLOT_1 = this.keyCodes[KEY_SLOT_1];
		KEY_SLOT_2 = this.keyCodes[KEY_SLOT_2];
		KEY_SLOT_3 = this.keyCodes[KEY_SLOT_3];
		KEY_SLOT_4 = this.keyCodes[KEY_SLOT_4];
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
