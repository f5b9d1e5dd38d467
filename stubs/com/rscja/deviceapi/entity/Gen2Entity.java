/*
 * Stand-in for the reader SDK: the Gen2 query settings that the modules change, session and
 * target.
 */
package com.rscja.deviceapi.entity;

public class Gen2Entity {
    private int querySession;
    private int queryTarget;

    public int getQuerySession() {
        return querySession;
    }

    public void setQuerySession(int querySession) {
        this.querySession = querySession;
    }

    public int getQueryTarget() {
        return queryTarget;
    }

    public void setQueryTarget(int queryTarget) {
        this.queryTarget = queryTarget;
    }
}
