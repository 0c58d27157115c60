package com.parse;

/**
 * Robolectric makes a new App for each test in one JVM, while Parse keeps its set-up in statics:
 * undoing it after a test lets the next App.onCreate initialise Parse again, as a fresh process does.
 */
public class ParseTestReset {
    public static void reset() {
        Parse.destroy();
    }
}
