/*
 * Scan styles: background updates, or an immediate scan for each request.
 */
package com.baidu.location;

public enum LocationScanMode {
	Background,
	Immediat,
}
