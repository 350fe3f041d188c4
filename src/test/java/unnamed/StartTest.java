/*
 * Checks that launching the game reaches the main menu with the current stage at zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughTheSoundQuestionAndTitleToTheMainMenu() {
		Phone.toMainMenu();
		assertEquals(0, Phone.get(GameEngine.class, "currentStage"));
	}
}
