/*
 * Plays a keyframe animation on a soft-body model, advancing one frame per call to update. start
 * reads the entry's mode, length and byte stream from Bits. It saves the model's centroid and
 * solver orientation, and in mode 1 it also caches every vertex relative to that centroid. update
 * advances the tick, decodes the key for that tick or interpolates toward the next key, builds a
 * pose, and writes the pose into the model's vertices. When the read cursor reaches the data
 * length, update marks the animator idle. The static temporaries are shared by all instances, so
 * calls to update must not overlap.
 */
package unnamed;

public final class Animator {	
	// Reused temporaries
	private static final Vec3 tmpA = new Vec3();
	private static final Vec3 tmpB = new Vec3();
	private static final Vec3 tmpC = new Vec3();
	private static final Vec3 tmpD = new Vec3();
	private static final Vec3 tmpE = new Vec3();
	private static final Transform2 poseA = new Transform2();
	private static final Transform2 poseB = new Transform2();

	private int tick;           // current frame
	private int dataLength;     // length of the animation data
	private int dataPos;        // read cursor in data
	private int lastKey;        // frame index of last key

	private byte[] data;        // keyframe animation bytes
	private Vec3 keyPos;        // position at the last key
	private Vec3 keyRot;        // rotation at the last key
	private Vec3 prevPos;       // position applied last frame
	private Vec3 prevRot;       // rotation applied last frame
	
	private int mode;           // 0 = relative motion, 1 = model space
	
	private SoftBody model;     // deformed model target
	private Vec3 offset;        // model centroid when the animation started
	private Vec3[] boneOffsets; // vertices relative to offset
	
	private Transform2 startRot;  // initial orientation
	private Transform2 invStartRot; // inverted initial orientation
	private int blend;            // weight of the initial orientation

	/**
	 * -1 means idle; start sets it to the entry, and update sets it back to -1 when the data runs
	 * out.
	 */
	private int animIndex = -1;

	/**
	 * data and boneOffsets stay null until start loads an entry, and update only reads them while
	 * animIndex is not -1.
	 */
	public Animator (SoftBody target) {
		// Model and interpolation state
		offset = new Vec3();

		keyPos = new Vec3();
		keyRot = new Vec3();
		prevPos = new Vec3();
		prevRot = new Vec3();
		startRot = new Transform2 ();
		invStartRot = new Transform2 ();
		
		model = target;
		blend = 0;
		tick = 0;
		dataLength = 0;
	}
	
	/**
	 * Does nothing while an animation is playing, so a running one cannot be replaced. Entry -1
	 * still resets the tick and offset but leaves the animator idle.
	 */
	final void start (int entry) {
		if (isActive()) return;
		
		animIndex = entry;
		
		tick = 0;
		offset.copyFrom(model.centroid);
		if (entry == -1) {
			return;
		}
		// Finds the entry's row in table 432 and reads the mode from column 1; the length and
		// bytes come from the same entry.
		mode = Bits.get(432, Bits.findRow(432, 0, entry), 1);
		dataLength = Bits.animLength(entry);
		data = Bits.animData(entry);
		dataPos = 0;
		keyPos.set(0, 0, 0);
		keyRot.set(0, 0, 0);
		prevPos.set(0, 0, 0);
		prevRot.set(0, 0, 0);
		lastKey = 0;
		startRot.copyFrom(model.getSolver());
		invStartRot.copyFrom(model.getSolver());
		// The copy is inverted; update pre-multiplies every pose by it.
		invStartRot.invert();
		// Full weight for the start orientation; in mode 1, update lowers it by 100 each frame.
		blend = 1024;
		if (mode == 1) {
			// Cache the model relative to its centroid
			Vec3[] vertices = model.vertices;
			int length = vertices.length;
			// Allocated on the first mode 1 start and reused after that, so the model's vertex
			// count must not change between starts.
			if (boneOffsets == null) {
				boneOffsets = new Vec3[length];
				for (int i = 0; i != length; i++) {
					boneOffsets[i] = new Vec3();
				}
			}
			Vec3[] bones = boneOffsets;
			while (--length >= 0) {
				bones[length].copyFrom(vertices[length]);
				bones[length].subtract(offset);
			}
		}
	}

	/**
	 * A mode 1 animation rebuilds the whole model every frame, so this returns false until that
	 * animation has finished; an idle or mode 0 animator returns true.
	 */
	final boolean canStop() {
		return !isActive() || mode != 1;
	}

	final boolean isActive() {
		return animIndex != -1;
	}

	/**
	 * Bits.length gives the number of bytes the value took, so the cursor lands on the next field.
	 */
	private int readVarint() {
		// Read a varint from data
		int value = Bits.decode(data, dataPos);
		dataPos += Bits.length(data, dataPos);
		return value;
	}

	/**
	 * Mask bits 3 to 5 select rotation x, y, z and bits 0 to 2 select position x, y, z. Values are
	 * read rotation first, so mask 9 reads rotation x and then position x. Unselected components
	 * stay 0.
	 */
	private void readKey(Vec3 posOut, Vec3 rotOut) {
		int mask = readVarint();
		
		posOut.set(0, 0, 0);
		rotOut.set(0, 0, 0);
		
		if ((mask & 8) > 0) rotOut.x = readVarint();
		if ((mask & 16) > 0) rotOut.y = readVarint();
		if ((mask & 32) > 0) rotOut.z = readVarint();
		if ((mask & 1) > 0) posOut.x = readVarint();
		if ((mask & 2) > 0) posOut.y = readVarint();
		if ((mask & 4) > 0) posOut.z = readVarint();
	}
	
