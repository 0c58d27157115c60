package com.privotec.measuremap.files;

import com.privotec.measuremap.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder the file browser shows and the session loader reads, wherever it is stored
 * (type 0 local, 1 Dropbox).
 */
public abstract class AwesomeFile {
    public static final int TYPE_LOCAL = 0;
    public abstract int getType();

    public abstract String getName();

    public abstract String getPath();

    public abstract String getParentPath();

    public abstract AwesomeFile getParentFile();

    public abstract boolean isFolder();

    public abstract boolean exists();

    /**
     * Deletes the file; true when it is gone.
     */
    public abstract boolean remove();

    public abstract InputStream getInputStream() throws IOException;

    public boolean isMBTiles() {
        return Utils.isMBTiles(getName());
    }
}
