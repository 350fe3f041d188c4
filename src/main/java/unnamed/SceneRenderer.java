/*
 * Builds and draws a scene from integer tables read through Bits. Each SceneEntry owns a Group in
 * the shared World and an array of MeshNode parts, whose meshes come from the static
 * vertexBuffers, stripArrays and partAppearances arrays at a table-given mesh index. setViewport
 * must run before clear, because clear puts the camera, light and background that setViewport
 * creates into the World. clear must run before any add or create method, since those attach their
 * group to the World. Callers keep the int index an add method returns and pass it to setMesh,
 * setVisible and setTransform, while flush also turns live particles into pooled Sprite3D objects.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Renders one M3G world through shared static objects (Graphics3D, camera, light, sprites), so
 * every instance draws with the same camera and sprite pool. Call order per frame: render,
 * flush, endFrame.
 */
public final class SceneRenderer {
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private Graphics currentGraphics;
	public Camera2 cameraController;
	/**
	 * Holds SceneEntry objects in insertion order; the indices handed out by the add methods are
	 * positions here and stay valid until clear empties it.
	 */
	private Vector entries;
	private boolean needsRebuild;
	/**
	 * Counts render calls since the last clear and is the frame number handed to each
	 * MeshAnimation in flush.
	 */
	private int frameCount;
	/**
	 * getAppearance appends each new Appearance here; only the first appearanceCount slots are
	 * filled.
	 */
	private final Appearance[] appearanceCache = new Appearance[16];
	private int appearanceCount;
	private static Appearance defaultAppearance;
	private static Appearance alternateAppearance;
	private int headerRow;
	private int headerTable;
	/**
	 * -1 means no camera-following entry; loadTable sets it and clear resets it.
	 */
	private int activeEntryIndex;
	private int entryOffset;
	private static Light light;
	public static TriangleStripArray[] stripArrays;
	public static VertexBuffer[] vertexBuffers;
	public static Appearance[] partAppearances;
	/**
	 * flush turns particles into sprites only when this is non-null and particleLayer is at least
	 * 0.
	 */
	public ParticleSystem spriteQueue;
	public int particleLayer;
	/**
	 * Number of pooled sprites enabled by the previous flush, so the next flush can disable the
	 * ones it no longer fills.
	 */
	private int spriteCount;
	public static Sprite3D[] sprites;
	/**
	 * Three image slots, with imageIds giving the resource id in each slot and imageWidths the
	 * highest bit of its width.
	 */
	private final Image2D[] images;
	private final int[] imageWidths;
	private final int[] imageIds;
	private int imageSlotCount;
	/**
	 * Camera2 unit size times 50, shifted right by 10; a unit size of 2048 gives 102400 >> 10 =
	 * 100.
	 */
	private int cameraDistance;
	private float aspectRatio;
	private float clampedAspectRatio;
	private static Graphics3D graphics3D;
	public static World world;
	private static Camera camera;
	private static Background background;
	private static Transform cameraTransform;
	private static float[] tempMatrix;
	private static float[] viewMatrix;
	public int farClip;
	public int partTable;
	private int[] spriteData;

	public SceneRenderer() {
		this.images = new Image2D[3];
		this.imageWidths = new int[3];
		this.imageIds = new int[3];
		this.particleLayer = -1;
		this.entries = new Vector();
	}

