// Stand-in for the OpenTok Android SDK's OpentokError: what went wrong, for the error callbacks;
// local, no media server; see README.
package com.opentok.android;

public class OpentokError {

    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