	/**
	 * tick advances even while idle. start resets it to 0, so the first update of an animation
	 * handles frame 1.
	 */
	final void update() {
		tick++;
		if (animIndex != -1) {
			Vec3 tmpE = Animator.tmpE;
			Transform2 poseA = Animator.poseA;
			Animator anim = this;
			Vec3 tmpA = Animator.tmpA;
			Vec3 tmpB = Animator.tmpB;
			Vec3 tmpC = Animator.tmpC;
			Vec3 tmpD = Animator.tmpD;
			byte key;
			// Each key record begins with a byte holding its frame number, followed by the mask
			// and the values. A match means this frame is a key: the key becomes the new
			// interpolation base and the cursor moves past it.
			if ((key = anim.data[anim.dataPos]) == anim.tick) {
				// Exact keyframe
				anim.lastKey = key;
				anim.dataPos++;
				anim.readKey(anim.keyPos, anim.keyRot);
				tmpA.copyFrom(anim.keyPos);
				tmpB.copyFrom(anim.keyRot);
			} else {
				// Between keys: peek at the next key and interpolate
				int savedPos = anim.dataPos;
				anim.dataPos++;
				anim.readKey(tmpC, tmpD);
				// Gives the fraction of the way from lastKey to key in 1024ths. With lastKey 4,
				// key 8 and tick 6, this is (2048 << 10) / 4096 = 512, which is halfway.
				int lerp = ((anim.tick << 10) - (anim.lastKey << 10) << 10) / ((key << 10) - (anim.lastKey << 10));
				tmpA.setInterpolated(anim.keyPos, tmpC, lerp);
				tmpB.setInterpolated(anim.keyRot, tmpD, lerp);
				anim.dataPos = savedPos;
			}	    
		    tmpA.add(SoftBody.getGravity());
		    
		    // Mode 0 applies only the change since the previous frame; mode 1 applies the full
		    // pose.
		    switch (anim.mode) {
			    case 0:
			        poseA.setRotation(tmpB.x - anim.prevRot.x, tmpB.y - anim.prevRot.y, tmpB.z - anim.prevRot.z);
			        poseA.translation.set(tmpA.x - anim.prevPos.x, tmpA.y - anim.prevPos.y, tmpA.z - anim.prevPos.z);
			    	break;
			    case 1:
			        poseA.setRotation(tmpB.x, tmpB.y, tmpB.z);
			        poseA.translation.copyFrom(tmpA);
			    	break;
		    }
		    anim.prevPos.copyFrom(tmpA);
		    anim.prevRot.copyFrom(tmpB);
		    // The pose is combined with the inverted start orientation, and then with the start
		    // orientation itself in mode 0 or a blend toward it in mode 1.
		    poseA.compose(anim.invStartRot);
			if (anim.mode == 0) {
			    poseA.concat(anim.startRot);
			} else {
	            // The blend weight used here drops by 100 after each use and stops at 0. The
	            // weights run 1024, 924, down to 24, and are 0 from the twelfth update on.
	            poseB.setIdentity();
	            poseB.blend(anim.startRot, anim.blend);
			    anim.blend = Math.max(0, anim.blend - 100);
			    poseA.concat(poseB);
			}
		    Vec3[] vertices = anim.model.vertices;
		    Vec3[] bones = anim.boneOffsets;
		    
		    int length = vertices.length;
		    // Mode 0 turns each vertex about the current centroid and then moves it only part of
		    // the way toward the result.
		    for (int i = 0; i < length; i += 1) {
		        Vec3 v = vertices[i];
		        switch (anim.mode) {
		            case 0:
		                tmpE.copyFrom(v);
		                v.subtract(anim.model.centroid);
		                poseA.transform(v);
		                v.add(anim.model.centroid);
		                // With t = 128, a vertex at x 0 that transforms to 80 ends at (0 * 896 +
		                // 80 * 128) >> 10 = 10, which is one eighth of the move.
		                v.setInterpolated(tmpE, v, 128);
		                break;
		            case 1:
		                // Each vertex is rebuilt from its cached offset and the centroid saved at
		                // start, which discards any other deformation.
		                v.copyFrom(bones[i]);
		                poseA.transform(v);
		                v.add(anim.offset);
		                break;
		        }
		    }
		    // Playback ends only after this frame's pose has already been written to the vertices.
		    if (anim.dataPos >= anim.dataLength) {
		        // Animation finished
		        anim.animIndex = -1;
		        // Adds each vertex's displacement from prevVertices once more, so a vertex at 110
		        // with a previous position of 100 moves to 120. The pooled vector is released
		        // after the loop.
		        if (anim.mode == 1) {
		            Vec3 dv = Vec3.obtain();
		            Vec3[] prevVertices = anim.model.prevVertices;
		            
		            for (int i = 0; i < vertices.length; i+= 1) {
		                dv.setDifference(vertices[i], prevVertices[i]);
		                vertices[i].add(dv);
		            }
		            Vec3.release(dv);
		        }
		    }
		}
	}
}
