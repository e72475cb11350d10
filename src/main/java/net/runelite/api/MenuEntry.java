package net.runelite.api;

/**
 * One entry of the right-click menu.
 */
public interface MenuEntry
{
	String getOption();

	String getTarget();

	Type getType();

	int getIdentifier();

	int getParam0();

	int getParam1();

	/**
	 * The action an entry runs, known by its id.
	 */
	interface Type
	{
		int getId();
	}
}