	public final void setViewport(final int x, final int y, final int w, final int h) {
		// The x and y arguments are ignored, so the viewport always starts at the top-left corner.
		this.viewX = 0;
		this.viewY = 0;
		this.viewWidth = w;
		this.viewHeight = h;
		if (this.cameraController == null) {
			this.cameraDistance = (cameraController = new Camera2()).getUnitSize() * 50 >> 10;
		}
		this.cameraController.setViewport(w, h);

		final int n3 = w;
		final int n4 = h;

		// The Graphics3D, camera, light, background, sprite pool and first appearances are created
		// only once, on the first call made by any instance.
		if (SceneRenderer.graphics3D == null) {
			SceneRenderer.graphics3D = Graphics3D.getInstance();
			SceneRenderer.camera = new Camera();
			new Transform();
			SceneRenderer.cameraTransform = new Transform();
			SceneRenderer.tempMatrix = new float[16];
			SceneRenderer.viewMatrix = new float[16];
			// Only element 15 of the bottom row is ever written, and setCamera fills just the
			// upper 3x4 block, so the bottom row stays 0, 0, 0, 1.
			SceneRenderer.tempMatrix[15] = 1.0f;
			SceneRenderer.viewMatrix[15] = 1.0f;
			(SceneRenderer.light = new Light()).setMode(128);
			SceneRenderer.light.setIntensity(1.0f);
			(SceneRenderer.background = new Background()).setDepthClearEnable(true);
			// imageIds[0] is still 0 here, so getImageSlot loads image 0 into slot 0; mode 2 gives
			// ALPHA_ADD blending and mode 4 gives MODULATE, both on layer 7.
			SceneRenderer.defaultAppearance = this.getAppearance(this.imageIds[0], 2, false, 7);
			SceneRenderer.alternateAppearance = this.getAppearance(this.imageIds[0], 4, false, 7);
			// Not kept in a field but left in appearanceCache: ALPHA blending with MODULATE
			// texturing on layer 5.
			this.getAppearance(this.imageIds[0], 3, false, 5);
			// 64 scaled sprites share image slot 0 and the default appearance; flush later changes
			// the crop and appearance of each one.
			SceneRenderer.sprites = new Sprite3D[64];
			for (int n5 = 0; n5 < 64; ++n5) {
				SceneRenderer.sprites[n5] = new Sprite3D(true, this.images[0], SceneRenderer.defaultAppearance);
			}
		}

		this.aspectRatio = n3 / (float) n4;
		// Clamping at 1 keeps portrait screens from widening the vertical field of view.
		this.clampedAspectRatio = ((this.aspectRatio < 1.0f) ? 1.0f : this.aspectRatio);
		// Vertical FOV in degrees is 1.21666 * cameraDistance / clamped aspect: with distance 50 a
		// 240x320 screen clamps to 1 and gets about 60.8, while 320x240 gets 60.8 / 1.333, about
		// 45.6; near and far planes are 64 and 32767.
		SceneRenderer.camera.setPerspective(1.21666f * this.cameraDistance / this.clampedAspectRatio, this.aspectRatio, 64.0f, 32767.0f);
		// flush overwrites this table with the particle system's sprite data once particles are
		// active.
		this.spriteData = Bits.getData(433);
	}

	public final void setCamera(final Vec3 eye, final Vec3 target) {
		this.cameraController.lookAt(eye, target);
		final SceneRenderer screen = this;
		// Position and rotation are read only after lookAt and updateFrustum, so the M3G camera
		// follows the same state Camera2 holds.
		screen.cameraController.updateFrustum();
		final Vec3 position = screen.cameraController.getPosition();
		final Transform2 rotation = screen.cameraController.getRotation();
		// fixed-point direction (1024 = 1.0) converted to floats
		final float n = 0.0009765625f * rotation.forward.x;
		final float n2 = 0.0009765625f * rotation.forward.y;
		final float n3 = 0.0009765625f * rotation.forward.z;
		// With forward f, columns 0 to 2 of the matrix hold (-fz, 0, fx) as right, (-fy*fx, fx*fx
		// + fz*fz, -fy*fz) as up and -f, because an M3G camera looks down its local -Z; for
		// example, forward.x = 1024 gives fx = 1.0.
		final float n4 = -n3;
		final float n5 = n;
		final float n6 = -n2 * n5;
		final float n8 = n5 * n5 - n3 * n4;
		final float n9 = n2 * n4;
		// camera basis in the rows, position in the last column
		final float[] matrix;
		(matrix = SceneRenderer.viewMatrix)[0] = n4;
		matrix[4] = 0.0f;
		matrix[8] = n5;
		matrix[1] = n6;
		matrix[5] = n8;
		matrix[9] = n9;
		matrix[2] = -n5;
		matrix[6] = -n2;
		matrix[10] = n4;
		matrix[3] = position.x;
		matrix[7] = position.y;
		matrix[11] = position.z;
		// The matrix is row-major, so elements 3, 7 and 11 carry the camera position as the
		// translation.
		SceneRenderer.cameraTransform.set(matrix);
		SceneRenderer.camera.setTransform(SceneRenderer.cameraTransform);
	}

