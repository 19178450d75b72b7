/*
 * Callback that receives a detected location, or null when detection fails.
 */
package com.obrevo.location;

public interface IZLocationResult {
	public void onResult(ZLocation location);
}
