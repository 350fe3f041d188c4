/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private final Vector children = new Vector();

	public void addChild(Node child) {
		children.addElement(child);
	}

	public void removeChild(Node child) {
		children.removeElement(child);
	}
}