	/**
	 * Reads header table 698, row 2. If bit 0x4 of field 0 is set, it adds the entry that render
	 * moves with the camera, with its mesh from field 3 and its offset from field 4.
	 */
	public final void loadTable(final int n, final int n2) {
		final SceneRenderer screen = this;
		int bits;
		if (((bits = Bits.get(698, 2, 0)) & 0x4) != 0x0) {
			screen.entryOffset = Bits.get(698, 2, 4);
			final SceneEntry entry = screen.buildEntry(Bits.get(698, 2, 3), 1, 0, -1);
			// Records the index the entry is about to get, before it is appended.
			screen.activeEntryIndex = screen.entries.size();
			screen.entries.addElement(entry);
		}
		// The table and row are stored so that render re-reads the same header flags every frame;
		// the two arguments are not used.
		screen.headerTable = 698;
		screen.headerRow = 2;
	}

	/**
	 * Binds the 3D target and leaves it bound. flush draws into it and endFrame must
	 * follow before the Graphics is reused.
	 */
	public final void render(final Graphics currentGraphics, final int n) {
		this.currentGraphics = currentGraphics;
		++this.frameCount;
		if (this.headerTable >= 0) {
			final SceneRenderer screen = this;
			int readBits;
			// With bit 0x1 set, field 1 is the colour of a plain 2D fill over the viewport, drawn
			// before the 3D target is bound.
			if (((readBits = Bits.get(this.headerTable, screen.headerRow, 0)) & 0x1) != 0x0) {
				final int readBits2 = Bits.get(screen.headerTable, screen.headerRow, 1);
				screen.currentGraphics.setColor(readBits2);
				screen.currentGraphics.fillRect(screen.viewX, screen.viewY, screen.viewWidth, screen.viewHeight);
			}
		}
		final int viewWidth = this.viewWidth;
		final int viewHeight = this.viewHeight;
		// The target stays bound with a depth buffer until endFrame releases it.
		SceneRenderer.graphics3D.bindTarget(currentGraphics, true, 0);
		SceneRenderer.graphics3D.setViewport(this.viewX, this.viewY, viewWidth, viewHeight);
		if (this.activeEntryIndex >= 0) {
			int n2;
			// Bit 0x4 is re-checked each frame, so a header change stops the entry from following
			// the camera.
			if (((n2 = Bits.get(this.headerTable, this.headerRow, 0)) & 0x4) != 0x0) {
				final SceneRenderer screen2 = this;
				final SceneEntry entry = screen2.getEntry(screen2.activeEntryIndex);
				// Pooled temporaries: each obtain below is matched by a release at the end of the
				// block.
				final Vec3 obtain = Vec3.obtain();
				obtain.copyFrom(screen2.cameraController.getPosition());
				// The camera position is scaled by 1024 minus the offset loadTable read from field
				// 4.
				obtain.scale(1024 - screen2.entryOffset);
				final Vec3 obtain2 = Vec3.obtain();
				final Transform2 obtain3 = Transform2.obtain();
				final int partCount = entry.partCount;
				final MeshNode[] parts = entry.parts;
				final int resource = entry.resource;
				// Each part gets its rotation from field 4 of its own resource row and its
				// position from field 1 plus the scaled camera position, so the whole entry shifts
				// as the camera moves.
				for (int i = 0; i < partCount; ++i) {
					obtain3.readRow(resource, i, 4);
					obtain2.readRow(resource, i, 1);
					obtain2.add(obtain);
					parts[i].setTransform(obtain3, obtain2);
				}
				Transform2.release(obtain3);
				Vec3.release(obtain2);
				Vec3.release(obtain);
			}
		}
	}

