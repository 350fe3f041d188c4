/*
 * Stand-in for the billing SDK's (com.hyjy.lib) result listener. Only what the game uses is here.
 */
package com.hyjy.lib;

public interface BreakGame {
	/** The payment went through. */
	void succeedGame();

	/** The payment failed or was cancelled. */
	void unsuccessfulGame();
}
