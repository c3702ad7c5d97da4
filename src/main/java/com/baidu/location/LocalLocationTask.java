/*
 * Reads the engine's local location data and uploads it when it is new. A null result, or one
 * equal to the last successful request, instead notifies the callbacks with the cached result.
 */
package com.baidu.location;

class LocalLocationTask implements Runnable {
	final LocationService client;
	
	LocalLocationTask(LocationService locationClient) {
		client = locationClient;
	}
	
	@Override
	public void run() {
		String jsonResponse = client.locationEngine.getLocalLocation();
		// Comparing with lastRequest stops a request that has already succeeded from being sent
		// again.
		if (jsonResponse != null && !jsonResponse.equals(client.lastRequest))
			client.requestLocation(jsonResponse);
		else client.notifyResult(null);
	}
}
