package net.runelite.api.events;

/**
 * This event is broadcasted after the menu has been sorted.
 */
public class PostMenuSort
{
}
