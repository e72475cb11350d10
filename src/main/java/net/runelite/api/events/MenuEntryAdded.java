package net.runelite.api.events;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import net.runelite.api.MenuEntry;

/**
 * An event where a entry is added to the right-click menu.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class MenuEntryAdded
{
	/**
	 * The menuEntry.
	 */
	private final MenuEntry menuEntry;

	/**
	 * Returns the text for the menu option that is shown.
	 *
	 * @return the menuOption
	 */
	@EqualsAndHashCode.Include
	@ToString.Include
	public String getOption()
	{
		// Equality, hash and toString use only these included getters, never the entry itself; a
		// null option reads as an empty string.
		return menuEntry.getOption() == null ? "" : menuEntry.getOption();
	}

	/**
	 * Returns the text for the menu target that is shown.
	 *
	 * @return the menuTarget
	 */
	@EqualsAndHashCode.Include
	@ToString.Include
	public String getTarget()
	{
		// The target is passed through as is and may be null, unlike the option.
		return menuEntry.getTarget();
	}

	/**
	 * Gets the type of entry.
	 */
	@EqualsAndHashCode.Include
	@ToString.Include
	public int getType()
	{
		return menuEntry.getType().getId();
	}

	/**
	 * Gets the identifier of the entry.
	 */
	@EqualsAndHashCode.Include
	@ToString.Include
	public int getIdentifier()
	{
		return menuEntry.getIdentifier();
	}

	/**
	 * Gets the first parameter of the action.
	 */
	@EqualsAndHashCode.Include
	@ToString.Include
	public int getActionParam0()
	{
		return menuEntry.getParam0();
	}

	/**
	 * Gets the second parameter of the action.
	 */
	@EqualsAndHashCode.Include
	@ToString.Include
	public int getActionParam1()
	{
		return menuEntry.getParam1();
	}
}
