/*
 * Engine callback installed by addCallback. It uploads each new engine response, and answers a
 * null response, or one equal to the last successful request, with the cached result.
 */
package com.baidu.location;

class NetworkLocationCallback implements LocationResultListener {
	final LocationService client;
	
	NetworkLocationCallback(LocationService locationClient) {
		client = locationClient;
	}
	
	@Override
	public void onReceive(String jsonResponse) {
		if (jsonResponse != null && !jsonResponse.equals(client.lastRequest))
			client.requestLocation(jsonResponse);
		else client.notifyResult(null);
	}
}
