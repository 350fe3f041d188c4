package unnamed;

// Tracks score, hit combos and recent scoring keys for one player slot.
public final class ScoreTracker {
	public GameScreen game;
	public int[] state;
	public int characterId;
	public int actorIndex;
	public int flags;
	int mask;
	public int prevTotal;
	public int totalScore;
	public int lastPending;
	public int pending;
	public int hitCount;
	boolean enabled;
	public int bonus;
	int lastTime;
	public int lastTick;
	public int timer;
	public boolean dirty;
	// Press count per key
	private int[] statCounts;
	// Ring of the last three scoring keys
	protected int[] recentKeys;
	// Values mapped from the streak factor for each recent key
	protected int[] recentMultipliers;
	protected int recentIndex;
	public int targetDistance;
	int frames;
	int progress;
	int status;
	public int level;
	int tapCount;
	public boolean finished;
	int average;
	public int deltaPending;
	// GameLevel drops streak back to baseStreak whenever it is below the streak factor.
	public int streak;
	public int baseStreak;
	// Lets an immediate repeat of the last key score once
	boolean repeatAllowed = false;
	
	public ScoreTracker (GameScreen game) {
		this.game = game;
		status = -1;
		lastTick = Integer.MIN_VALUE;
		timer = -1;
		hitCount = 0;
		lastTime = -1;
		totalScore = 0;
		prevTotal = 0;
		bonus = 0;
		dirty = false;
		if (null == recentKeys) {
			recentKeys = new int[3];
		}
		if (null == recentMultipliers) {
			recentMultipliers = new int[3];
		}
		resetRecent();
		if (statCounts == null) {
			// One counter per row of table 523, indexed by key code.
			statCounts = new int[Bits.rowCount(523)];
		}
		clearCounts();
		progress = 0;
		tapCount = 0;
		repeatAllowed = false;
		finished = false;
		enabled = true;
	}
	
	public final void clearFlags(int index) {
		flags &= ~4;
		mask &= ~4;
	}
	
	public final void damage(int magnitude) {
		progress += magnitude;
	}

	public final int progressPercent() {
		// Progress of 500 or more reads as 100 percent; e.g. 250 gives 50.
		return Math.min (100, (progress * 100) / 500);
	}

	public final void startLevel() {
		timer = -1;
		int interval = Bits.get (524, characterId, 8);
		
		dirty = false;
		game.restartClock();
		// lastTick is set back by the mode's interval from column 8.
		lastTick = game.getFrame() - interval;
	}

	private void resetRecent() {
		recentIndex = -1;
		for (int j = 0; j < 3; j++) {
			recentKeys[j] = -1;
			recentMultipliers[j] = -1;
		}
	}

	public final void clearCounts() {
		for(int i = 0; i < statCounts.length; ++i) {
			statCounts[i] = 0;
		}
	}

	public final int getStreakFactor() {
		// The multiplier never drops below 1, so a round with no hits still keeps its points.
		return (hitCount > 0)? hitCount : 1;
	}
	
	public final void triggerEvent (int keyCode, boolean release) {
		if (!enabled) return;
		
		handled: {
			// Keys flagged in column 7 are ignored while car state 5 of this slot is set
			if (Bits.get (523, keyCode, 7) != 0) {
				if (game.getCarState(actorIndex) [5] != 0) {
					break handled;
				}
			}
			
			if (keyCode == 9) {
				tapCount++;
			}
			
			int statValue;
			if ((statValue = Bits.get (523, keyCode, 6)) > -1) {
				this.game.onCharge(statValue);
			}

			if (Bits.get (523, keyCode, 2) == 1) {
				// A repeat of the last key scores only if column 3 allows it or repeatAllowed is set
				if ((recentIndex < 0 ? -1 : recentKeys[recentIndex]) != keyCode
					|| Bits.get (523, keyCode, 3) != 1
					|| repeatAllowed) {
					// Any scoring press clears repeatAllowed again.
					repeatAllowed = false;
					statCounts[keyCode]++;
					
					int cap = Bits.get (523, keyCode, 5);
					// A cap of 0 or less means unlimited
					if (statCounts[keyCode] <= cap || cap <= 0) {
						hitCount ++;

						lastTime = game.getTicks();
						if (hitCount == 10) {
							game.unlockAchievement (10);
						}
					}
					
					recentIndex = GameScreen2.wrapMod3 (recentIndex + 1, 0, 2);
					recentKeys[recentIndex] = keyCode;
					recentMultipliers[recentIndex] = GameScreen.clampMultiplier(getStreakFactor());
				}
			}
			
			if (hitCount == 0) {
				hitCount = 1;
			}
			int points = Bits.get (523, keyCode, 1);

			if (characterId == 1 || characterId == 2) {
				// In modes 1 and 2, key 1 on frame state[17] + 28 scores 29 times its column 1 value.
				if (keyCode == 1 && game.getFrame() == state[17] + 28) {
					points *= 29;
				}
			}
			
			pending += points;
			
			lastTick = game.getFrame();
			if (release) {
				lastPending = pending;
			} else {
				// deltaPending is a tenth of what has been added since the last release.
				deltaPending = (pending - lastPending) / 10;
			}
			
			dirty = (Bits.get (523, keyCode, 4) == 1);
		}
		
		// Repeated outside the labelled block so keys skipped by the car-state check also leave
		// hitCount at 1 or more.
		if (hitCount == 0) {
			hitCount = 1;
		}
	}

	public final void endRound() {
		// Pending points are multiplied by the streak at round end; e.g. 50 pending with 4 hits
		// adds 200.
		totalScore += pending * getStreakFactor();
		// average is a tenth of the score gained since prevTotal.
		average = (totalScore - prevTotal) / 10;
		
		pending = 0;
		lastPending = 0;
		hitCount = 0;
		lastTime = -1;
		
		resetRecent();
	}
	
	public final void setCharacter (int character, int slot, int[] state) {
		characterId = character;
		this.actorIndex = slot;
		this.state = state;
	}

	public final boolean isFixedState() {
		return status == 1 || status == 2;
	}

	public final boolean isStunned() {
		return status != -1;
	}
}
