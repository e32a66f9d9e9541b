package com.prinodex.app.frame.badge;

public interface UpdateMessageListener {
    /**
     * The unread count arrives as text, not a number.
     */
    void updateMessage(String unreadMsgCount);
}
