/*
 * Runs one level of a game built on soft-body actors: it turns the level's tables into tracks,
 * obstacles, triggers, scene layers and actors, steps and collides them, and places the camera.
 * initialize, onCreate and loadScene must all run before loadLevel, because it uses leftEdge,
 * tracks, scene and particles. Each game step, updateTimers handles the score tracker, object
 * collisions, actor updates and trigger checks, and updateEffects steps particles. The actors call
 * back through onPreStep, onCollide, onAnimate and onActorLost. The camera comes from three
 * sources: a rig that follows an actor (updateCameraRig), a spline flyby between table keys
 * (advanceFlyby), or a cutscene path (updateCutscene); renderGame, renderLevel and renderMenu then
 * draw the scene. Scratch Vec2, Vec3 and Transform2 objects are taken from pools and released in
 * reverse order in the same method.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameLevel extends GameScreen
{

	/**
	 * Renderer that owns the layers, the camera and the level geometry; loadScene creates it once
	 * and later loads reuse it.
	 */
	private SceneRenderer scene;

	/**
	 * Particle pool with 64 slots; updateEffects steps it and loadLevel clears it.
	 */
	private ParticleSystem particles;

	/**
	 * A value of zero or more overrides the rig that updateCameraRig would pick; loadLevel resets
	 * it to -1.
	 */
	private int forcedRig;

	/**
	 * Eye position passed to scene.setCamera; the rig, flyby or cutscene code writes it.
	 */
	private Vec3 cameraPos;

	/**
	 * Look-at point passed to scene.setCamera, written by the same code as cameraPos.
	 */
	private Vec3 cameraTarget;

	/**
	 * Unblended look-at goal that updateCameraRig recomputes each call; cameraTarget is blended
	 * toward it.
	 */
	private Vec3 rigTarget;

	/**
	 * Unblended eye goal that updateCameraRig recomputes each call; cameraPos is blended toward
	 * it.
	 */
	private Vec3 rigEye;

	/**
	 * Rig row used on the last update; when it changes, the blend factors restart from the new
	 * rig's start values.
	 */
	private int activeRig;

	/**
	 * Eye blend factor. It grows each frame by the rig's step column and is capped at 1024.
	 */
	private int eyeBlend;

	/**
	 * Target blend factor, handled the same way as eyeBlend but with the rig's target columns.
	 */
	private int targetBlend;

	/**
	 * loadLevel writes only the x component, setting it to minTileX.
	 */
	private Vec3 leftEdge;

	/**
	 * Two track layers: index 0 is always loaded, while index 1 may be empty (segmentCount 0), and
	 * onPreStep and onCollide then skip it.
	 */
	private TrackLayer[] tracks;

	/**
	 * Left world limit: bounds table row 0 times 32, swapped with maxX if needed so that minX <=
	 * maxX.
	 */
	private int minX;

	private int maxX;

	/**
	 * Players come first, then the proxy at proxyIndex, then world objects starting at
	 * playerSlots.
	 */
	private SoftBody[] actors;

	/**
	 * Index of the first world object in actors; it also counts the player slots plus the proxy.
	 */
	private int playerSlots;

	private int objectCount;

	/**
	 * One-entry layer for the aim marker that renderGame shows or hides.
	 */
	private int markerLayer;

	/**
	 * One entry per row of table 526; onAnimate positions the entries and hideEffects hides them
	 * all.
	 */
	private int effectLayer;

	private int expressionLayer;

	/**
	 * One entry per door row of kind 1, in the same order as doorData.
	 */
	private int doorLayer;

	/**
	 * Table of goal rows; -1 makes checkGoal return its input unchanged.
	 */
	private int goalTable;

	/**
	 * While this is greater than zero, updateCameraRig uses rig 8 unless forcedRig is set.
	 */
	private int zoomRigTimer;

	/**
	 * Scratch vector reused by spawnBurst for the particle emit position.
	 */
	private Vec3 particleOrigin;

	/**
	 * Table ids for switches, step zones and doors; a negative id means the level has none and the
	 * related checks are skipped.
	 */
	private int switchTable;

	private int switchLayer;

	private int stepTable;

	private int doorTable;

	/**
	 * Seven ints per kind-1 door: door row, rule, mode, character mask from table 529, then x, y,
	 * z.
	 */
	private int[] doorData;

	private int doorCount;

	/**
	 * One bit per door row. All bits start set; triggering a door clears its bit and closeDoor
	 * sets it again. A door is drawn only while its bit is set.
	 */
	private int[] doorOpenBits;

	/**
	 * Set once a door's pass event has fired, so that updateDoorPass does not arm that door again.
	 */
	private int[] doorPassedBits;

	/**
	 * One bit per switch row. All bits start set, and a triggered switch clears its bit, so each
	 * switch fires once per load.
	 */
	private int[] switchBits;

	/**
	 * Records whether the player was inside each step zone at the last check, so only entering and
	 * leaving are reported.
	 */
	private int[] stepBits;

	private int obstacleTable;

	/**
	 * Obstacle indices found to overlap the current actor's swept box. loadLevel grows this array
	 * to the obstacle count so it can never overflow.
	 */
	private int[] nearbyObstacles;

	private int nearbyObstacleCount;

	/**
	 * Three ints per switch row: x, y and radius, filled by readTriggerCircles. doorPositions uses
	 * the same layout.
	 */
	private int[] switchPositions;

	private int[] doorPositions;

	/**
	 * Push recorded by onPlayerHit during collision handling; updateTimers applies it at the start
	 * of the next step and then clears hasPendingPush.
	 */
	private Vec2 pendingPush = new Vec2();

	private boolean hasPendingPush;

	private boolean pendingPushHit;

	/**
	 * Scratch probe and result used for track collision, reused for every point and layer.
	 */
	private Vec2 probePoint = new Vec2();

	private Vec2 probeResult = new Vec2();

	// Per obstacle: type, left, top, right, bottom
	private int[] obstacles;

	/**
	 * Eight table ids from row 0 of table 697. An id becomes -1 when the table is missing or has
	 * no rows or columns.
	 */
	private int[] menuLayers = new int[8];

	private int flybyTable;

	/**
	 * Shared by flybys, where it is the index of the next key, and by cutscenes, where it is the
	 * progress up to 1024 (types 1 to 3) or 4096 (type 4).
	 */
	private int cameraProgress;

	/**
	 * Row count of the flyby table; advanceFlyby returns false once cameraProgress reaches it.
	 */
	private int keyCount;

	/**
	 * Elapsed flyby time at which the previous key was reached; the current segment is
	 * interpolated from this time.
	 */
	private int lastKeyTime;

	private int startTime;

	/**
	 * The left slider drives cameraPos and the right slider drives cameraTarget, for flybys and
	 * for cutscene types 1 to 3.
	 */
	private Slider leftSlider;

	private Slider rightSlider;

	/**
	 * Equal to 1048576 / duration, so a key time becomes key * 1024 / duration. For example,
	 * duration 512 gives speed 2048, and key time 100 becomes 200.
	 */
	private int flybySpeed;

	/**
	 * -1 means no cutscene; types 1 to 3 use the sliders and type 4 is a straight eased move.
	 */
	private int cutsceneType;

	private int cutsceneSpeed;

	private Vec3 eyeStart;

	private Vec3 eyeEnd;

	private Vec3 targetStart;

	private Vec3 targetEnd;

	/**
	 * Lowest speed allowed while easing in and while easing out in cutscene type 4; each is at
	 * least 1.
	 */
	private int minSpeedIn;

	private int minSpeedOut;

	/**
	 * Progress below easeInEnd eases in and progress above easeOutStart eases out, both on the 0
	 * to 4096 scale.
	 */
	private int easeInEnd;

	private int easeOutStart;

	/**
	 * -1 means there is no flyby; the menu uses 692 once and then loops 693.
	 */
	private int flybyId = -1;

	/**
	 * Refreshes every actor's render data, places or hides the aim marker, and updates the camera
	 * rig only when no cutscene owns the camera. It then draws the scene with the current camera.
	 */
	protected final void renderGame(Graphics graphics)
	{
		SoftBody[] actors = this.actors;
		if(actors != null)
		{
			int length = actors.length;
			for(int i = 0; i < length; i++)
			{
				byte[] flags;
				// The second argument is true only when flag 5 equals 1 and column 9 of the
				// actor's definition row in table 524 is zero.
				actors[i].updateRender(this.scene, (flags = actors[i].getFlags())[5] == 1 && Bits.get(524, flags[0], 9) == 0);
			}
		}

		if(this.showMarker)
		{
			ScoreTracker car = getCar();
			SoftBody actor = getActor(car);
			int[] state = car.state;
			Vec3 position = Vec3.obtain();
			Vec3 offset = Vec3.obtain();
			Transform2 transform = Transform2.obtain();
			actor.getViewPoint(position);
			// State slots 11 to 13 hold the aim direction that updateAim writes.
			offset.readFrom(state, 11);
			// The marker is moved along x by 60% of the aim's x. For example, an aim x of 1000
			// moves it by 600.
			position.addComponents(offset.x * 60 / 100, 0, 0);
			// Orients the marker along the aim vector, with unitZ as the up axis.
			transform.setTransform(Vec3.zero, Vec3.unitZ, offset);
			this.scene.setVisible(this.markerLayer, 0, true);
			this.scene.setTransform(this.markerLayer, 0, transform, position);
			Transform2.release(transform);
			Vec3.release(offset);
			Vec3.release(position);
		}
		else
			this.scene.setVisible(this.markerLayer, 0, false);

		// During a cutscene, updateCutscene drives the camera, so the rig must not overwrite it
		// here.
		if(this.cutsceneType == -1)
			updateCameraRig(false);

		this.scene.setCamera(this.cameraPos, this.cameraTarget);
		this.scene.render(graphics, 1);
		this.scene.flush();
		this.scene.endFrame();
	}

	/**
	 * Sets one blend scale for both soft bodies and particles.
	 */
	protected final void setBlendScale(int scale)
	{
		SoftBody.setBlendScale(scale);
		ParticleSystem.blendScale = scale;
	}

	/**
	 * Runs four passes over all actors: bleeding actors queue particles, queued impacts are
	 * emitted, live particles are integrated, and shaking actors count down.
	 */
	protected final void updateEffects()
	{
		SoftBody[] actors = this.actors;
		if(actors != null)
		{
			for(SoftBody actor : actors)
			{
				byte[] flags = actor.getFlags();
				// Flag 7 is a bleed countdown. Each step it queues particles at one random point
				// and drops by one.
				int bleed = flags[7];
				if(bleed > 0)
				{
					int point = GameScreen2.randomRange(0, actor.getPointCount());
					int amount = 2;
					// The amount is 3 below 12, 3 when randomRange(0, 2) returns 1 below 24, and 2
					// otherwise. For example, a bleed of 30 always gives 2.
					if(bleed < 12)
						amount = 3;
					else if(bleed < 24 && GameScreen2.randomRange(0, 2) == 1)
						amount = 3;
					queueParticles(actor, point, amount);
					bleed--;
					flags[7] = (byte) bleed;
					// The actor is hidden only on the step where the countdown reaches zero.
					if(bleed == 0 && actor.isVisible())
						actor.setVisible(false);
				}
			}

			// Emit the queued impact particles
			Vec3 position = Vec3.obtain();
			Vec3 direction = Vec3.obtain();
			for(SoftBody actor : actors)
			{
				byte[] impacts = actor.getImpactBuffer(0);
				int index = impacts.length;
				while(--index >= 0)
				{
					byte count = impacts[index];
					if(count > 0)
					{
						actor.getImpactPoint(index, position);
						actor.getPointVelocity(index, direction);
						this.particles.emit(count, position, direction);
						// Clearing the slot makes each queued count emit exactly once.
						impacts[index] = 0;
					}
				}
			}
			Vec3.release(direction);
			Vec3.release(position);

			// Verlet step of the live particles
			// activeCount is recounted over the fixed 64 slots every step.
			particles.activeCount = 0;
			int[] timeLeft = particles.timeLeft;
			for(int i = 0; i < 64; i++)
			{
				if(timeLeft[i] > 0)
				{
					timeLeft[i]--;
					Vec3 current = particles.positions[i];
					Vec3 previous = particles.previous[i];
					// Verlet step: the velocity is (current - previous), times the slot's damping,
					// plus its gravity on y. previous must take current's value before current
					// moves.
					particles.velocity.setDifference(current, previous);
					particles.velocity.scale(particles.damping[i]);
					particles.velocity.y += particles.gravity[i];
					previous.copyFrom(current);
					current.add(particles.velocity);
					particles.activeCount++;
				}
			}

			for(SoftBody actor : actors)
			{
				byte[] flags = actor.getFlags();
				// Flag 8 is a shake countdown. The actor shakes every step and is deactivated on
				// the step the count reaches zero.
				int shake = flags[8];
				if(shake > 0)
				{
					actor.shake(64);
					if(--shake == 0)
						actor.setActive(false);
					flags[8] = (byte) shake;
				}
			}
		}
	}

	/**
	 * The game-logic step. It applies any deferred push, updates the score tracker and round
	 * timer, resolves object collisions, updates the actors, and then checks switches, doors and
	 * step zones against the player.
	 */
	protected final void updateTimers()
	{
		ScoreTracker car = this.tracker;

		// The push comes from onPlayerHit, which runs inside collision handling. Applying it here
		// keeps it out of the step that detected it.
		if(this.hasPendingPush)
		{
			applyPush(car, this.pendingPush.x, this.pendingPush.y, this.pendingPushHit);
			this.hasPendingPush = false;
		}

		updateCar(car);

		if(car.prevTotal > car.totalScore)
			car.prevTotal = car.totalScore;

		// lastPending moves up by deltaPending each step and is then clamped. For example, pending
		// 100, last 90 and delta 4 give 94, 98, then 100.
		if(car.lastPending < car.pending)
			car.lastPending += car.deltaPending;

		if(car.lastPending > car.pending)
			car.lastPending = car.pending;

		if(car.streak < car.getStreakFactor())
			car.streak = car.baseStreak;

		int levelDuration = Bits.get(524, car.characterId, 8);

		// The round ends once its duration has passed, unless time is frozen, the round has not
		// started (lastTick -1 or lower), or pending is zero.
		if(!car.dirty && car.game.getTime() > car.lastTick + levelDuration && car.pending > 0 && car.lastTick > -1)
		{
			if(car.pending > 0)
				car.endRound();
		}

		// Integer.MIN_VALUE in lastTick means no round, and timer is then -1.
		if(car.lastTick != Integer.MIN_VALUE && car.pending > 0)
		{
			int duration = Bits.get(524, car.characterId, 8);
			if(duration > 0)
				car.timer = 1024 - (car.game.getTime() - car.lastTick - 1 << 10) / duration;
		}
		else
			car.timer = -1;

		// The bonus is added once and then cleared, so a step's bonus is never counted twice.
		car.game.addScore(car, car.bonus);

		car.bonus = 0;

		car.frames++;

		if(this.objectCount > 0)
		{
			int first = this.playerSlots;
			SoftBody[] actors = this.actors;
			int end = first + this.objectCount;
			for(int i = first; i < end; i++)
			{
				SoftBody object = actors[i];
				if(object.isVisible())
				{
					if(object.isAwake())
					{
						// An awake object tests other objects that come after it, or that are
						// asleep. Each awake pair is therefore tested once, and sleeping objects
						// are tested only by awake ones.
						for(int j = first; j < end; j++)
						{
							SoftBody other;
							if(j != i && (other = actors[j]).isVisible() && (j > i || !other.isAwake()))
								object.collide(other, 512, 2);
						}
					}

					int character = getCharacter();

					for(int j = 0; j < first; j++)
					{
						SoftBody player = this.actors[j];
						// Flag 4 marks an object the player has already hit, so the event fires at
						// most once per object.
						if(player.isVisible() && player.collide(object, 1536, 1) && actors[i].getFlags()[4] == 0)
						{
							// Event 11 fires unless the player is defending or the character is 4.
							// In those cases event 10 fires and onObjectHit runs.
							if(!isDefending() && character != 4)
								getCar().triggerEvent(11, false);
							else
							{
								getCar().triggerEvent(10, false);
								onObjectHit(i);
							}

							actors[i].getFlags()[4] = 1;

							// The cooldown of 10 is set on the hit object.
							object.setCooldown(10);
						}
					}
				}
			}
		}

		GameScreen.updateState(getCar().state);

		SoftBody[] actors = this.actors;
		if(actors != null)
		{
			for(SoftBody actor : actors)
				actor.update();
		}

		// Anchors are read after the actor update so that they hold this step's centroids.
		updateAnchors();

		if(this.switchTable >= 0)
			checkTriggers(car, this.switchTable, this.switchPositions, this.switchBits, this.switchLayer, 7);

		if(this.doorTable >= 0)
			checkTriggers(car, this.doorTable, this.doorPositions, this.doorOpenBits, -1, 6);

		// Step zones report entering and leaving
		if(this.stepTable >= 0)
		{
			int table = this.stepTable;
			int[] bits = this.stepBits;
			Vec3 center = Vec3.obtain();
			getActor(car).getCenter(center);
			int x = center.x;
			int y = center.y;
			int count = Bits.rowCount(table);
			for(int row = 0; row < count; row++)
			{
				// Columns 0 to 3 of a step row are minX, maxX, minY and maxY, inclusive.
				boolean inside = x >= Bits.get(table, row, 0) && x <= Bits.get(table, row, 1) && y >= Bits.get(table, row, 2)
						&& y <= Bits.get(table, row, 3);
				boolean wasInside = Bits.isSet(bits, row);
				// Only a change of state fires: entering calls onStepChange(0, ...) and leaving
				// calls onStepChange(1, ...), with columns 6 and 7 as arguments.
				if(inside ^ wasInside)
				{
					int first = Bits.get(table, row, 6);
					int second = Bits.get(table, row, 7);
					if(inside && !wasInside)
					{
						onStepChange(0, first, second);
						Bits.setBit(bits, row, true);
					}
					else if(wasInside)
					{
						onStepChange(1, first, second);
						Bits.setBit(bits, row, false);
					}
				}
			}
			Vec3.release(center);
		}
	}

	private SoftBody getActor(ScoreTracker car)
	{
		return this.actors[car.actorIndex];
	}

	/**
	 * Copies the x and y of each actor's centroid into the anchor with the same index; anchor i
	 * goes with actor i.
	 */
	protected final void updateAnchors()
	{
		Vec2[] anchorList = this.anchors;
		SoftBody[] actorList = this.actors;
		int anchorListLength = anchorList.length;

		for(int i = 0; i < anchorListLength; i++)
		{
			Vec3 centroid = actorList[i].getCentroid();
			anchorList[i].set(centroid.x, centroid.y);
		}
	}

	protected final void getActorCentroid(int actorIdx, Vec2 position)
	{
		Vec3 centroid = this.actors[actorIdx].getCentroid();
		position.set(centroid.x, centroid.y);
	}

	/**
	 * Pushes the actor's point pairs along (x, forward.y, -z/2), normalized and then scaled by
	 * force. The z term leans the push back toward depth zero.
	 */
	protected final void pushLegs(int force, int x)
	{
		SoftBody currActor = getPlayerActor();

		Vec3 pos = Vec3.obtain();
		currActor.getPosition(pos);

		Vec3 forward = currActor.getSolver().forward;

		Vec3 direction = Vec3.obtain();
		direction.set(x, forward.y, -pos.z >> 1);
		direction.normalize();
		direction.scale(force);

		// A force of zero or more acts on points 3 and 4; a negative force acts on points 1 and 2
		// in the reversed direction.
		if(force >= 0)
		{
			currActor.applyForce(3, direction);
			currActor.applyForce(4, direction);
		}
		else
		{
			currActor.applyForce(1, direction);
			currActor.applyForce(2, direction);
		}

		Vec3.release(direction);
		Vec3.release(pos);
	}

	/**
	 * Writes the aim direction into state slots 11 to 13 and returns the locked target actor, or
	 * -1 when there is none.
	 */
	protected final int updateAim(int[] state, int angle)
	{
		int target = state[16];
		// Target aiming is used when state slot 16 holds a target and aim is not locked; otherwise
		// the aim is the player's orientation rotated by angle.
		if(target >= 0 && !isAimLocked())
		{
			SoftBody player = getPlayerActor();
			SoftBody other = this.actors[target];

			Transform2 t = Transform2.obtain();
			t.setTransform(player.getCentroid(), Vec3.unitZ, other.getCentroid());

			// Drop a target that is behind the player
			if(t.forward.dot(player.getSolver().side) < 0)
			{
				state[16] = -1;
				target = -1;
			}
			else
			{
				state[11] = t.forward.x;
				state[12] = t.forward.y;
				state[13] = t.forward.z;
			}

			Transform2.release(t);
		}
		else
		{
			SoftBody player = getPlayerActor();

			Transform2 t = Transform2.obtain();
			t.setRotation(angle);
			t.compose(player.getSolver());

			state[11] = t.forward.x;
			state[12] = t.forward.y;
			state[13] = t.forward.z;

			Transform2.release(t);
		}

		return target;
	}

	/**
	 * Pushes along the player's side vector, flattened to z = 0 and renormalized, scaled by left
	 * for points 1 and 2 and by right for points 3 and 4. A zero amount skips that pair.
	 */
	protected final void pushLimbs(int left, int right)
	{
		SoftBody actor = getPlayerActor();

		Vec3 dir = Vec3.obtain();

		if(left != 0)
		{
			dir.copyFrom(actor.getSolver().side);
			if(dir.z != 0)
			{
				dir.z = 0;
				dir.normalize();
			}

			dir.scale(left);
			dir.scale(4096);
			actor.applyForce(1, dir);
			actor.applyForce(2, dir);
		}
		if(right != 0)
		{
			dir.copyFrom(actor.getSolver().side);
			if(dir.z != 0)
			{
				dir.z = 0;
				dir.normalize();
			}

			dir.scale(right);
			dir.scale(4096);
			actor.applyForce(3, dir);
			actor.applyForce(4, dir);
		}

		Vec3.release(dir);
	}

	/**
	 * Called when an actor is lost. The player's actor resets the car, while other actors are
	 * detached and actors of model 5 are also switched off.
	 */
	public final void onActorLost(SoftBody actor)
	{
		if(actor == getPlayerActor())
		{
			resetCar(getCar(), 0, false);
			return;
		}

		// Flag 0 holds the definition id; world objects store -1 there, so they are not detached.
		if(actor.getFlags()[0] >= 0)
			actor.detach();

		if(actor.getModel() == 5)
		{
			actor.setActive(false);
			actor.setVisible(false);
		}
	}

	private static int getSlotIndex(SoftBody actor)
	{
		// The mask reads the slot as 0 to 255, even though the byte is signed.
		return actor.getFlags()[1] & 0xFF;
	}

	/**
	 * Collision callback for one actor's points. It gathers nearby obstacles once, then clamps
	 * each point against depth limits, the level walls, obstacles (flag bit 2) and both track
	 * layers (flag bit 1). It sums the negative penetration depths to raise the contact flag,
	 * count hits, queue particles and report impacts. Penetration depths are zero or negative
	 * throughout.
	 */
	public final void onCollide(SoftBody actor, Vec3[] positions, Vec3[] previous, int[] pointFlags)
	{
		boolean solid = (actor.getCollisionMask() & 1) != 0;

		SoftBody parent = actor.getParent();

		if(solid & (parent == null || (parent.getCollisionMask() & 1) != 0))
		{
			// Collect the obstacles near the swept bounds of the actor
			if(this.obstacleTable >= 0 && (actor.getCollisionMask() & 1) != 0)
			{
				int minX = Integer.MAX_VALUE;
				int minY = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE;
				int maxY = Integer.MIN_VALUE;

				int index = positions.length;
				while(--index >= 0)
				{
					Vec3 current = positions[index];
					Vec3 last = previous[index];

					int lastX = last.x;
					int lastY = last.y;
					int currX = current.x;
					int currY = current.y;

					if(lastX < minX)
						minX = lastX;
					if(currX < minX)
						minX = currX;
					if(lastY < minY)
						minY = lastY;
					if(currY < minY)
						minY = currY;
					if(lastX > maxX)
						maxX = lastX;
					if(currX > maxX)
						maxX = currX;
					if(lastY > maxY)
						maxY = lastY;
					if(currY > maxY)
						maxY = currY;
				}

				int offset = 0;
				int count = Bits.rowCount(this.obstacleTable);
				int[] obstacles = this.obstacles;
				int found = 0;
				int[] nearby = this.nearbyObstacles;
				for(int i = 0; i < count; i++)
				{
					if(maxX >= obstacles[offset + 1] && minX <= obstacles[offset + 3] && maxY >= obstacles[offset + 2] && minY <= obstacles[offset + 4])
						nearby[found++] = i;

					offset += 5;
				}

				this.nearbyObstacleCount = found;
			}

			boolean isPlayer = actor == getPlayerActor();

			int slot = getSlotIndex(actor);

			// Per-slot track cache: entry 0 is the cached segment for continuous layers, and
			// entries 1 and 2 form the 64-bit segment mask that onPreStep builds.
			int[] trackState = this.actorTrackState[slot];

			int hits = 0;

			int leftBound = this.minX;
			int rightBound = this.maxX;

			Vec3 normal = Vec3.obtain();

			int count = positions.length;

			// Flag 2 is cleared here and set again below when any point penetrates;
			// isActorGrounded reads it.
			actor.getFlags()[2] = 0;

			for(int i = 0; i < count; i++)
			{
				int flags = pointFlags[i];
				Vec3 position = positions[i];
				Vec3 last = previous[i];

				// Pull depth back towards the previous step and the limits
				int z = position.z;
				// Moves z halfway back toward the previous z. For example, z = 100 with a previous
				// z of 0 gives 50.
				int newZ = z - (z - last.z << 9 >> 10);
				position.z = newZ;

				// Past ±16384, z is pulled back by 1/32 of the excess. For example, 17408 loses 32
				// and becomes 17376.
				if(newZ < -16384)
					position.z -= newZ - -16384 << 5 >> 10;
				else if(newZ > 16384)
					position.z += 16384 - newZ << 5 >> 10;

				int obstacleDepth = 0;
				int trackDepth = 0;
				int wallDepth = 0;

				// Level boundary
				if(position.x < leftBound)
				{
					wallDepth = position.x - leftBound;
					position.x = leftBound;
				}

				if(position.x > rightBound)
				{
					wallDepth = rightBound - position.x;
					position.x = rightBound;
				}

				// Point flag bit 2 enables obstacle collision against the nearby list, using the
				// box the point swept this step.
				if((flags & 2) != 0)
				{
					int depth = 0;
					int nearbyCount = this.nearbyObstacleCount;

					if(this.obstacleTable >= 0 && nearbyCount > 0)
					{
						Vec2 point = Vec2.obtain();

						int minPX;
						int maxPX;
						if(position.x < last.x)
						{
							minPX = position.x;
							maxPX = last.x;
						}
						else
						{
							minPX = last.x;
							maxPX = position.x;
						}

						int minPY;
						int maxPY;
						if(position.y < last.y)
						{
							minPY = position.y;
							maxPY = last.y;
						}
						else
						{
							minPY = last.y;
							maxPY = position.y;
						}

						int[] obstacles = this.obstacles;
						int[] nearby = this.nearbyObstacles;

						for(int j = 0; j < nearbyCount; j++)
						{
							int offset = nearby[j] * 5;
							int type = obstacles[offset + 0];
							int left = obstacles[offset + 1];
							int top = obstacles[offset + 2];
							int right = obstacles[offset + 3];
							int bottom = obstacles[offset + 4];

							if(maxPX >= left && minPX <= right && maxPY >= top && minPY <= bottom)
							{
								// Type 1 is a circle centered in the box, with a radius of half
								// the box width. Its result replaces depth, whereas box overlaps
								// below add to it.
								if(type == 1)
								{
									// Round obstacle
									int centerX = left + right >> 1;
									int centerY = top + bottom >> 1;

									point.set(position.x, position.y);
									depth = GameScreen.collideCircle(centerX, centerY, point, right - centerX);
									position.x = point.x;
									position.y = point.y;
									normal.set(0, 0, 0);
								}
								else
								{
									// Box obstacle, resolved along the nearest side
									int fromLeft = last.x - left;
									int fromRight = right - last.x;
									int fromTop = last.y - top;
									int fromBottom = bottom - last.y;

									if((fromLeft < fromRight ? fromLeft : fromRight) <= (fromTop < fromBottom ? fromTop : fromBottom))
									{
										normal.set(0, 1024, 1024);

										if(fromLeft < fromRight)
										{
											int overlap;
											// An overlap of zero or less means the point reached
											// or passed the left edge, so it is set back to the
											// edge and the negative overlap is added to depth.
											if((overlap = left - position.x) <= 0)
											{
												position.x = left;
												depth += overlap;
											}
										}
										else
										{
											int overlap;
											if((overlap = position.x - right) <= 0)
											{
												position.x = right;
												depth += overlap;
											}
										}
									}
									else
									{
										normal.set(1024, 0, 1024);

										if(fromTop < fromBottom)
										{
											int overlap;
											if((overlap = top - position.y) < 0)
											{
												position.y = top;
												depth += overlap;
											}
										}
										else
										{
											int overlap;
											if((overlap = position.y - bottom) < 0)
											{
												position.y = bottom;
												depth += overlap;
											}
										}
									}
								}
							}
						}

						Vec2.release(point);
					}

					// Depth is divided by 32. A negative result corrects the point along the
					// chosen normal, which is all zero for circles.
					if((obstacleDepth = depth >> 5) < 0)
						actor.correctPoint(i, normal);
				}

				// Point flag bit 1 enables track collision on both layers, each probing from the
				// point's current position.
				if((flags & 1) != 0)
				{
					Vec2 probe = this.probePoint;
					Vec2 result = this.probeResult;

					for(int layer = 0; layer < 2; layer++)
					{
						probe.x = position.x;
						probe.y = position.y;

						int before = trackDepth;
						TrackLayer track = this.tracks[layer];
						int depth;

						// An empty layer adds no depth.
						if(track.segmentCount == 0)
							depth = 0;
						else if(track.continuous)
						{
							// Walk from the cached segment to the one under the point
							int segment = trackState[0];
							int tileX = probe.x >> 5;
							int[] bounds = track.bounds;
							int base = segment << 2;
							int start = bounds[base + 0];
							int end = bounds[base + 2];

							// When the point has left the cached segment, segments are walked
							// toward it. If none contains the tile, the cache resets to 0 and no
							// depth is added.
							if(tileX < start || tileX >= end)
							{
								int step = tileX < start ? -1 : 1;

								while((segment += step) >= 0 && segment < track.segmentCount)
								{
									int next = segment << 2;
									if(tileX >= bounds[next + 0] && tileX < bounds[next + 2])
										break;
								}

								if(segment >= 0 && segment < track.segmentCount)
								{
									trackState[0] = segment;
									depth = track.collide(segment, probe, result, null, 1024);
								}
								else
								{
									trackState[0] = 0;
									depth = 0;
								}
							}
							else
								depth = track.collide(segment, probe, result, null, 1024);
						}
						else
						{
							// Non-continuous layers test only segments whose bit onPreStep set,
							// and they keep the deepest (most negative) result among the segments
							// that span the tile.
							long mask;
							if((mask = (long) trackState[1] << 32 | trackState[2] & 0xFFFFFFFFL) == 0L)
								depth = 0;
							else
							{
								int segmentCount = track.segmentCount;
								int[] bounds = track.bounds;
								int offset = 0;
								int tileX = probe.x >> 5;
								int deepest = 0;

								for(int segment = 0; segment < segmentCount; segment++)
								{
									if((mask & 1L << segment) != 0L)
									{
										int start = bounds[offset + 0];
										int end = bounds[offset + 2];
										int segmentDepth;
										if(tileX >= start && tileX < end && (segmentDepth = track.collide(segment, probe, result, null, 1024)) < deepest)
											deepest = segmentDepth;
									}

									offset += 4;
								}

								depth = deepest;
							}
						}

						trackDepth = before + depth;

						// With point flag 0x40, the probe's resolved position is not written back
						// and no correction is applied, but the depth still counts.
						if((flags & 0x40) == 0)
						{
							position.x = probe.x;
							position.y = probe.y;
						}
					}

					if(trackDepth < 0 && (flags & 0x40) == 0)
					{
						// Points with flag 8 are corrected twice as strongly (2048 instead of
						// 1024).
						int push = (flags & 8) != 0 ? 2048 : 1024;
						normal.set(push, 0, push);
						actor.correctPoint(i, normal);
					}
				}

				int sideDepth = obstacleDepth + wallDepth;
				int totalDepth = sideDepth + trackDepth;

				if(totalDepth < 0)
				{
					actor.getFlags()[2] = 1;

					// Only points with flag 0x20 count as hits; the player's total is added to
					// state slot 2 after the loop.
					if((flags & 0x20) != 0)
						hits++;

					if(isPlayer)
					{
						// For the player, only points with flag 0x10 report. In the proxy slot the
						// impact force must pass isLethal; other slots go through reportImpact.
						if((flags & 0x10) != 0)
						{
							if(slot == this.proxyIndex)
							{
								if(isLethal(actor.getImpactForce()))
									onPlayerHit(actor, false);
							}
							else
								reportImpact(actor, sideDepth, trackDepth);
						}
					}
					else if(slot == this.proxyIndex && parent != null)
						reportImpact(parent, sideDepth, trackDepth);

					// Penetration deeper than 32 queues one particle at the point, but only on
					// even frames.
					if(totalDepth < -32)
						tryQueueParticles(actor, i, 1, false);
				}
			}

			if(isPlayer)
			{
				int[] state = getCar().state;
				state[2] += hits;
			}

			Vec3.release(normal);
		}
	}

	/**
	 * Lets shouldReact decide from the impact force, the definition id, and whether walls or
	 * obstacles and the track contributed depth. A track contact marks the hit as coming from the
	 * track.
	 */
	private void reportImpact(SoftBody actor, int sideDepth, int trackDepth)
	{
		int force = actor.getImpactForce();
		byte id = actor.getFlags()[0];
		boolean fromTrack = trackDepth < 0;

		if(shouldReact(force, id, sideDepth < 0, fromTrack))
			onPlayerHit(actor, fromTrack);
	}

	/**
	 * Animation callback that changes only the player's parts. Model 0 rotates its limbs or tilts
	 * its other parts, and model 3 swings. Effect-layer entries that match the part follow the
	 * transform. It returns false in every case.
	 */
	public final boolean onAnimate(SoftBody actor, int part, Vec3 position, Transform2 transform)
	{
		if(actor == getPlayerActor())
		{
			if(actor.getModel() == 0)
			{
				if(part == 0)
				{
					int[] state = getCar().state;

					// Limb angles are state slots 15 and 14 times 204/1024 (about 0.2). For
					// example, 1024 gives 204.
					rotateLimb(actor, position, transform, state[15] * 204 >> 10, 1, 3, 4);
					rotateLimb(actor, position, transform, state[14] * 204 >> 10, -1, 1, 2);
				}
				else
				{
					Transform2 rotation = Transform2.obtain();
					// Parts other than 0 are tilted by minus x / 32.
					rotation.setRotation(-position.x >> 5);
					transform.concat(rotation);
					Transform2.release(rotation);
				}
			}
			else if(actor.getModel() == 3)
			{
				ScoreTracker car = getCar();
				int angle;

				if(car.isStunned())
					angle = 0;
				else
				{
					SoftBody player = getActor(car);

					// Closer players make the swing faster and wider
					int closeness = (15000 - GameScreen2.clamp(player.getDistance(), 0, 15000) << 10) / 15000;
					int speed = closeness * 150 >> 10;
					speed += 50;
					int amplitude = closeness * 180 >> 10;
					amplitude += 20;

					int[] state = car.state;
					// For model 3, state slot 11 accumulates the swing phase.
					state[11] += speed;

					angle = GameScreen2.sinLookup(state[11]) * amplitude >> 10;
				}

				transform.rotateBy(angle);
			}

			Vec3 local = Vec3.obtain();
			local.copyFrom(position);
			local.shiftRight(5);

			int count = Bits.rowCount(526);

			for(int i = 0; i < count; i++)
			{
				int mask = Bits.get(526, i, 0);
				// Table 526 column 0 is a mask of characters and column 2 is the part; an entry
				// follows only a matching part and character.
				if((1 << getCharacter() & mask) != 0 && Bits.get(526, i, 2) == part)
					this.scene.setTransform(this.effectLayer, i, transform, local);
			}

			Vec3.release(local);
		}

		return false;
	}

	/**
	 * Rotates position and transform about the midpoint of two joints. It does nothing for angles
	 * of zero or less.
	 */
	private void rotateLimb(SoftBody actor, Vec3 position, Transform2 transform, int angle, int sign, int firstJoint, int secondJoint)
	{
		if(angle > 0)
		{
			Transform2 rotation = Transform2.obtain();

			int amount = angle;
			// At 2048 or more, the angle is reduced by 512 on odd frames, so a large angle
			// alternates between two values.
			if(angle >= 2048 && (this.frameCounter & 1) != 0)
				amount -= 512;

			rotation.setRotation((amount >> 5) * sign);

			// Rotate about the midpoint of the two joints
			Vec3 first = Vec3.obtain();
			Vec3 second = Vec3.obtain();
			actor.copyVertexScaled(firstJoint, first);
			actor.copyVertexScaled(secondJoint, second);

			first.add(second);
			first.shiftRight(1);
			position.subtract(first);

			rotation.transform(position);
			position.add(first);

			transform.concat(rotation);

			Vec3.release(second);
			Vec3.release(first);
			Transform2.release(rotation);
		}
	}

	/**
	 * Runs before a physics step. It gathers the x and y of points with flag bit 0 into
	 * pointBuffer and rebuilds the one-way segment mask of the upper track layer for this actor's
	 * slot. onCollide reads that mask.
	 */
	public final void onPreStep(SoftBody actor)
	{
		if((actor.getCollisionMask() & 1) != 0)
		{
			if((actor.getCollisionMask() & 1) != 0)
			{
				int[] buffer = this.pointBuffer;

				Vec3 point = Vec3.obtain();

				int pointCount = actor.getPointCount();
				int[] flags = actor.getPointFlags();

				// length advances by 2 per point, so pointBuffer must hold two ints per point;
				// loadLevel sizes it from the largest actor.
				int length = 0;
				for(int i = 0; i < pointCount; i++)
				{
					if((flags[i] & 1) != 0)
					{
						actor.getPoint(i, point);

						buffer[length + 0] = point.x;
						buffer[length + 1] = point.y;
						length += 2;
					}
				}

				Vec3.release(point);

				TrackLayer track = this.tracks[1];

				int[] trackState = this.actorTrackState[getSlotIndex(actor)];

				int count = length >> 1;

				if(track.segmentCount != 0)
				{
					int minX = Integer.MAX_VALUE;
					int maxX = Integer.MIN_VALUE;
					int minY = Integer.MAX_VALUE;
					int maxY = Integer.MIN_VALUE;

					int remaining = count;
					int offset = 0;

					while(--remaining >= 0)
					{
						int x = buffer[offset + 0];
						int y = buffer[offset + 1];

						if(x < minX)
							minX = x;
						if(x > maxX)
							maxX = x;
						if(y < minY)
							minY = y;
						if(y > maxY)
							maxY = y;

						offset += 2;
					}

					int tileMinX = minX >> 5;
					int tileMinY = minY >> 5;
					int tileMaxX = maxX >> 5;
					int tileMaxY = maxY >> 5;

					int direction = track.direction;
					long mask = (long) trackState[1] << 32 | trackState[2] & 0xFFFFFFFFL;

					int[] bounds = track.bounds;

					int index = -4;
					int segmentCount = track.segmentCount;

					// Mark the segments that all the points are on the passable side of
					for(int segment = 0; segment < segmentCount; segment++)
					{
						long bit = 1L << segment;

						index += 4;

						int start = bounds[index + 0] - 1536;
						int end = bounds[index + 2] + 1536;
						int top = bounds[index + 1];
						int bottom = bounds[index + 3];

						if(direction > 0)
						{
							// A segment is cleared when the whole box is on its far side: at or
							// above its top for direction > 0, or at or below its bottom for
							// direction < 0.
							if(tileMaxY <= top)
							{
								if((mask & bit) != 0L)
									mask &= ~bit;
								continue;
							}
						}
						else if(direction < 0 && tileMinY >= bottom)
						{
							if((mask & bit) != 0L)
								mask &= ~bit;
							continue;
						}

						// The x range is widened by 1536 on each side. A segment is set only when
						// every point lies on its direction side of the height line; otherwise its
						// bit keeps its old value.
						if(end >= tileMinX && start <= tileMaxX)
						{
							int left = count;
							int pointOffset = 0;
							int passed = 0;

							while(--left >= 0)
							{
								int x = buffer[pointOffset + 0];
								int y = buffer[pointOffset + 1];

								if(direction > 0)
								{
									if(track.heightAt(segment, x) <= y)
										passed++;
								}
								else if(track.heightAt(segment, x) >= y)
									passed++;

								pointOffset += 2;
							}

							if(passed == count)
								mask |= bit;
						}
						else if((mask & bit) != 0L)
							mask &= ~bit;
					}

					trackState[1] = (int) (mask >> 32);
					trackState[2] = (int) mask;
				}
			}
		}
	}

	/**
	 * Sets up the object pools, registers this level as the soft-body listener with the physics
	 * settings, and creates both track layers before any level loads.
	 */
	protected final void onCreate()
	{
		Vec2.initPool(10);
		Vec3.initPool(10);
		Transform2.initPool(10);
		Transform2.initPool(10);

		SoftBody.setListener(this);
		SoftBody.setShiftBits(5);
		SoftBody.setTimeScale(1500);

		this.nearbyObstacles = new int[8];

		this.tracks = new TrackLayer[2];
		for(int i = 0; i < 2; i++)
			this.tracks[i] = new TrackLayer(true);
	}

	/**
	 * Handles a hit on the player's own actor. Models other than 1 move the proxy to the player
	 * and queue a push for the next updateTimers, which is half the impulse with y negated when
	 * the hit came from the track. Model 1 takes damage of impact force / 190; for example, 3800
	 * gives 20.
	 */
	private void onPlayerHit(SoftBody actor, boolean fromTrack)
	{
		hideEffects();

		ScoreTracker car = getCar();

		if(actor == getActor(car))
		{
			if(actor.getModel() != 1)
			{
				int pushX = 0;
				int pushY = 0;

				if(fromTrack)
				{
					Vec3 impulse = Vec3.obtain();
					actor.getImpulse(impulse);
					pushX = impulse.x * 50 / 100;
					pushY = -(impulse.y * 50) / 100;
					Vec3.release(impulse);
				}

				this.actors[this.proxyIndex].setPosition(actor.getCentroid());

				this.pendingPush.set(pushX, pushY);
				this.hasPendingPush = true;
				this.pendingPushHit = true;
			}

			if(actor.getModel() == 1)
				car.damage(actor.getImpactForce() / 190);

			playEffect(45, 1);
		}
	}

	/**
	 * Setting activeRig to -1 makes the next rig update count as a rig change, and snapping places
	 * the camera straight at the rig.
	 */
	protected final void onStart()
	{
		this.zoomRigTimer = -1;
		this.activeRig = -1;

		updateCameraRig(true);
	}

	/**
	 * Lifts the actor onto track layer 1 after looking 8192 above its position.
	 */
	protected final void dropActor(int index, int unused, int unusedToo)
	{
		dropToGround(this.actors[index], 1, 8192);
	}

	// Moves the actor down onto the closest track segment below it
	private void dropToGround(SoftBody actor, int layer, int lift)
	{
		int pointCount = actor.getPointCount();

		Vec3 position = Vec3.obtain();
		actor.getPosition(position);

		TrackLayer track = this.tracks[layer];

		int x = position.x;
		// lift moves the search point up. The actor is raised only when its lowest joint is below
		// the chosen ground, by the gap plus lift. For example, ground 500, lowest point 300 and
		// lift 0 move it up 200.
		int y = position.y + lift;
		int tileX = x >> 5;

		int[] bounds = track.bounds;
		int offset = 0;
		int segmentCount = track.segmentCount;
		int closest = Integer.MAX_VALUE;
		int ground = Integer.MIN_VALUE;

		for(int segment = 0; segment < segmentCount; segment++)
		{
			int start = bounds[offset + 0];
			int end = bounds[offset + 2];

			if(tileX >= start && tileX < end)
			{
				int height = track.heightAt(segment, x);
				int distance;
				// Picks, among segments spanning tileX, the height nearest y (both world
				// units). On a non-continuous layer only heights below y count.
				if((track.continuous || height < y) && (distance = Math.abs(height - y)) < closest)
				{
					closest = distance;
					ground = height;
				}
			}

			offset += 4;
		}

		Vec3.release(position);

		if(ground != Integer.MIN_VALUE)
		{
			int lowest = Integer.MAX_VALUE;

			Vec3 joint = Vec3.obtain();
			for(int i = 0; i < pointCount; i++)
			{
				actor.copyVertexScaled(i, joint);
				if(joint.y < lowest)
					lowest = joint.y;
			}
			Vec3.release(joint);

			int gap;
			if((gap = ground - lowest) > 0)
				actor.translate(0, gap + lift, 0);

			actor.updateRender(this.scene, true);
		}
	}

	private SoftBody getPlayerActor()
	{
		return this.actors[getCar().actorIndex];
	}

	/**
	 * Reloads the level and starts its looping flyby when the level id changes or a reload is
	 * requested. It then moves the camera by cutscene type 4 or by the flyby, hides the doors and
	 * draws.
	 */
	protected final void renderLevel(Graphics gr, int level)
	{
		if(this.levelId != level || this.reloadLevel)
		{
			loadLevel(level);

			this.flybyId = Bits.get(696, level, 9);
			int duration = Bits.get(696, level, 23);

			if(this.flybyId != -1)
				startFlyby(this.flybyId, true, duration);
		}

		if(this.cutsceneType == 4)
			updateCutscene();
		else if(!advanceFlyby())
			restartFlyby();

		int count = this.doorCount;
		for(int i = 0; i < count; i++)
			this.scene.setVisible(this.doorLayer, i, false);

		this.scene.setCamera(this.cameraPos, this.cameraTarget);
		this.scene.render(gr, 1);
		this.scene.flush();
		this.scene.endFrame();
	}

	/**
	 * Spawns the base effect at the position's x and y, and emits 4 particles with no direction at
	 * the position divided by 32 and z = 0.
	 */
	private void spawnBurst(int actorIndex, Vec3 position, int size, int kind)
	{
		Vec2 point = Vec2.obtain();
		point.set(position.x, position.y);
		super.spawnEffect(point, size, kind);
		Vec2.release(point);

		Vec3 origin = this.particleOrigin;
		origin.set(position.x, position.y, 0);
		origin.shiftRight(5);

		this.particles.emit(4, this.particleOrigin, Vec3.zero);
	}

	// Fires the triggers of a table that the player's actor touches
	private void checkTriggers(ScoreTracker car, int table, int[] positions, int[] activeBits, int layer, int stateSlot)
	{
		int characterBit = 1 << car.characterId;

		SoftBody actor = this.actors[car.actorIndex];

		Vec3 center = Vec3.obtain();
		actor.getCenter(center);
		long x = center.x;
		long y = center.y;
		// The reach is the actor's scaled radius plus 1024. It is compared with the squared
		// distance shifted right by 10. For example, dx = 3200 gives 10240000 >> 10 = 10000.
		long radius = actor.getScaledRadius() + 1024;
		Vec3.release(center);

		int count = Bits.rowCount(table);
		int offset = 0;

		for(int row = 0; row < count; row++)
		{
			if(Bits.isSet(activeBits, row))
			{
				int triggerX = positions[offset + 0];
				int triggerY = positions[offset + 1];
				int triggerRadius = positions[offset + 2];

				long dx = x - triggerX;
				long dy = y - triggerY;
				long distance;

				if((distance = dx * dx + dy * dy >> 10) >= 0L && distance < radius + triggerRadius)
				{
					if(stateSlot >= 0)
						car.state[stateSlot] = row;

					int eventType = 0;
					int particleCount = 0;
					boolean allowed = true;

					int kind = Bits.get(table, row, 0);
					int eventRow;
					// Table 527 row for the trigger kind: column 1 is the particle count, column 2
					// the event type and column 3 the allowed character mask. With no row, the
					// event type is 0 and goes to the default branch.
					if((eventRow = Bits.findRow(527, 0, kind)) >= 0)
					{
						allowed = (Bits.get(527, eventRow, 3) & characterBit) != 0;
						eventType = Bits.get(527, eventRow, 2);
						particleCount = Bits.get(527, eventRow, 1);
					}

					if(allowed)
					{
						Vec3 position = Vec3.obtain();
						position.readRow(table, row, 1);
						position.shiftLeft(5);

						boolean triggered;

						switch(eventType)
						{
							case 3:
							{
								// Events 3 and 4 do nothing for character 5. Characters 3 and 4
								// change form first, then a burst, a sound and an event fire.
								if(car.characterId != 5)
								{
									if(car.characterId != 3)
									{
										if(car.characterId == 4)
											changeForm(car, 0, 0);
									}
									else
										changeForm(car, 0, 0);

									spawnBurst(car.actorIndex, position, 11000, 1);
									GameEngine.playSound(45);
									getCar().triggerEvent(6, false);
									triggered = true;
									break;
								}
								triggered = false;
								break;
							}
							case 4:
							{
								if(car.characterId != 5)
								{
									if(car.characterId != 3)
									{
										if(car.characterId == 4)
											changeForm(car, 0, 0);
									}
									else
										changeForm(car, 0, 0);

									spawnBurst(car.actorIndex, position, 17000, 2);
									GameEngine.playSound(45);
									getCar().triggerEvent(5, false);
									triggered = true;
									break;
								}
								triggered = false;
								break;
							}
							// Finishing the level does not count as a trigger, so the row stays
							// active.
							case 5:
								finishLevel();
								triggered = false;
								break;
							case 6:
							{
								// Column 4 is the rule row in table 529, whose column 1 masks
								// which characters may use the switch. Column 5 is the target and
								// column 6 equal to 1 marks it as locked.
								int rule = Bits.get(table, row, 4);
								boolean locked = Bits.get(table, row, 6) == 1;
								int mask = Bits.get(529, rule, 1);
								int target = Bits.get(table, row, 5);

								if((1 << getCharacter() & mask) != 0)
								{
									useSwitch(row, rule, target, locked);
									triggered = true;
									break;
								}
								triggered = false;
								break;
							}
							case 8:
								triggered = false;
								break;
							default:
								triggered = superTrigger(car, eventType);
								break;
						}

						if(triggered)
						{
							Bits.setBit(activeBits, row, false);

							// With a layer, the trigger's sprite is hidden and particles are
							// emitted toward a point 512 above it.
							if(layer >= 0)
							{
								this.scene.setVisible(layer, row, false);

								Vec3 above = Vec3.obtain();
								above.copyFrom(position);
								above.y += 512;
								this.particles.emit(particleCount, position, above);
								Vec3.release(above);
							}
						}

						Vec3.release(position);
					}
				}
			}

			// positions holds x, y, radius per row, matching readTriggerCircles.
			offset += 3;
		}
	}

	/**
	 * Builds the scene once: for each row of table 434 it loads a single-strip mesh and keeps its
	 * vertex buffer, strip and appearance. A mesh that fails to load leaves null entries. The
	 * viewport is set on every call.
	 */
	protected final void loadScene()
	{
		if(this.scene == null)
		{
			this.scene = new SceneRenderer();

			this.scene.farClip = 2500;
			this.scene.partTable = 434;

			Bits.load(434);

			try
			{
				int sz = Bits.rowCount(434);

				SceneRenderer.vertexBuffers = new VertexBuffer[sz];
				SceneRenderer.stripArrays = new TriangleStripArray[sz];
				SceneRenderer.partAppearances = new Appearance[sz];

				for(int i = 0; i < sz; i++)
				{
					int rid;

					if(SceneRenderer.vertexBuffers[i] == null && (rid = Bits.get(this.scene.partTable, i, 3)) >= 0 && Bits.getType(rid) != Bits.TABLE)
					{
						try
						{
							Object3D[] meshes = Loader.load(Bits.getPath(rid));

							Mesh mesh = (Mesh) meshes[0];

							// Throwing here leaves this part's entries null, because the catch
							// below ignores it.
							if(mesh.getSubmeshCount() > 1)
								throw new Exception("Mesh has more than one trianglestrip!");

							int scope = mesh.getScope();
							mesh.setScope(-1);

							// The mesh scope chooses the appearance: bits 0xf00 all zero means
							// unlit, and blend is 1 only for a lit mesh whose low four bits are
							// zero; otherwise it is 3.
							boolean unlit = (scope & 0xf00) == 0;
							int skinning = Bits.get(this.scene.partTable, i, 2);

							int blend = (scope & 0xf) == 0 && !unlit ? 1 : 3;

							mesh.getVertexBuffer().setDefaultColor(0x7FFFFFFF);

							SceneRenderer.vertexBuffers[i] = mesh.getVertexBuffer();
							SceneRenderer.stripArrays[i] = (TriangleStripArray) mesh.getIndexBuffer(0);

							SceneRenderer.partAppearances[i] = this.scene.getAppearance(skinning, scope, unlit, blend);
						}
						catch(Exception e)
						{
						}
					}

					// Reports loading progress as phase 708 plus the row index.
					GameEngine.setFramePhase(i + 708);
				}
			}
			catch(Exception e)
			{
			}

			this.particles = new ParticleSystem(433, 469);
		}

		this.scene.setViewport(0, 0, GameScreen2.getWidth(), GameScreen2.getHeight());
	}

	/**
	 * Builds all per-level state from table 696 and the level's theme row in table 695: obstacles,
	 * trigger bits, tracks, scene geometry, actors, layers, door data, particles and x bounds. It
	 * needs scene, particles, tracks and leftEdge to exist already.
	 */
	protected final void loadLevel(int level)
	{
		this.levelId = level;
		this.reloadLevel = false;

		this.forcedRig = -1;

		this.tracker = new ScoreTracker(this);

		this.hasPendingPush = false;

		int theme = Bits.get(696, level, 1);
		int switchTable = Bits.get(696, level, 3);
		int stepTable = Bits.get(696, level, 5);
		int doorTable = Bits.get(696, level, 4);
		int objectTable = Bits.get(696, level, 8);
		int boundsTable = Bits.get(696, level, 6);
		int playerTable = Bits.get(696, level, 2);
		int goalTable = Bits.get(696, level, 7);

		int foreground = Bits.get(695, theme, 7);
		int decoration = Bits.get(695, theme, 8);
		int background = Bits.get(695, theme, 2);
		int groundTrack = Bits.get(695, theme, 3);
		int upperTrack = Bits.get(695, theme, 5);
		int upperStrip = Bits.get(695, theme, 6);
		int obstacleTable = Bits.get(695, theme, 9);
		int sky = Bits.get(695, theme, 0);
		int horizon = Bits.get(695, theme, 1);

		this.doorTable = doorTable;
		this.switchTable = switchTable;
		this.stepTable = stepTable;
		this.obstacleTable = obstacleTable;

		if(obstacleTable < 0)
			this.obstacles = null;
		else
		{
			this.nearbyObstacleCount = 0;

			int sz = Bits.rowCount(this.obstacleTable);

			this.obstacles = new int[sz * 5];

			// Every obstacle may be near an actor at once.
			if(sz > this.nearbyObstacles.length)
				this.nearbyObstacles = new int[sz];

			int[] s = this.obstacles;

			int off = 0;

			for(int i = 0; i < sz; i++)
			{
				int shape = Bits.get(obstacleTable, i, 0);
				int x = Bits.get(obstacleTable, i, 1);
				int y = Bits.get(obstacleTable, i, 2);

				int[] bounds = Bits.getBounds(shape);

				int type = 0;
				int typeRow;
				if((typeRow = Bits.findRow(699, 0, shape)) >= 0)
					type = Bits.get(699, typeRow, 1);

				s[off + 0] = type;
				// Bounds 0, 1, 3 and 4 of the shape, plus the row position, are multiplied by 32.
				// For example, bound 2 with x = 10 gives 384. The type comes from table 699 and
				// defaults to 0, a box.
				s[off + 1] = bounds[0] + x << 5;
				s[off + 2] = bounds[1] + y << 5;
				s[off + 3] = bounds[3] + x << 5;
				s[off + 4] = bounds[4] + y << 5;

				off += 5;
			}
		}

		this.goalTable = goalTable;

		// Doors and switches start active and passed bits and step bits start clear, each sized to
		// its table's row count.
		this.doorOpenBits = doorTable >= 0 ? Bits.newBits(Bits.rowCount(doorTable), true) : null;

		this.doorPassedBits = doorTable >= 0 ? Bits.newBits(Bits.rowCount(doorTable), false) : null;

		this.switchBits = switchTable >= 0 ? Bits.newBits(Bits.rowCount(switchTable), true) : null;

		this.stepBits = stepTable >= 0 ? Bits.newBits(Bits.rowCount(stepTable), false) : null;

		this.tracks[0].load(groundTrack, 0, 1024, 471, 0, 1, true, true);

		if(upperTrack >= 0)
			this.tracks[1].load(upperTrack, 0, 1024, 471, 0, 1, true, false);
		else
		{
			TrackLayer track = this.tracks[1];
			// An empty upper layer has zero segments, so onPreStep and onCollide skip it.
			track.segmentCount = 0;
			track.points = null;
			track.normals = null;
			track.bounds = null;
			track.indices = null;

			System.gc();
		}

		this.scene.clear();

		this.scene.loadTable(698, 2);

		this.scene.addGeometry(sky, 1, 1);

		this.scene.addGeometry(background, 0, 0);

		this.scene.addTrack(horizon, 472, 1, 0);

		this.scene.addGeometry(groundTrack, 0, 0);

		int overlay = Bits.get(695, theme, 4);
		this.scene.addGeometry(overlay, 1, 1);

		this.actors = null;

		this.playerSlots = 0;

		this.objectCount = 0;

		// One slot for each enabled player plus one for the proxy, followed by one slot per object
		// row.
		int slotCount = 0 + ((playerTable >= 0 ? countEnabledPlayers(playerTable) : 0) + 1);
		int total = slotCount + (objectTable >= 0 ? Bits.rowCount(objectTable) : 0);

		this.actors = new SoftBody[total];
		this.actorFlags = new byte[total][];

		ScoreTracker car0 = getCar();

		// Player actors
		if(playerTable >= 0)
		{
			int actorCount = Bits.rowCount(playerTable);

			this.playerSlots = countEnabledPlayers(playerTable) + 1;

			int actorIndex = 0;

			for(int i = 0; i < actorCount; i++)
			{
				// The character id comes from column 0 of table 528, at the row given by the
				// player row's column 0. Only enabled characters get an actor.
				int id = Bits.get(528, Bits.get(playerTable, i, 0), 0);

				if(isCharacterEnabled(id))
				{
					SoftBody actor;

					if((actor = createActor(id, actorIndex)).getModel() == 0)
						this.scene.setEntryVisible(actor.getMeshId(), true);

					actor.moveTo(Bits.get(playerTable, i, 1) << 5, Bits.get(playerTable, i, 2) << 5, Bits.get(playerTable, i, 3) << 5);

					// A non-zero column 7 of the character's row in table 524 puts the new actor
					// onto track layer 0.
					if(Bits.get(524, id, 7) != 0)
						dropToGround(actor, 0, 0);

					actor.updateRender(this.scene, true);

					this.actors[actorIndex] = actor;

					// The first created actor becomes the tracker's character.
					if(actorIndex == 0)
						car0.setCharacter(id, 0, newCarState(id));

					actorIndex++;
				}
			}

			this.proxyIndex = actorIndex;

			// Proxy actor
			SoftBody actor = createActor(0, actorIndex);

			this.scene.setEntryVisible(actor.getMeshId(), true);

			actor.setVisible(false);

			this.actors[actorIndex] = actor;
		}

		// World objects
		if(objectTable >= 0)
		{
			int platformCount = Bits.rowCount(objectTable);

			this.objectCount = platformCount;

			Vec3 pos = Vec3.obtain();
			Transform2 ani = Transform2.obtain();

			int slot = this.playerSlots;

			for(int i = 0; i < platformCount; i++)
			{
				int actorDef;

				// Object rows with a negative definition create no actor and do not use a slot.
				// Objects start inactive, and flag 0 = -1 marks them as world objects.
				if((actorDef = Bits.get(objectTable, i, 0)) >= 0)
				{
					pos.readRow(objectTable, i, 1);
					ani.readRow(objectTable, i, 4);
					pos.shiftLeft(5);

					SoftBody st = new SoftBody(this.scene, 510, actorDef);
					st.allocFlags(9);

					byte[] flags = st.getFlags();
					flags[0] = -1;
					flags[1] = (byte) slot;
					this.actorFlags[slot] = flags;

					st.allocImpactBuffer(1);

					st.place(pos, ani);
					st.updateRender(this.scene, true);
					st.setActive(false);

					this.actors[slot] = st;

					slot++;
				}
			}

			Transform2.release(ani);
			Vec3.release(pos);
		}

		// Three ints of track state per actor slot, as used by onPreStep and onCollide.
		this.actorTrackState = new int[total][3];

		// Determine max rig size
		int maxPoints = 0;

		for(int idx = 0; idx < total; idx++)
		{
			int rigCount;
			if((rigCount = this.actors[idx].getPointCount()) > maxPoints)
				maxPoints = rigCount;
		}

		this.pointBuffer = new int[maxPoints << 1];

		this.markerLayer = this.scene.createLayer(1, 1, 0);

		this.scene.setMesh(this.markerLayer, 0, 19);

		this.scene.setVisible(this.markerLayer, 0, false);

		int effectCount = Bits.rowCount(526);

		int layer = this.scene.createLayer(effectCount, 1, 0);

		for(int i = 0; i < effectCount; i++)
		{
			int mesh = Bits.get(526, i, 1);
			this.scene.setMesh(layer, i, mesh);
			this.scene.setVisible(layer, i, false);
		}

		this.effectLayer = layer;

		this.expressionLayer = this.scene.createLayer(2, 1, 0);

		this.scene.setMesh(this.expressionLayer, 0, 122);
		this.scene.setVisible(this.expressionLayer, 0, false);

		this.scene.setMesh(this.expressionLayer, 1, 121);
		this.scene.setVisible(this.expressionLayer, 1, false);

		this.scene.addGeometry(foreground, 1, 0);
		this.scene.addGeometry(upperTrack, 0, 0);
		this.scene.addTrack(upperStrip, 472, 1, 0);

		if(decoration >= 0)
			this.scene.addObjects(decoration, 1, 0);

		this.switchLayer = this.scene.addObjects(switchTable, 0, 0);

		this.switchPositions = null;
		this.doorPositions = null;

		if(switchTable >= 0)
		{
			this.switchPositions = new int[Bits.rowCount(switchTable) * 3];
			readTriggerCircles(switchTable, this.switchPositions, 434, 4);
		}

		if(doorTable >= 0)
		{
			this.doorPositions = new int[Bits.rowCount(doorTable) * 3];
			readTriggerCircles(doorTable, this.doorPositions, 435, 3);
		}

		this.doorCount = 0;

		this.doorData = null;

		// Only doors of kind 1 get a door-layer entry and seven ints in doorData.
		if(this.doorTable >= 0)
		{
			int doorNum = Bits.rowCount(this.doorTable);

			int count = 0;
			for(int i = 0; i < doorNum; i++)
				if(Bits.get(this.doorTable, i, 0) == 1)
					count++;

			this.doorCount = count;

			int[] g = this.doorData = new int[count * 7];

			this.doorLayer = this.scene.createLayer(count, 0, 0);

			Vec3 v1 = Vec3.obtain();

			int n1 = 0;
			int imagesLoaded = 0;

			for(int i = 0; i < doorNum; i++)
			{
				if(Bits.get(this.doorTable, i, 0) == 1)
				{
					g[n1] = i;

					int rule = Bits.get(this.doorTable, i, 4);
					g[n1 + 1] = rule;

					g[n1 + 2] = Bits.get(this.doorTable, i, 6);
					g[n1 + 3] = Bits.get(529, rule, 1);

					v1.readRow(this.doorTable, i, 1);
					v1.writeTo(g, n1 + 4);

					this.scene.setMesh(this.doorLayer, imagesLoaded, 27);
					imagesLoaded++;

					n1 += 7;
				}
			}

			Vec3.release(v1);
		}

		this.particles.clear();

		SceneRenderer ren = this.scene;

		// The 64 sprites are added to the world only on the first load; later loads only create a
		// new particle layer.
		boolean firstTime = ren.spriteQueue == null;

		// Create sprite sheet model
		ren.particleLayer = ren.createLayer(0, 0, 0);

		ren.spriteQueue = this.particles;

		if(firstTime)
		{
			for(int i = 0; i < 64; i++)
			{
				SceneRenderer.sprites[i].setRenderingEnable(false);
				SceneRenderer.world.addChild(SceneRenderer.sprites[i]);
			}
		}

		this.minX = Bits.get(boundsTable, 0, 0) << 5;
		this.maxX = Bits.get(boundsTable, 1, 0) << 5;

		// The two bound rows may come in either order, so they are swapped to keep minX <= maxX.
		if(this.minX > this.maxX)
		{
			int swap = this.minX;
			this.minX = this.maxX;
			this.maxX = swap;
		}

		this.minTileX = this.minX >> 5;
		this.leftEdge.x = this.minTileX;
	}

	/**
	 * Writes x, y and a size for each row, three ints per row. The size is taken from the resource
	 * that partTable lists, at the given column, for the row's part.
	 */
	private static void readTriggerCircles(int table, int[] out, int partTable, int column)
	{
		int sz = Bits.rowCount(table);

		int off = 0;

		for(int i = 0; i < sz; i++)
		{
			int part = Bits.get(table, i, 0);
			int x = Bits.get(table, i, 1);
			int y = Bits.get(table, i, 2);
			int resource = Bits.get(partTable, part, column);
			int size = Bits.getSize(resource, 3);

			out[off + 0] = x;
			out[off + 1] = y;
			out[off + 2] = size;

			off += 3;
		}
	}

	/**
	 * For each kind-1 door, it updates the visibility and mesh and makes the door bob.
	 */
	protected final void updateDoors()
	{
		int r;

		if((r = this.doorCount) > 0)
		{
			Vec3 pos = Vec3.obtain();

			int myBit = 1 << getCharacter();

			int[] data = this.doorData;

			int off = 0;

			for(int i = 0; i < r; i++)
			{
				int row = data[off + 0];
				int rule = data[off + 1];
				int mode = data[off + 2];
				int bits = data[off + 3];

				boolean visible;

				// A door is drawn while its open bit is set, its event is not done, and either
				// mode is non-zero or engine bit 50 for its rule is clear. Mesh 27 means the
				// current character is allowed and 28 means it is not.
				if(visible = Bits.isSet(this.doorOpenBits, row) && (!GameEngine.getBit(50, rule) || mode != 0) && !isEventDone(rule))
				{
					int portalMesh = (bits & myBit) != 0 ? 27 : 28;
					this.scene.setMesh(this.doorLayer, i, portalMesh);
				}

				this.scene.setVisible(this.doorLayer, i, visible);

				// Bounce
				int bob = (GameScreen2.sinLookup(GameScreen2.positiveMod(this.frameCounter * 20480 >> 10, 0, 1024)) * 480 >> 10) - 180;

				pos.readFrom(data, off + 4);

				pos.y += bob;

				this.scene.setTransform(this.doorLayer, i, null, pos);

				off += 7;
			}

			Vec3.release(pos);
		}
	}

	protected final void setEffectVisible(int index, boolean visible)
	{
		this.scene.setVisible(this.effectLayer, index, visible);
	}

	protected final void hideEffects()
	{
		int length = Bits.rowCount(526);

		for(int i = 0; i < length; i++)
			this.scene.setVisible(this.effectLayer, i, false);
	}

	/**
	 * Creates an actor from the model and mesh in columns 0 and 1 of table 524. It stores the
	 * definition id in flag 0 and the slot in flag 1, and registers its flags in actorFlags under
	 * that slot.
	 */
	private SoftBody createActor(int actorDefId, int part)
	{
		int model = Bits.get(524, actorDefId, 0);
		int meshId = Bits.get(524, actorDefId, 1);

		SoftBody actor = new SoftBody(this.scene, 510, model, meshId);

		byte[] flags = actor.allocFlags(9);
		flags[0] = (byte) actorDefId;
		flags[1] = (byte) part;
		this.actorFlags[part] = flags;

		actor.allocImpactBuffer(1);

		return actor;
	}

	protected final void setForcedRig(int rig)
	{
		this.forcedRig = rig;
	}

	/**
	 * Chooses a rig row in table 468 and the actor it follows. It computes the eye and look-at
	 * goals from that actor's view point plus the rig offsets, then blends or snaps the camera to
	 * them.
	 */
	private void updateCameraRig(boolean snap)
	{
		int mode = snap ? 1 : 0;

		int cid = getCharacter();

		int rig = Bits.get(524, cid, 5);

		// Which actor the rig follows
		int follow = 1;

		if(rig >= 0)
			follow = Bits.get(468, rig, 0);

		// The order of precedence is forcedRig, then rig 8 while zoomRigTimer runs, then the rules
		// for each character. Only the character rules pick the followed actor again, from the
		// final rig.
		if(this.forcedRig >= 0)
			rig = this.forcedRig;
		else if(this.zoomRigTimer > 0)
			rig = 8;
		else
		{
			if(cid != 1 && cid != 2)
			{
				if(cid == 0)
				{
					Vec2 impulse = Vec2.obtain();

					getPlayerImpulse(impulse);

					// For character 0, an impulse x below -4100 selects rig 4; otherwise rig 3 is
					// used.
					if(impulse.x < -4100)
						rig = 4;
					else
						rig = 3;

					Vec2.release(impulse);
				}
			}
			else
			{
				int[] state = getCar().state;

				// Characters 1 and 2 use rig 2 when state slot 19 is 1. Character 2 also uses it
				// when state slot 27 is negative.
				if(state[19] == 1 || cid == 2 && state[27] < 0)
					rig = 2;
			}

			if(rig >= 0)
				follow = Bits.get(468, rig, 0);
		}

		SoftBody target = null;

		// Column 0 of the rig row chooses the followed actor: 1 is the player and 0 is the proxy.
		if(follow == 1)
			target = getPlayerActor();
		else if(follow == 0)
			target = this.actors[this.proxyIndex];

		Vec3 pos0 = Vec3.obtain();
		Vec3 pos = Vec3.obtain();

		// Bit 2 of mode marks a sleeping target, and bit 1 a snap.
		if(!target.isAwake())
			mode |= 2;

		target.getViewPoint(pos0);
		target.getViewVelocity(pos);

		if(rig == 2 && this.gameMode == 4 && isCornered())
			rig = 10;

		this.rigTarget.copyFrom(pos0);

		if((mode & 3) == 0)
		{
			pos.scale(2048);
			pos.x = GameScreen2.clamp(pos.x, -4096, 4096);
			pos.y = GameScreen2.clamp(pos.y, -4096, 4096);
			pos.z = GameScreen2.clamp(pos.z, -4096, 4096);
		}

		this.rigEye.copyFrom(this.rigTarget);

		int tx = Bits.get(468, rig, 1);
		int ty = Bits.get(468, rig, 2);
		int tz = Bits.get(468, rig, 3);
		int px = Bits.get(468, rig, 7);
		int py = Bits.get(468, rig, 8);
		int pz = Bits.get(468, rig, 9);

		// Look-at offsets are in columns 1 to 3 and eye offsets in columns 7 to 9.
		this.rigTarget.addComponents(tx, ty, tz);
		this.rigEye.addComponents(px, py, pz);

		// On a rig change, the blends restart from columns 4 and 10. Otherwise they grow by
		// columns 5 and 11 and are capped at 1024.
		if(this.activeRig != rig)
		{
			int targetSpeed = Bits.get(468, rig, 4);
			int eyeSpeed = Bits.get(468, rig, 10);

			this.activeRig = rig;
			this.eyeBlend = eyeSpeed;
			this.targetBlend = targetSpeed;
		}
		else
		{
			int targetStep = Bits.get(468, rig, 5);
			int eyeStep = Bits.get(468, rig, 11);

			this.eyeBlend += eyeStep;
			this.targetBlend += targetStep;

			if(this.eyeBlend > 1024)
				this.eyeBlend = 1024;

			if(this.targetBlend > 1024)
				this.targetBlend = 1024;
		}

		if((mode & 1) == 0)
		{
			this.cameraPos.setLerp(this.rigEye, this.eyeBlend);
			this.cameraTarget.setLerp(this.rigTarget, this.targetBlend);
		}
		else
		{
			this.cameraPos.copyFrom(this.rigEye);
			this.cameraTarget.copyFrom(this.rigTarget);
		}

		Vec3.release(pos);
		Vec3.release(pos0);
	}

	protected final void queuePlayerParticles(int point, int count)
	{
		queueParticles(getPlayerActor(), point, count);
	}

	/**
	 * The value written is later emitted by updateEffects as that many particles at point, and
	 * the slot is then cleared.
	 */
	private static void queueParticles(SoftBody actor, int point, int count)
	{
		actor.getImpactBuffer(0)[point] = (byte) count;
	}

	/**
	 * Callers with keepQueued false overwrite any count already queued at that point.
	 */
	private final void tryQueueParticles(SoftBody actor, int point, int count, boolean keepQueued)
	{
		// Writes only on even frames. With keepQueued it also leaves a slot that already holds a
		// count.
		if((this.frameCounter & 1) == 0 && (!keepQueued || actor.getImpactBuffer(0)[point] == 0))
			queueParticles(actor, point, count);
	}

	protected final void stopCutscene()
	{
		this.cutsceneType = -1;
	}

	/**
	 * Sets up the camera path for a cutscene of the given type; updateCutscene moves along it and
	 * endCutscene gives the camera back to the rig.
	 */
	protected final void startCutscene(int type)
	{
		this.cutsceneType = type;

		switch(type)
		{
			case 1:
			case 2:
			case 3:
			{
				// Types 1 to 3 use two keys, from the current camera to points 2000 to 3000 either
				// side of the focus actor. With speed 34, progress reaches 1024 in 31 steps.
				this.leftSlider.setCount(2);
				this.leftSlider.setLoop(false);
				this.leftSlider.setDuration(400);

				this.rightSlider.setCount(2);
				this.rightSlider.setLoop(false);
				this.rightSlider.setDuration(400);

				this.cameraProgress = 0;
				this.cutsceneSpeed = 34;

				Vec3 a = Vec3.obtain();

				this.actors[getFocusActor()].getCenter(a);

				if(type == 3)
				{
					this.rightSlider.setPoint(0, this.cameraTarget.x, this.cameraTarget.y, this.cameraTarget.z);
					this.rightSlider.setPoint(1, a.x + 2000, this.cameraTarget.y, this.cameraTarget.z);
					this.leftSlider.setPoint(0, this.cameraPos.x, this.cameraPos.y, this.cameraPos.z);
					this.leftSlider.setPoint(1, a.x - 2000, this.cameraPos.y + 1000, this.cameraPos.z + 3000);
				}
				else
				{
					this.rightSlider.setPoint(0, this.cameraTarget.x, this.cameraTarget.y, this.cameraTarget.z);
					this.rightSlider.setPoint(1, a.x - 2000, this.cameraTarget.y, this.cameraTarget.z);
					this.leftSlider.setPoint(0, this.cameraPos.x, this.cameraPos.y, this.cameraPos.z);
					this.leftSlider.setPoint(1, a.x + 3000, this.cameraPos.y + 1000, this.cameraPos.z + 1000);
				}

				this.leftSlider.build();
				this.rightSlider.build();

				Vec3.release(a);
				return;
			}

			case 4:
			{
				Vec3 pos = Vec3.obtain();
				Vec3 end = Vec3.obtain();

				boolean leftFound;

				// The start point comes from switch kind 29, then goal kind 4, then switch kind
				// 30. The end point is the first player row of the level. If no start is found,
				// the earlier path values stay.
				if(!(leftFound = findPoint(this.switchTable, 29, pos)))
					leftFound = findPoint(this.goalTable, 4, pos);

				if(!leftFound)
					leftFound = findPoint(this.switchTable, 30, pos);

				if(leftFound)
				{
					end.readRow(Bits.get(696, this.levelId, 2), 0, 1);

					int length = Vec3.distance(end, pos);

					// For example, a length of 20000 gives speed 204, minimum speeds of 68 on the
					// way in and 51 on the way out, easing in up to 1020 and easing out after
					// 3076.
					this.cutsceneSpeed = Math.max(1, 4096 / Math.max(1, length / 1000));
					this.cameraProgress = 0;

					this.eyeStart.set(2000 + pos.x, 5000 + pos.y, 12000 + pos.z);
					this.eyeEnd.set(-2000 + end.x, 5000 + end.y, 12000 + end.z);

					this.targetStart.set(pos.x, pos.y - 1000, pos.z);
					this.targetEnd.set(end.x, end.y - 1000, end.z);

					this.minSpeedIn = Math.max(1, this.cutsceneSpeed / 3);
					this.minSpeedOut = Math.max(1, this.cutsceneSpeed / 4);

					this.easeInEnd = 15 * this.minSpeedIn;
					this.easeOutStart = 4096 - 20 * this.minSpeedOut;
				}

				Vec3.release(end);
				Vec3.release(pos);

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Reads the position (columns 1 to 3) of the first row whose column 0 equals type. It returns
	 * false for table -1 or when no row matches.
	 */
	private static boolean findPoint(int uvIndex, int type, Vec3 out)
	{
		int b;

		if(uvIndex != -1 && (b = Bits.findRow(uvIndex, 0, type)) != -1)
		{
			out.readRow(uvIndex, b, 1);
			return true;
		}

		return false;
	}

	/**
	 * Moves the camera one step along the cutscene path, clamping progress to 4096 for type 4 and
	 * to 1024 for the other types.
	 */
	protected final void updateCutscene()
	{
		switch(this.cutsceneType)
		{
			case 4:
			{
				int zoomSpeed = this.cutsceneSpeed;

				int easeOut = this.easeOutStart;

				// Slow down towards the end
				if(this.cameraProgress > easeOut)
				{
					// Speed falls in proportion to the remaining ease-out span, but never below
					// minSpeedOut. The divisor is at least 20 because minSpeedOut is at least 1.
					int b = 1024 - (this.cameraProgress - easeOut << 10) / (4096 - easeOut);
					zoomSpeed = Math.max(this.minSpeedOut, this.cutsceneSpeed * b >> 10);
				}

				// Speed up from the start
				int easeIn = this.easeInEnd;
				if(this.cameraProgress < easeIn)
				{
					// Speed rises from minSpeedIn at progress 0. This check runs second, so it
					// wins where both ranges overlap. For example, at progress 0 b is 0 and the
					// speed is minSpeedIn.
					int b = 1024 - (easeIn - this.cameraProgress << 10) / easeIn;
					zoomSpeed = Math.max(this.minSpeedIn, this.cutsceneSpeed * b >> 10);
				}

				this.cameraProgress += zoomSpeed;
				this.cameraProgress = Math.min(this.cameraProgress, 4096);

				lerpVec(this.eyeStart, this.eyeEnd, this.cameraPos, this.cameraProgress, 4096);

				lerpVec(this.targetStart, this.targetEnd, this.cameraTarget, this.cameraProgress, 4096);

				return;
			}

			default:

				this.cameraProgress += this.cutsceneSpeed;
				this.cameraProgress = Math.min(this.cameraProgress, 1024);

				this.leftSlider.sample(this.cameraProgress, this.cameraPos);

				this.rightSlider.sample(this.cameraProgress, this.cameraTarget);

				return;
		}
	}

	/**
	 * Linear blend with weight t out of 4096. For example, t = 1024 gives a point a quarter of the
	 * way from start to end.
	 */
	private static void lerpVec(Vec3 starta, Vec3 enda, Vec3 out, int t, int t2)
	{
		int b = 4096 - t;

		out.x = (starta.x * b + enda.x * t) / 4096;
		out.y = (starta.y * b + enda.y * t) / 4096;
		out.z = (starta.z * b + enda.z * t) / 4096;
	}

	/**
	 * Loads eye keys (columns 1 to 3) and look-at keys (columns 4 to 6) into the sliders. A
	 * looping flyby leaves out the last row. Tables with fewer than 2 rows cancel the flyby with
	 * flybyId -1.
	 */
	private void startFlyby(int table, boolean loop, int duration)
	{
		int sz;

		if((sz = Bits.rowCount(table)) < 2)
		{
			this.flybyId = -1;
			return;
		}

		this.flybySpeed = 1048576 / duration;

		this.leftSlider.setLoop(loop);
		this.rightSlider.setLoop(loop);
		this.leftSlider.setCount(loop ? sz - 1 : sz);
		this.rightSlider.setCount(loop ? sz - 1 : sz);

		this.leftSlider.setDuration(200);
		this.rightSlider.setDuration(200);

		if(loop)
			sz--;

		for(int i = 0; i < sz; i++)
		{
			this.leftSlider.setPoint(i, Bits.get(table, i, 1), Bits.get(table, i, 2), Bits.get(table, i, 3));
			this.rightSlider.setPoint(i, Bits.get(table, i, 4), Bits.get(table, i, 5), Bits.get(table, i, 6));
		}

		this.leftSlider.build();
		this.rightSlider.build();

		this.flybyTable = table;
		this.keyCount = Bits.rowCount(table);

		if(this.keyCount == 0)
		{
			this.flybyTable = -1;
			return;
		}

		// Progress starts at 1: it is the index of the next key, so the first segment runs from
		// key 0.
		this.cameraProgress = 1;

		this.lastKeyTime = 0;

		this.startTime = (int) GameScreen2.getTime();
	}

	private void restartFlyby()
	{
		this.cameraProgress = 1;
		this.lastKeyTime = 0;
		this.startTime = (int) GameScreen2.getTime();
	}

	/**
	 * Restarts the level flyby as if 200 time units had passed. It jumps to the first key whose
	 * time is above 200 and takes the previous key's time as the start of the segment.
	 */
	protected final void resumeFlyby()
	{
		int table = Bits.get(696, this.levelId, 9);
		int duration = Bits.get(696, this.levelId, 23);

		if(table != -1)
		{
			startFlyby(table, true, duration);

			if(this.flybyTable != -1)
			{
				int count = Bits.rowCount(this.flybyTable);

				// Begin at the first key after the playhead
				for(int i = 0; i < count; i++)
				{
					if(200 < Bits.get(this.flybyTable, i, 0))
					{
						this.cameraProgress = i;

						this.startTime = (int) GameScreen2.getTime() - 200;

						if(i > 0)
						{
							this.lastKeyTime = Bits.get(this.flybyTable, i - 1, 0);
							return;
						}

						this.lastKeyTime = Bits.get(this.flybyTable, 0, 0);
						return;
					}
				}
			}
		}
	}

	/**
	 * Moves the camera along the flyby by elapsed time. It returns false once every key has been
	 * passed, and callers then restart it or switch flybys.
	 */
	private boolean advanceFlyby()
	{
		if(this.cameraProgress >= this.keyCount)
			return false;

		int e = (int) GameScreen2.getTime() - this.startTime;

		// b is the current key's time scaled by flybySpeed.
		int b = Bits.get(this.flybyTable, this.cameraProgress, 0) * this.flybySpeed >> 10;

		if(e >= b)
		{
			this.cameraProgress++;

			this.lastKeyTime = e;

			// Slider positions are a key index times 1024 plus a fraction, so reaching a key
			// samples exactly at that key.
			this.leftSlider.sample(this.cameraProgress - 1 << 10, this.cameraPos);

			this.rightSlider.sample(this.cameraProgress - 1 << 10, this.cameraTarget);
		}
		else
		{
			int d = e - this.lastKeyTime;
			int span;

			if((span = b - this.lastKeyTime) > 0)
			{
				// For example, lastKeyTime 100, b 300 and elapsed time 200 give a fraction of 512
				// into the segment.
				int s0 = (d << 10) / span + (this.cameraProgress - 1 << 10);
				this.leftSlider.sample(s0, this.cameraPos);
				this.rightSlider.sample(s0, this.cameraTarget);
			}
		}

		return true;
	}

	/**
	 * farClip is 0 while the menu geometry is added and is restored to 2500 afterwards. Menu
	 * layers 0 to 6 are geometry and layer 7 is a track.
	 */
	protected final void initMenu()
	{
		this.scene.farClip = 0;

		this.scene.clear();

		for(int i = 0; i < 8; i++)
		{
			this.menuLayers[i] = Bits.get(697, 0, i);

			if(this.menuLayers[i] != -1)
			{
				int count = Bits.rowCount(this.menuLayers[i]);
				int columns = Bits.columnCount(this.menuLayers[i]);

				if(count != 0 && columns != 0)
				{
					if(i < 7)
						this.scene.addGeometry(this.menuLayers[i], 1, 1);
					else
						this.scene.addTrack(this.menuLayers[i], 472, 1, 0);
				}
				else
					this.menuLayers[i] = -1;
			}
		}

		this.scene.farClip = 2500;

		this.scene.loadTable(698, 2);

		this.flybyId = 692;

		startFlyby(this.flybyId, false, 1024);
	}

	/**
	 * Plays flyby 692 once, then loops 693. The graphics translation is set to zero for the 3D
	 * render and restored afterwards.
	 */
	protected final void renderMenu(Graphics gr)
	{
		if(!advanceFlyby() && this.flybyId >= 0)
		{
			if(this.flybyId == 692)
			{
				this.flybyId = 693;

				startFlyby(this.flybyId, true, 1024);
			}
			else if(this.flybyId == 693)
				restartFlyby();
		}

		int cx = gr.getTranslateX();
		int cy = gr.getTranslateY();

		gr.translate(-cx, -cy);

		this.scene.setCamera(this.cameraPos, this.cameraTarget);
		this.scene.render(gr, 1);
		this.scene.flush();
		this.scene.endFrame();

		gr.translate(cx, cy);
	}

	protected final void getPlayerForward(Vec2 pos)
	{
		SoftBody actor0 = getPlayerActor();
		pos.set(actor0.getSolver().forward.x, actor0.getSolver().forward.y);
	}

	protected final void getPlayerPosition(Vec2 pos)
	{
		SoftBody actor0 = getPlayerActor();

		Vec3 vec3 = Vec3.obtain();

		actor0.getPosition(vec3);

		pos.set(vec3.x, vec3.y);

		Vec3.release(vec3);
	}

	protected final void getPlayerVelocity(Vec2 vel)
	{
		SoftBody actor0 = getPlayerActor();

		Vec3 a = Vec3.obtain();
		actor0.getCentroidDelta(a);

		vel.set(a.x, a.y);

		Vec3.release(a);
	}

	protected final void getPlayerImpulse(Vec2 pos)
	{
		SoftBody actor0 = getPlayerActor();

		Vec3 a = Vec3.obtain();

		actor0.getImpulse(a);

		pos.set(a.x, a.y);

		Vec3.release(a);
	}

	protected final int getPlayerDistance()
	{
		return getPlayerActor().getDistance();
	}

	/**
	 * The offset is scaled by scale / 1024. For example, a scale of 512 halves x and y.
	 */
	protected final void pushActor(int actor, int x, int y, int scale)
	{
		this.actors[actor].applyOffset(x * scale >> 10, y * scale >> 10, 0);
	}

	protected final void playPlayerAnimation(int animation, int unused)
	{
		getPlayerActor().animate(animation, 512);
	}

	protected final void movePlayer(Vec2 offset)
	{
		Vec3 a = Vec3.obtain();

		a.set(offset.x, offset.y, 0);

		SoftBody player = getPlayerActor();
		player.setTransform(a, player.getSolver(), player.getCentroid(), player.getSolver());

		Vec3.release(a);
	}

	protected final void placePlayer(Vec2 position, Vec2 direction)
	{
		Vec3 a = Vec3.obtainWith(position.x, position.y, 0);

		Transform2 orientation = Transform2.obtain();
		orientation.setDirection(direction.x, direction.y);

		SoftBody player = getPlayerActor();

		player.setTransform(a, orientation, player.getCentroid(), player.getSolver());

		Transform2.release(orientation);
		Vec3.release(a);
	}

	protected final void orientPlayer(Vec2 direction)
	{
		Transform2 orientation = Transform2.obtain();

		orientation.setDirection(direction.x, direction.y);

		SoftBody player = getPlayerActor();

		player.setOrientation(orientation);

		Transform2.release(orientation);
	}

	protected final void pushPlayerPoint(int partIndex, Vec2 dv)
	{
		Vec3 a = Vec3.obtain();

		a.set(dv.x, dv.y, 0);

		getPlayerActor().applyForce(partIndex, a);

		Vec3.release(a);
	}

	protected final void getActorJoint(int v, int joint, Vec2 pos)
	{
		Vec3 a = Vec3.obtain();

		this.actors[v].copyVertexScaled(joint, a);

		pos.set(a.x, a.y);

		Vec3.release(a);
	}

	protected final void getPlayerJointPosition(int unused, Vec2 pos)
	{
		Vec3 c = Vec3.obtain();

		// Reads point 4's previous position; the first argument is not used.
		getPlayerActor().copyPrevVertex(4, c);

		pos.set(c.x, c.y);

		Vec3.release(c);
	}

	protected final void getPlayerJointVelocity(int unused, Vec2 pos)
	{
		Vec3 c = Vec3.obtain();

		getPlayerActor().getVertexDelta(4, c);

		pos.set(c.x, c.y);

		Vec3.release(c);
	}

	protected final void animateActor(int actor, int animation, int unused)
	{
		this.actors[actor].animate(animation, 900);
	}

	protected final void animateActorLimbs(int actor, int headPart, int armCutoff, int legIndex, int unused)
	{
		this.actors[actor].animate(headPart, armCutoff, legIndex, 900);
	}

	protected final void markPlayerHit(int index, int amount, boolean unused)
	{
		// Queues the amount at point 5 of the player's actor, only on even frames.
		tryQueueParticles(getPlayerActor(), 5, amount, false);
	}

	public final void onDamage(ScoreTracker car, int uid)
	{
		getActor(car).startEffect(431);
	}

	protected final int getActorRadius(int i)
	{
		return this.actors[i].getBoundingRadius();
	}

	protected final int getPlayerSlotCount()
	{
		return this.playerSlots;
	}

	protected final int getActorModel(int i)
	{
		return this.actors[i].getModel();
	}

	protected final void bindActors(int actor, int source, int limit)
	{
		this.actors[actor].bind(this.actors[source], limit);
	}

	protected final boolean isActorAwake(int i)
	{
		return this.actors[i].isAwake();
	}

	protected final boolean isActorVisible(int i)
	{
		return this.actors[i].isVisible();
	}

	protected final boolean isActorCollidable(int i)
	{
		return this.actors[i].isVisible();
	}

	protected final void grabActor(int actor, int other, int partCount, int mask0, int moveSet, int startPart, int flipParts)
	{
		this.actors[actor].attach(this.actors[other], partCount, mask0, moveSet, startPart, flipParts);
	}

	protected final void setActorAwake(int i, boolean awake)
	{
		this.actors[i].setActive(awake);
	}

	protected final void setActorFriction(int i, int unused)
	{
		this.actors[i].setFrictionBonus(24);
	}

	protected final void resetActor(int i)
	{
		this.actors[i].detach();
	}

	protected final void setActorLocked(int i, boolean locked)
	{
		this.actors[i].setSimulated(locked);
	}

	protected final void setActorVisible(int i, boolean visible)
	{
		this.actors[i].setVisible(visible);
	}

	protected final void attachActors(int i, int j, int zrange)
	{
		this.actors[i].applyForceFrom(this.actors[j], zrange);
	}

	/**
	 * Reads the contact flag that onCollide sets when any point of the actor penetrated this step.
	 */
	protected final boolean isActorGrounded(int actorIndex)
	{
		return this.actors[actorIndex].getFlags()[2] != 0;
	}

	protected final void stopActor(int i)
	{
		this.actors[i].stop();
	}

	// Fires a door event once the player has crossed the door line
	protected final void updateDoorPass(ScoreTracker car)
	{
		int door = getCar().state[6];

		if(this.passDoor != door && this.passDoor > -1)
		{
			int t0 = Bits.get(this.doorTable, this.passDoor, 1);

			Vec3 pos3 = Vec3.obtain();

			this.actors[car.actorIndex].getCenter(pos3);

			// Direction 0 means the player started at or left of the line and must reach x >= t0.
			// Direction 2 means the player started right of it and must reach x <= t0. Direction 1
			// means idle.
			if(this.passDirection == 0)
			{
				if(pos3.x >= t0)
				{
					car.triggerEvent(this.passEvent, false);
					Bits.setBit(this.doorPassedBits, this.passDoor, true);
				}
			}
			else if(this.passDirection == 2 && pos3.x <= t0)
			{
				car.triggerEvent(this.passEvent, false);
				Bits.setBit(this.doorPassedBits, this.passDoor, true);
			}

			Vec3.release(pos3);

			this.passDirection = 1;
			this.passDoor = -1;
		}

		if(door >= 0)
		{
			int kind;

			if((kind = Bits.get(this.doorTable, door, 0)) == 2)
				this.passEvent = 9;
			else
			{
				if(kind != 3)
					return;

				this.passEvent = 8;
			}

			if(this.passDirection == 1 && !Bits.isSet(this.doorPassedBits, door))
			{
				this.passDoor = door;

				int t0 = Bits.get(this.doorTable, door, 1);

				Vec3 pos3 = Vec3.obtain();

				this.actors[car.actorIndex].getCenter(pos3);

				if(pos3.x <= t0)
					this.passDirection = 0;
				else if(pos3.x >= t0)
					this.passDirection = 2;

				Vec3.release(pos3);
			}
		}
	}

	/**
	 * Flattens the player's forward vector to z = 0. It flattens the side vector too when the
	 * player is airborne and state slot 2 (the hits counted in onCollide) is positive.
	 */
	protected final void levelPlayer()
	{
		int[] state = getCar().state;

		SoftBody actor = this.actors[getCar().actorIndex];

		Transform2 t1 = Transform2.obtain(actor.getSolver());

		if(actor.getSolver().forward.z != 0)
		{
			t1.forward.z = 0;
			t1.forward.normalize();
		}

		if(isAirborne() && state[2] > 0 && actor.getSolver().side.z != 0)
		{
			t1.side.z = 0;
			t1.side.normalize();
		}

		actor.setOrientation(t1);

		Transform2.release(t1);
	}

	protected final boolean isPlayerUpright()
	{
		Vec3 up = this.actors[getCar().actorIndex].getSolver().up;

		// Upright means both the x and y of the up vector are within ±300.
		if(GameScreen2.abs(up.x) <= 300 && GameScreen2.abs(up.y) <= 300)
			return true;

		return false;
	}

	/**
	 * Clears the door's rule bit in engine bit set 50 and sets its open bit again, so updateDoors
	 * can show it. The door state is then saved.
	 */
	protected final void closeDoor(int i)
	{
		GameEngine.setBit(50, Bits.get(this.doorTable, i, 4), false);

		Bits.setBit(this.doorOpenBits, i, true);

		updateDoors();

		GameEngine.saveAll();
	}

	/**
	 * Returns 1 and marks the tracker finished when the focus actor's view point is inside the
	 * goal. Otherwise it returns result unchanged.
	 */
	protected final int checkGoal(int result)
	{
		if(this.goalTable == -1)
			return result;

		Vec3 pos = Vec3.obtain();
		this.actors[getFocusActor()].getViewPoint(pos);

		int index = Bits.findRow(this.goalTable, 0, 4);
		int th = Bits.findRow(this.goalTable, 0, 5);

		if(index != -1 && th != -1)
		{
			int midX = Bits.get(this.goalTable, index, 1);
			int offY = Bits.get(this.goalTable, index, 2);

			// The kind-5 row gives the half-width as its x distance from the kind-4 center. For
			// example, centers at 10000 and 12000 accept x from 8000 to 12000, with y from 1000
			// below to 2000 above the center.
			int tX = Math.abs(midX - Bits.get(this.goalTable, th, 1));

			// The player must be inside the goal area
			if(pos.x >= midX - tX && pos.x <= midX + tX && pos.y <= offY + 2000 && pos.y >= offY - 1000)
			{
				ScoreTracker car = getCar();
				car.targetDistance = Math.abs(midX - pos.x);
				getCar().finished = true;

				result = 1;
			}
		}

		Vec3.release(pos);

		return result;
	}

	/**
	 * Builds one bit per character id listed for the level. For example, ids 0 and 3 give 9. Level
	 * -1 or no player table gives 0.
	 */
	protected final int getPlayerMask(int level)
	{
		if(level == -1)
			return 0;

		int players = Bits.get(696, level, 2);

		if(players == -1)
			return 0;

		int count = Bits.rowCount(players);

		int n1 = 0;

		for(int i = 0; i < count; i++)
			n1 |= 1 << Bits.get(528, Bits.get(players, i, 0), 0);

		return n1;
	}

	protected final void endCutscene()
	{
		this.cutsceneType = -1;
		updateCameraRig(true);
	}

	/**
	 * Allocates the camera vectors, sliders and cutscene points that loadLevel and the render
	 * methods use. It must run before them.
	 */
	public final void initialize()
	{
		super.initialize();

		this.cameraPos = new Vec3();
		this.cameraTarget = new Vec3();
		this.rigTarget = new Vec3();
		this.rigEye = new Vec3();
		this.leftEdge = new Vec3();
		this.particleOrigin = new Vec3();
		this.flybyTable = -1;
		this.cameraProgress = -1;
		this.keyCount = -1;
		this.lastKeyTime = 0;
		this.startTime = 0;
		this.leftSlider = new Slider(200, false);
		this.rightSlider = new Slider(200, false);
		this.flybySpeed = 1024;
		this.cutsceneType = -1;
		this.cutsceneSpeed = -1;
		this.eyeStart = new Vec3();
		this.eyeEnd = new Vec3();
		this.targetStart = new Vec3();
		this.targetEnd = new Vec3();
	}

	/**
	 * Moves the actor's center to the given x and y while keeping its current z.
	 */
	protected final void setActorPosition(int actor, Vec2 position)
	{
		Vec3 pivot = Vec3.obtain();

		this.actors[actor].getPosition(pivot);

		pivot.x = position.x;
		pivot.y = position.y;

		this.actors[actor].moveCenterTo(pivot);

		Vec3.release(pivot);
	}

	protected final boolean hasGoal(int level)
	{
		int table;

		if((table = Bits.get(696, level, 7)) >= 0 && Bits.findRow(table, 0, 4) >= 0)
			return true;

		return false;
	}

	/**
	 * Projects the actor's anchor from column 10 of table 524, or its center when there is no
	 * anchor, to screen space. The result is divided by 1024, and the method always returns true.
	 */
	protected final boolean projectActor(int actor, Vec2 screenPos)
	{
		SoftBody body = this.actors[actor];

		int anchor = Bits.get(524, body.getFlags()[0], 10);

		Vec3 base = Vec3.obtain();

		if(anchor >= 0)
			body.getAnchor(anchor, base);
		else
			body.getCenter(base);

		this.scene.cameraController.updateTransform(Vec3.zero, Transform2.identity);
		this.scene.cameraController.projectPoint(base, base);

		screenPos.set(base.x, base.y);

		screenPos.x >>= 10;
		screenPos.y >>= 10;

		Vec3.release(base);

		return true;
	}

	private boolean superTrigger(ScoreTracker car, int type)
	{
		return super.handleEvent(car, type);
	}

}
