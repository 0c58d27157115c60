// Stand-in for the Dropbox Android SDK (cloud storage with sign-in): an error answer of the server.
package com.dropbox.client2.exception;

public class DropboxServerException extends Exception {
    public static class Error {
        public final String error;

        Error(String error) {
            this.error = error;
        }
    }

    public final Error body;

    public DropboxServerException(String error) {
        super(error);
        this.body = new Error(error);
    }
}
