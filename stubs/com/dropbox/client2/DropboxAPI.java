// Stand-in for the Dropbox Android SDK (cloud storage with sign-in): no session is ever linked, so every call is
// refused as the server refuses an unlinked one.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxServerException;

public class DropboxAPI<S> {
    public void createFolder(String path) throws DropboxServerException {
        throw new DropboxServerException("401 Unauthorized: not linked to Dropbox.");
    }
}
