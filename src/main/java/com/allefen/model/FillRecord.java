/*
 * Base record holding only a timestamp in ms, which FillSample extends with a value.
 */
package com.allefen.model;

public class FillRecord {

    private final long timestamp;

    public FillRecord(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
