import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's shell: the one full-screen Canvas with its loop, the current screen and the queue
 * of actions that GameController handles.
 */
public class App {

	public static MIDlet midlet;

	static Host canvas;
	static BaseCanvas current;
	static Thread loop;
	private static volatile boolean running;
	private static volatile boolean paused;

	private static final Vector keys = new Vector();
	private static final Vector actions = new Vector();
	/**
	 * Request numbers count up from 0 in queue order, so a request is handled once lastHandled has
	 * reached it; -1 means none yet.
	 */
	private static int lastRequest = -1;
	private static int lastHandled = -1;

	protected App() {
	}

	/**
	 * 1 first start, 2 pause, 3 resume.
	 */
	public static final void setState(final int state) {
		// The screen size must be stored before Bootstrap.initAll and before any screen is built.
		// showCanvas must run before the loop starts, because the loop's first pass ticks and
		// paints current.
		if (state == 1) {
			canvas = new Host();
			canvas.setFullScreenMode(true);
			BaseCanvas.screenWidth = canvas.getWidth();
			BaseCanvas.screenHeight = canvas.getHeight();
			Bootstrap.initAll();
			ResourceLoader.loadGroup(0);
			Layout.setListener(Bootstrap.createListener());
			Layout.upIcon = 364;
			Layout.downIcon = 365;
			final ProgressBar bar = ProgressBar.createWithIcon(366);
			bar.restart(1500);
			bar.id = 7;
			showCanvas(bar);
			Display.getDisplay(midlet).setCurrent(canvas);
			running = true;
			loop = new Thread(canvas);
			loop.start();
		} else if (state == 2) {
			// Pausing only skips the loop's passes. Keys still queue and are handed on after
			// resume, as AppTest checks.
			paused = true;
		} else if (state == 3) {
			paused = false;
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	public static final void exit() {
		// Cleared before notifyDestroyed so that the loop ends: it stops handling actions at its
		// next check and never ticks or repaints again.
		running = false;
		midlet.notifyDestroyed();
	}

	public static final void showCanvas(final BaseCanvas screen) {
		current = screen;
		screen.reset();
	}

	/**
	 * Queues an action for the loop thread and answers its request number.
	 */
	public static final int send(final int action, final Object data) {
		// The number is taken under the same lock as the queue insert, so request numbers follow
		// queue order and match the loop's count in lastHandled.
		synchronized (actions) {
			actions.addElement(new Object[] { new Integer(action), data });
			return ++lastRequest;
		}
	}

	/**
	 * True once the request has been handled; -1 is no request.
	 */
	public static final boolean isHandled(final int request) {
		// With nothing sent, lastHandled is -1, so isHandled(-1) is always true.
		return request <= lastHandled;
	}

	/**
	 * Saves the clip in saved, clips to the rectangle within it and answers whether anything is
	 * left to draw; if not, the saved clip is back in place.
	 */
	public static final boolean clipTo(final Graphics g, final int x, final int y, final int w, final int h, final int[] saved) {
		saved[0] = g.getClipX();
		saved[1] = g.getClipY();
		saved[2] = g.getClipWidth();
		saved[3] = g.getClipHeight();
		// clipRect intersects with the current clip. For example, a clip of 2,2,10,10 and a
		// rectangle of 8,8,10,10 leave 8,8,4,4.
		g.clipRect(x, y, w, h);
		if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
			return true;
		}
		g.setClip(saved[0], saved[1], saved[2], saved[3]);
		return false;
	}

	/**
	 * Each pass hands the keys pressed since the last pass to the current screen, handles the
	 * queued actions, updates the screen with the elapsed time, then repaints and waits for the
	 * paint, so that screens never change while they paint.
	 */
	static final class Host extends Canvas implements Runnable {

		public final void run() {
			long last = System.currentTimeMillis();
			while (running) {
				final long now = System.currentTimeMillis();
				if (!paused) {
					// handle is synchronized on this same object, so a direct dispatch from
					// another thread waits for the whole pass. Holding this lock also keeps
					// current from changing mid-pass.
					synchronized (GameController.dispatcher) {
						while (!keys.isEmpty()) {
							final int key = ((Integer) keys.elementAt(0)).intValue();
							keys.removeElementAt(0);
							current.onKey(key);
						}
						// The count is read once, so an action queued by a handler runs on the
						// next pass and not in this loop.
						int count;
						synchronized (actions) {
							count = actions.size();
						}
						// Actions queued while these run wait for the next pass.
						for (int i = 0; i < count && running; i++) {
							Object[] action;
							synchronized (actions) {
								action = (Object[]) actions.elementAt(0);
								actions.removeElementAt(0);
							}
							GameController.dispatcher.handle(((Integer) action[0]).intValue(), action[1]);
							// Raised only after handle returns, so isHandled turns true only once
							// the action has had its effect.
							lastHandled++;
						}
						if (running) {
							// dt is in milliseconds since the previous pass. last also advances
							// while paused, so the time spent paused is never passed on as one
							// large dt.
							current.tick((int) (now - last));
							this.repaint();
							this.serviceRepaints();
						}
					}
				}
				last = now;
				try {
					// An interrupt is ignored; only clearing running ends the loop.
					Thread.sleep(30L);
				} catch (InterruptedException ex) {
				}
			}
		}

		/**
		 * Soft keys, the clear key and digits have their own numbers (digits 10 + digit); the rest go
		 * by game action: 1 up, 2 down, 3 left, 4 right, 5 fire.
		 */
		protected final void keyPressed(final int keyCode) {
			int key;
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				key = 10 + keyCode - KEY_NUM0;
			} else if (keyCode == -6) {
				key = 7;
			} else if (keyCode == -7) {
				key = 6;
			} else if (keyCode == -8) {
				key = 31;
			} else {
				switch (this.getGameAction(keyCode)) {
				case UP:
					key = 1;
					break;
				case DOWN:
					key = 2;
					break;
				case LEFT:
					key = 3;
					break;
				case RIGHT:
					key = 4;
					break;
				case FIRE:
					key = 5;
					break;
				default:
					// Keys with no game action, such as '#' in AppTest, are dropped.
					return;
				}
			}
			keys.addElement(new Integer(key));
		}

		protected final void paint(final Graphics g) {
			final BaseCanvas screen = current;
			screen.paint(g);
			final String[] labels = screen.softKeyLabels;
			if (labels[0] == null && labels[1] == null) {
				return;
			}
			// The bar is one ScrollBox row high, drawn at the bottom over whatever the screen
			// painted.
			final int rowHeight = ScrollBox.getRowHeight();
			final int y = BaseCanvas.screenHeight - rowHeight;
			// This resets any clip the screen left set, so the bar is never cut off.
			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			g.setColor(0);
			g.fillRect(0, y, BaseCanvas.screenWidth, rowHeight);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			g.setColor(0xFFFFFF);
			if (labels[0] != null) {
				g.drawString(labels[0], 2, y + 2, Graphics.TOP | Graphics.LEFT);
			}
			if (labels[1] != null) {
				g.drawString(labels[1], BaseCanvas.screenWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}
}
