package com.valnenia.desktop;

import com.client.Client;

/**
 * Reads the client's dialogue and prompt state, which decides whether a chat tap raises the
 * keyboard.
 */
public final class MobileInputGuards {

    private MobileInputGuards() {
    }

    /** An NPC dialogue fills the chat box and takes clicks, not typing. */
    public static boolean isNpcDialogueOpen() {
        // -1 means that no dialogue is open.
        return Client.backDialogID != -1;
    }

    /** A prompt (such as an amount to enter) waits for typed input. */
    public static boolean wantsTypingPromptKeyboard() {
        // 0 means no prompt is waiting; any other state wants the keyboard.
        return Client.inputDialogState != 0;
    }
}