	public final void flush() {
		if (this.spriteQueue != null && this.particleLayer >= 0) {
			final SceneRenderer screen = this;
			// From now on, sprite type lookups use the particle system's table instead of the one
			// setViewport loaded.
			this.spriteData = screen.spriteQueue.spriteData;
			screen.spriteQueue.readIndex = 0;
			// Saved so the sprites left over from the previous frame can be disabled once this
			// frame's count is known.
			final int spriteCount = screen.spriteCount;
			for (screen.spriteCount = 0;; screen.spriteCount++) {
				final ParticleSystem spriteQueue = screen.spriteQueue;
				int timeLeft = 0;
				// skip slots without a live particle
				while (spriteQueue.readIndex < 64 && (timeLeft = spriteQueue.timeLeft[spriteQueue.readIndex]) <= 0) {
					++spriteQueue.readIndex;
				}
				final int[] particle;
				if (spriteQueue.readIndex >= 64) {
					particle = null;
				} else {
					// Time left in fixed point, 1024 per tick, plus the blend fraction: timeLeft 3
					// with blendScale 512 gives 3584.
					final int age = (timeLeft << 10) + ParticleSystem.blendScale;
					final int[] shapes = spriteQueue.shapes;
					final int[] output = spriteQueue.output;
					// Each particle kind has 12 ints: field 0 is the sprite type, 2 the maximum
					// size, 4 the lifetime in ticks, 5 the minimum size, 6 the size rate and 7 the
					// fade rate.
					final int shapeOffset = spriteQueue.kinds[spriteQueue.readIndex] * 12;
					final int spriteType = shapes[shapeOffset + 0];
					final int lifetime = shapes[shapeOffset + 4] << 10;
					final int maxSize = shapes[shapeOffset + 2];
					final int minSize = shapes[shapeOffset + 5];
					final int sizeRate = shapes[shapeOffset + 6];
					final int fadeRate = shapes[shapeOffset + 7];
					// A positive rate grows from the minimum, capped at the maximum, and a
					// negative one shrinks from the maximum, floored at the minimum; with lifetime
					// 10 (10240), age 3584, rate 100 and minimum 200 the size is 200 + (100 * 6656
					// >> 10) = 850, capped by the maximum.
					final int size = sizeRate >= 0 ? Math.min(maxSize, minSize + (sizeRate * (lifetime - age) >> 10))
							: Math.max(minSize, maxSize + (sizeRate * (lifetime - age) >> 10));
					int alpha = 255;
					if (fadeRate != 0) {
						// Alpha falls as time runs out: age 3584 with fade rate 20 gives 71680 >>
						// 10 = 70, and a fade rate of 0 keeps it at 255.
						alpha = age * fadeRate >> 10;
					}
					final Vec3 position = Vec3.obtain();
					// The drawn position lies between the previous and current positions, weighted
					// by blendScale.
					position.setInterpolated(spriteQueue.previous[spriteQueue.readIndex], spriteQueue.positions[spriteQueue.readIndex], ParticleSystem.blendScale);
					// output is one shared buffer that the next particle overwrites, so its values
					// are copied out right after this block.
					output[0] = spriteType;
					output[1] = size;
					output[2] = position.x;
					output[3] = position.y;
					output[4] = position.z;
					output[5] = alpha;
					output[6] = 1;
					Vec3.release(position);
					++spriteQueue.readIndex;
					particle = output;
				}
				// The loop ends when no live particle is left or all 64 pooled sprites are filled.
				if (particle == null || screen.spriteCount == 64) {
					break;
				}
				final int spriteType = particle[0];
				final int scale = particle[1];
				final int x = particle[2];
				final int y = particle[3];
				final int z = particle[4];
				final int[] table = screen.spriteData;
				// Each sprite type has 5 ints: fields 1 and 2 give the crop origin, 3 the crop
				// size and 4 the blend mode, where 3 selects alternateAppearance and any other
				// value the default one.
				final int base = spriteType * 5;
				final int blendMode;
				final Appearance appearance = ((blendMode = table[base + 4]) != 3) ? SceneRenderer.defaultAppearance : SceneRenderer.alternateAppearance;
				// the byte round trip keeps only the low eight bits of the crop origin
				final byte cropX = (byte) ((table[base + 1] << 8 >> 10) - 128);
				final byte cropY = (byte) ((table[base + 2] << 8 >> 10) - 128);
				// Shifting left by 8 and then right by 10 keeps the low 24 bits as a signed value
				// and divides it by 4, so 256 becomes 64.
				final int cropSize = table[base + 3] << 8 >> 10;
				final Sprite3D sprite3D;
				(sprite3D = SceneRenderer.sprites[screen.spriteCount]).setCrop(cropX + 128, cropY + 128, cropSize, cropSize);
				sprite3D.setAppearance(appearance);
				sprite3D.setScale(scale, scale, scale);
				sprite3D.setTranslation(x, y, z);
				sprite3D.setRenderingEnable(true);
			}
			// Sprites filled last frame but not this one are hidden rather than removed.
			if (spriteCount > screen.spriteCount) {
				for (int n15 = screen.spriteCount; n15 < spriteCount; ++n15) {
					SceneRenderer.sprites[n15].setRenderingEnable(false);
				}
			}
		}
		final SceneRenderer screen2 = this;
		for (int n16 = screen2.entries.size(), i = 0; i < n16; ++i) {
			final SceneEntry entry = screen2.getEntry(i);
			if (!entry.hidden) {
				final SceneEntry sceneEntry = entry;
				final SceneRenderer sceneRenderer = screen2;
				// Flag 0x1 is set only by addTrack, whose animation table makes every
				// part a MeshAnimation, so this cast holds.
				if ((sceneEntry.flags & 0x1) != 0x0) {
					final int partCount = sceneEntry.partCount;
					final MeshNode[] array = sceneEntry.parts;
					for (int j = 0; j < partCount; ++j) {
						((MeshAnimation)array[j]).advanceFrame(sceneRenderer.frameCount);
					}
				}
				// Kind 3 parts are re-posed every frame from actor data.
				if (entry.kind == 3) {
					final int partCount2 = entry.partCount;
					final MeshNode[] array2 = entry.parts;
					for (int j = 0; j < partCount2; ++j) {
						array2[j].setTransform(((Actor) null).body, ((Actor) null).position);
					}
				}
			}
		}
		// Draws the whole World, including every entry group, into the target that render bound.
		SceneRenderer.graphics3D.render(SceneRenderer.world);
	}

