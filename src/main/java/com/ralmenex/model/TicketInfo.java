/*
 * Seven fields with getters and setters and no logic. The strings are null until set, and prices
 * stay as text, so comparing or summing them needs parsing by the caller.
 */
package com.ralmenex.model;

/**
 * A product plan: status holds its name, department its description, priority a one-time price, replies the periodic prices, subject its pid, ticketId "onetime" for one-time plans, lastReply its type.
 */
public class TicketInfo {
    private String status;
    private String department;
    private String priority;
    /**
     * The setter stores the caller's list itself and the getter hands back that same list, so
     * adding to or clearing it on either side changes what the other sees; it is null until set.
     */
    private java.util.List<String> replies;
    private String subject;
    private String ticketId;
    private String lastReply;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public java.util.List<String> getReplies() {
        return replies;
    }

    public void setReplies(java.util.List<String> replies) {
        this.replies = replies;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getLastReply() {
        return lastReply;
    }

    public void setLastReply(String lastReply) {
        this.lastReply = lastReply;
    }
}
