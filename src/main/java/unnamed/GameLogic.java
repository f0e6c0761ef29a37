package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game itself: its sprite over a plain background, moved by the direction keys, and a looped
 * tune that stops while the game is away.
 */
public final class GameLogic {

	// Resource 0 describes the sprite set and 1 holds its palette data; 2 is the tune.
	private static final int SPRITE = 0;
	private static final int TUNE = 2;
	private static final int BACKGROUND = 0x204080;

	// Centre of the sprite on the screen.
	public static int x = 120;
	public static int y = 160;
	private static Sprite sprite;

	public static void tick() {
		PlayerNode music = musicNode();
		// The tune starts once per listener tree; PlayerNode replays it each time it ends.
		if (music.slot == null) {
			music.slot = new Sound(TUNE);
			music.loop = true;
			Engine.replay(music);
		}
		FrameContext frame = Engine.currentGame().frame;
		// The position is unbounded, so the sprite can leave the screen.
		if (frame.stepX != 0 || frame.stepY != 0) {
			x += frame.stepX;
			y += frame.stepY;
			Engine.state.phase.changed = true;
		}
	}

	public static void render(RenderContext ctx) {
		Graphics g = ctx.screen.graphics;
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, 240, 320);
		// Loaded on the first render and kept for all later games.
		if (sprite == null) {
			sprite = new Sprite(0);
			sprite.loadSprite(SPRITE);
		}
		// 0x11: centred on x, y.
		sprite.drawEntry(0, x, y, 0x11);
	}

	public static void suspend() {
		Sound tune = musicNode().slot;
		if (tune != null && tune.next != null) {
			// Only the playing copy is released; slot stays so resume can replay it.
			Engine.releaseSound(tune.next);
		}
	}

	public static void resume() {
		PlayerNode music = musicNode();
		// A tune that never started stays silent on resume.
		if (music.slot != null) {
			Engine.replay(music);
		}
	}

	private static PlayerNode musicNode() {
		// The root has one child slot, and its child is the music node.
		return Engine.rootNode().children[0].child;
	}
}
