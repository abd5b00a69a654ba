/*
 * Holds one reply as two strings and a flag, with no logic; the flag defaults to false, so a reply
 * whose setter is never called counts as not the client's own.
 */
package com.ralmenex.model;

/**
 * A ticket reply: sender holds the message, read is true for the client's own replies.
 */
public class MessageInfo {
    private String date;
    private String sender;
    private boolean read;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
