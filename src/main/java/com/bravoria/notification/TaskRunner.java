package com.bravoria.notification;

/**
 * One message shown in the message list: who sent it, its text and when it arrived (ms).
 */
public abstract class TaskRunner {

    public String sender;
    public String content;
    public long time;

    /** The arrival time as the message list shows it. */
    abstract String getTimeText();

    /**
     * Messages of the same kind that arrived at the same time are the same message; subclasses
     * compare their own fields on top.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((TaskRunner) other).time == time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }
}
