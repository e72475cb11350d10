package net.runelite.api.hooks;

/**
 * Hooks the game client calls into its host: events it posts, each client cycle and each finished
 * frame.
 */
public interface Callbacks
{
	/**
	 * An event such as {@link net.runelite.api.events.AccountHashChanged}, posted on login.
	 */
	void post(Object event);

	/**
	 * Called once per client cycle, before the cycle's input is taken.
	 */
	void clientMainLoop();

	/**
	 * The finished frame, row by row, width by height.
	 */
	void drawFrame(int[] pixels, int width, int height);
}
