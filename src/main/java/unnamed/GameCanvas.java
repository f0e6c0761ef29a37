/*
 * A full-screen canvas that turns key presses and visibility changes into queued GameApp events.
 * In paint, it renders the game under Engine.lock into a shared 240x320 back buffer and then
 * copies that buffer to the screen. drawRegion and drawRGB draw onto the target's graphics, which
 * paint points at the back buffer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

	private boolean initialized;
	private Engine target;
	public boolean ready = false;
	public int lastTime;

	public GameCanvas() {
		this.setFullScreenMode(true);
		// The back buffer is created only once and is shared by any later canvas.
		if (Engine.backBuffer == null) {
			Engine.backBuffer = Image.createImage(240, 320);
			Engine.backGraphics = Engine.backBuffer.getGraphics();
		}
		this.target = Engine.screen;
	}

	public final void hideNotify() {
		Engine.pause(Engine.app);
		Engine.app.hidden = true;
	}

	public final void showNotify() {
		Engine.app.resume();
		Engine.postEvent((short) 7, (short) 0, (short) 0, Engine.app);
	}

	public final void sizeChanged(int w, int h) {
	}

	public final void keyPressed(int keyCode) {
		// The key code is split into high and low 16 bits to fit the event's two short arguments.
		Engine.postEvent((short) 1, (short) (keyCode >> 16), (short) keyCode,
				Engine.app);
	}

	public final void keyReleased(int keyCode) {
		Engine.postEvent((short) 2, (short) (keyCode >> 16), (short) keyCode,
				Engine.app);
	}

	public final void drawRegion(Image2 image, int xSrc, int ySrc, int w, int h, int transform,
			int x, int y, int anchor) {
		this.target.graphics.drawRegion(image.image, xSrc, ySrc, w, h, transform, x, y, anchor);
	}

	/**
	 * Always with alpha: palette images carry transparent pixels.
	 */
	public final void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
		this.target.graphics.drawRGB(rgb, offset, scanlength, x, y, w, h, true);
	}

	public final void paint(Graphics g) {
		// run() sets ready, so paints that arrive before the loop starts draw nothing.
		if (this.ready) {

			Graphics buffer = Engine.backGraphics;

			synchronized (Engine.lock) {
				if (!(initialized)) {
					initialized = true;
				}

				// Redirects drawRegion and drawRGB to the back buffer for this frame.
				this.target.graphics = buffer;

				Engine screen = Engine.screen;

				// Each paint clears one pending rectangle to black and counts clearCount down,
				// then restores the previous colour.
				if (screen.clearCount > 0) {
					screen.clearCount--;

					short bx = screen.clearRect[0];
					short by = screen.clearRect[1];
					short bw = screen.clearRect[2];
					short bh = screen.clearRect[3];
					int col = screen.graphics.getColor();
					screen.graphics.setColor(0, 0, 0);
					screen.graphics.fillRect(bx, by, bw, bh);
					screen.graphics.setColor(col & 0xffffff);
				}

				RenderContext context = ((GameFlow) Engine.state.phase).frame.context;
				// An invalid context first drops its screen before the screen is reassigned.
				if (context.invalid) {
					context.screen = null;
					context.invalid = false;
				}
				context.screen = screen;

				GameLogic.render(context);

				Engine.state.phase.changed = false;
			}

			Engine.needsRepaint = false;

			// A pending refresh after resume schedules one more repaint.
			if (Engine.app.refreshed) {
				Engine.needsRepaint = true;
				Engine.state.phase.changed = true;
				Engine.app.refreshed = false;
			}

			g.drawImage(Engine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
