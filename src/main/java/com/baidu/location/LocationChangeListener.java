/*
 * Tells a listener that the location changed during background updates; no data is passed.
 */
package com.baidu.location;

public interface LocationChangeListener {
	public void onLocationChanged();
}
