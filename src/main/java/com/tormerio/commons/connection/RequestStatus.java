package com.tormerio.commons.connection;

/** Where an HTTP exchange stands. */
public class RequestStatus {

    public enum State {
        Init, Running, Finished, Failed, Canceled
    }
}
