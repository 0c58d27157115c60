/*
 * Backs the abstract file with a java.io.File, each method passing straight to the matching File
 * call. The answers therefore reflect the storage at the moment of the call, not when the object
 * was made.
 */
package com.privotec.measuremap.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder on the device's storage.
 */
public class AwesomeLocalFile extends AwesomeFile {
    private final File file;

    public AwesomeLocalFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public int getType() {
        return TYPE_LOCAL;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getParentPath() {
        return file.getParent();
    }

    @Override
    public AwesomeFile getParentFile() {
        File parent = file.getParentFile();
        // A path with no parent, such as the root or a bare name, gives null rather than a
        // wrapper.
        return parent != null ? new AwesomeLocalFile(parent) : null;
    }

    @Override
    public boolean isFolder() {
        return file.isDirectory();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean remove() {
        // False when the file could not be deleted; a folder is deleted only when it is empty.
        return file.delete();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Opens a new stream on each call, and the caller must close it. Throws
        // FileNotFoundException when the file is missing or is a folder.
        return new FileInputStream(file);
    }
}
