/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Light extends Node {
	// 130 is DIRECTIONAL.
	private int mode = 130;
	private float intensity = 1.0f;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}
}
