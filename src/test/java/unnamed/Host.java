package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone for tests: MicroEmulator booted headless in the test JVM, and the game started on it.
 */
final class Host {

	private static boolean booted;

	static synchronized void boot() throws Exception {
		if (booted) {
			return;
		}
		Headless headless = new Headless();
		// The emulator field is private; initParams sets up the device that Image and Canvas need.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		((Common) field.get(headless)).initParams(new ArrayList<String>(),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		booted = true;
	}

	/** A new GameApp started as the host starts it, once it has run a few frames. */
	static GameApp startGame() throws Exception {
		boot();
		GameApp app = new GameApp();
		app.startApp();
		// About six 50 ms frames, so the loop is running before the test looks.
		Thread.sleep(300);
		return app;
	}

	/** What the host does when the loop's repaint reaches it; headless, it never does. */
	static void paint() {
		// Tests read the back buffer, not this throwaway target.
		Engine.canvas.paint(Image.createImage(240, 320).getGraphics());
	}

	static int pixel(int x, int y) {
		int[] argb = new int[1];
		Engine.backBuffer.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	static void stop(GameApp app) throws Exception {
		app.destroyApp(true);
		app.thread.join(2000);
	}

	/** Waits up to two seconds for what a test expects of the loop. */
	interface Condition {
		boolean holds();
	}

	static void await(Condition condition) throws Exception {
		// Up to 200 tries of 10 ms. On timeout it returns quietly, leaving the test's own assert
		// to fail.
		for (int i = 0; i < 200 && !condition.holds(); i++) {
			Thread.sleep(10);
		}
	}
}
