// Stand-in for the Dropbox Android SDK (cloud storage with sign-in): a session that is never linked.
package com.dropbox.client2.android;

public class AndroidAuthSession {
}
