/*
 * Callbacks for a BreakGame result: both unpause the screen and notify GameEngine, and failure
 * first enters stage 0.
 */
package unnamed;

import com.hyjy.lib.BreakGame;

final class BreakGameHandler implements BreakGame {
	public final void succeedGame() {
		GameScreen2.setPaused(false);
		GameEngine.onPayFinished(false);
	}

	public final void unsuccessfulGame() {
		GameEngine.enterStage(0, false);
		GameScreen2.setPaused(false);
		GameEngine.onPayFinished(false);
	}
}