	public final void endFrame() {
		// Must follow each render call, because render leaves the target bound.
		SceneRenderer.graphics3D.releaseTarget();
		this.currentGraphics = null;
	}

	public final void clear() {
		// The first call builds the World from the static camera, light and background, so
		// setViewport must already have run; later calls detach every entry group and the sprites,
		// then empty the entry list.
		if (SceneRenderer.world == null) {
			(SceneRenderer.world = new World()).addChild(SceneRenderer.camera);
			SceneRenderer.world.addChild(SceneRenderer.light);
			SceneRenderer.world.setActiveCamera(SceneRenderer.camera);
			SceneRenderer.world.setBackground(SceneRenderer.background);
		} else {
			if (this.spriteQueue != null) {
				for (int i = 0; i < 64; ++i) {
					SceneRenderer.world.removeChild(SceneRenderer.sprites[i]);
				}
			}
			for (int size = this.entries.size(), j = 0; j < size; ++j) {
				final Group group;
				if ((group = this.getEntry(j).group) != null) {
					SceneRenderer.world.removeChild(group);
				}
			}
			this.entries.removeAllElements();
			// Asks the VM to reclaim the detached meshes and groups before new entries are built.
			System.gc();
		}
		// The header table and row are not reset here, so render keeps reading the last ones
		// loadTable set.
		this.activeEntryIndex = -1;
		this.particleLayer = -1;
		this.needsRebuild = false;
		this.spriteQueue = null;
		this.frameCount = 0;
	}

	/**
	 * Returns the new entry's index. Animation table 472 makes its parts animated, and flag 0x1
	 * lets flush advance them. Only n is used.
	 */
	public final int addTrack(final int n, final int n2, final int n3, final int n4) {
		final SceneEntry entry;
		(entry = buildEntry(n, 1, 0, 472)).flags |= 0x1;
		final int size = entries.size();
		this.entries.addElement(entry);
		// The index is the list size before the append, which is the position the entry takes.
		return size;
	}

	/**
	 * Builds the entry with kind n2 and no animation, sets flag 0x2 and returns its index; n3 is
	 * not used.
	 */
	public final int addObjects(final int n, final int n2, final int n3) {
		final SceneEntry entry;
		(entry = buildEntry(n, n2, 0, -1)).flags |= 0x2;
		final int size = entries.size();
		this.entries.addElement(entry);
		return size;
	}

	public final void addGeometry(final int n, final int n2, final int n3) {
		// No index is returned; the entry's index is the list size just before this call.
		final SceneEntry element = buildEntry(n, n2, n3, -1);
		this.entries.addElement(element);
	}

