package net.runelite.api.events;

/**
 * An event, fired when the account hash changes.
 */
public class AccountHashChanged
{
}
