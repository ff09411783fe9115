/*
 * Carries either a string or a boolean payload labelled with a tag; each getter returns the
 * payload only when the caller's tag equals the stored one.
 */
package com.zenvoria.netutilstec.dao;

public class MessageEvent {
    private String stringMessage;

    private Object tag;

    private boolean booleanMessage;


    /**
     * equals is called on the argument, so it must not be null; a mismatch yields false, and so
     * does an event built with the string constructor, since booleanMessage keeps its default.
     */
    public boolean getBooleanMessage(Object tag) {
        if (tag.equals(this.tag)) {
            return booleanMessage;
        } else {
            return false;
        }
    }

    public MessageEvent(String stringMessage, Object tag) {
        this.stringMessage = stringMessage;
        this.tag = tag;
    }

    public MessageEvent(boolean booleanMessage, Object tag) {
        this.booleanMessage = booleanMessage;
        this.tag = tag;
    }

    /**
     * A mismatched tag yields null, as does an event built with the boolean constructor.
     */
    public String getStringMessage(Object tag) {
        if (tag.equals(this.tag)) {
            return stringMessage;
        } else {
            return null;
        }
    }
}