	public SceneEntry getEntry(final int index) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the list.
		return (SceneEntry)this.entries.elementAt(index);
	}

	/**
	 * Parts start null and are filled through setMesh. Resource -1 marks the entry as having
	 * no resource data.
	 */
	public final int createLayer(final int partCount, final int kind, final int n2) {
		final SceneEntry entry;
		(entry = new SceneEntry()).partCount = partCount;
		entry.parts = new MeshNode[partCount];
		entry.kind = kind;
		entry.resource = -1;
		// The new group is added to the World, so clear must have run first; n2 is not used.
		entry.group = new Group();
		final int size = entries.size();
		entries.addElement(entry);
		world.addChild(entry.group);
		return size;
	}

	/**
	 * Creates one part per row of resource table n, where field 0 of each row is a mesh index into
	 * the static arrays; a negative n gives an entry with no parts but still attaches an empty
	 * group to the World.
	 */
	private SceneEntry buildEntry(int n, final int kind, final int n2, final int n3) {
		final SceneEntry entry;
		(entry = new SceneEntry()).resource = n;
		entry.kind = kind;
		final int resource = n;
		int countParts;
		if (resource >= 0) {
			countParts = Bits.rowCount(resource);
		} else {
			countParts = 0;
		}
		entry.partCount = countParts;
		entry.parts = new MeshNode[countParts];
		final Group group;
		group = (entry.group = new Group());
		SceneRenderer.world.addChild(group);
		if (countParts > 0) {
			n = 0;
			while (n < countParts) {
				final int bits = Bits.get(resource, n, 0);
				MeshNode meshNode;
				// With an animation table, findRow looks up the row for this mesh index: its
				// fields 1, 2 and 3 give the first mesh, the frame count and a value passed on to
				// setup, so first 10 and count 3 build meshes 10, 11 and 12. Without a match the
				// animation is a single frame of the row's own mesh.
				if (n3 >= 0) {
					meshNode = new MeshAnimation();
					final int n4 = n3;
					final int n5 = 0;
					final int n6 = bits;
					int n7 = 1;
					int n8 = bits;
					int n9 = 0;
					final int n10;
					if ((n10 = Bits.findRow(n4, n5, n6)) >= 0) {
						final int bits2 = Bits.get(n4, n10, 1);
						n7 = Bits.get(n4, n10, 2);
						n8 = bits2;
						n9 = Bits.get(n4, n10, 3);
					}
					final Mesh[] array = new Mesh[n7];
					for (int i = 0; i < n7; ++i) {
						final int n11 = n8 + i;
						array[i] = new Mesh(SceneRenderer.vertexBuffers[n11], SceneRenderer.stripArrays[n11], SceneRenderer.partAppearances[n11]);
					}
					((MeshAnimation)meshNode).setup(array, resource, n, kind, n8, n7, n9);
				} else {
					final Mesh mesh = new Mesh(SceneRenderer.vertexBuffers[bits], SceneRenderer.stripArrays[bits], SceneRenderer.partAppearances[bits]);
					(meshNode = new MeshNode()).setMesh(mesh, resource, n, kind);
				}
				entry.parts[n] = meshNode;
				// Each part is attached to the entry's group, so hiding the group hides every
				// part.
				meshNode.addToGroup(group);
				++n;
			}
		}
		return entry;
	}

	public final void setMesh(final int entryIndex, final int part, final int meshIndex) {
		final SceneEntry entry;
		final MeshNode[] parts = (entry = this.getEntry(entryIndex)).parts;
		final Group group = entry.group;
		MeshNode meshNode;
		// A null slot, as createLayer leaves it, gets a new node, while asking again for the mesh
		// a part already shows changes nothing.
		if ((meshNode = parts[part]) == null) {
			meshNode = (parts[part] = new MeshNode());
		} else if (meshNode.meshIndex == meshIndex) {
			return;
		}
		meshNode.setMesh(new Mesh(SceneRenderer.vertexBuffers[meshIndex], SceneRenderer.stripArrays[meshIndex], SceneRenderer.partAppearances[meshIndex]), group, meshIndex);
	}

	public final void setVisible(final int entryIndex, final int part, final boolean visible) {
		this.getEntry(entryIndex).parts[part].setVisible(visible);
	}

	public final void setEntryVisible(final int entryIndex, final boolean visible) {
		final SceneEntry entry;
		// The group is toggled only when the requested state differs from the current one: hidden
		// and visible both true means show it.
		if (visible == (entry = this.getEntry(entryIndex)).hidden) {
			entry.group.setRenderingEnable(visible);
		}
		entry.hidden = !visible;
	}

	public final void setTransform(final int entryIndex, final int part, final Transform2 rot, final Vec3 pos) {
		this.getEntry(entryIndex).parts[part].setTransform(rot, pos);
	}

	private int getImageSlot(final int a) {
		final Image2D[] images = this.images;
		final int[] imageIds = this.imageIds;
		// Linear search of the filled slots; on a miss the image is loaded into the next slot as
		// an RGBA Image2D (format 100).
		for (int length = this.imageSlotCount, i = 0; i < length; ++i) {
			if (imageIds[i] == a) {
				return i;
			}
		}
		final int imageSlotCount = this.imageSlotCount++;
		imageIds[imageSlotCount] = a;
		final Image a2 = Data.loadImage(a);
		images[imageSlotCount] = new Image2D(100, a2);
		// Stores the result of GameScreen2.highestBit for the image width, not the width itself.
		this.imageWidths[imageSlotCount] = GameScreen2.highestBit(a2.getWidth());
		return imageSlotCount;
	}

	public Appearance getAppearance(final int n, final int n2, final boolean b, final int n3) {
		// The low nibble picks the blending mode: 2 is ALPHA_ADD, 3 is ALPHA, 4 is MODULATE and
		// anything else is REPLACE; texture blending is REPLACE unless mode 3 makes it MODULATE.
		final int n4 = n2 & 0xF;
		final boolean b2 = (n2 & 0xF0) != 0x0;
		int n5 = 68;
		int n6 = 228;
		if (n4 == 2) {
			n5 = 65;
		} else if (n4 == 3) {
			n5 = 64;
		} else if (n4 == 4) {
			n5 = 66;
		}
		if (n >= 0) {
			if (n4 == 3) {
				n6 = 227;
			}
			// For textured appearances a nonzero high nibble forces ALPHA blending, except in mode
			// 2.
			if (b2 && n4 != 2) {
				n5 = 64;
			}
		}
		// Reuses a cached appearance only when layer, depth write and blending all match, and,
		// when textured, the same image and texture blend function as well.
		for (int i = 0; i < this.appearanceCount; ++i) {
			final Appearance appearance;
			if ((appearance = this.appearanceCache[i]).getLayer() == n3) {
				final CompositingMode compositingMode;
				if ((compositingMode = appearance.getCompositingMode()) != null && compositingMode.isDepthWriteEnabled() == b && compositingMode.getBlending() == n5) {
					if (n >= 0) {
						final Image2D image = this.images[this.getImageSlot(n)];
						final Texture2D texture;
						if ((texture = appearance.getTexture(0)) == null || texture.getImage() != image || texture.getBlending() != n6) {
							continue;
						}
					}
					return appearance;
				}
			}
		}
		// A new appearance never writes alpha and uses back-face culling, flat shading and no
		// perspective correction.
		final Appearance element = this.appearanceCache[this.appearanceCount] = new Appearance();
		final CompositingMode compositingMode2 = new CompositingMode();
		compositingMode2.setBlending(n5);
		compositingMode2.setDepthWriteEnable(b);
		compositingMode2.setAlphaWriteEnable(false);
		element.setCompositingMode(compositingMode2);
		element.setLayer(n3);
		final PolygonMode polygonMode = new PolygonMode();
		polygonMode.setPerspectiveCorrectionEnable(false);
		polygonMode.setCulling(160);
		polygonMode.setShading(164);
		element.setPolygonMode(polygonMode);
		if (n >= 0) {
			final Texture2D texture2D;
			(texture2D = new Texture2D(this.images[this.getImageSlot(n)])).setFiltering(208, 210);
			texture2D.setWrapping(241, 241);
			texture2D.setBlending(n6);
			element.setTexture(0, texture2D);
		}
		++this.appearanceCount;
		return element;
	}
}
