/*
 * Decides which entries a directory listing keeps. Hidden or unreadable entries are rejected. A
 * file passes only when its extension names a SupportedFileFormat constant. A directory passes
 * always or, with filterSubDirectories set, only if it holds at least one entry this filter
 * accepts. That check recurses through a new filter with subdirectory filtering on, so such a
 * directory is kept only if a visible, readable supported file lies somewhere below it.
 */
package com.privotec.measuremap.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class AwesomeFileFilter implements FileFilter {

    protected final static String  TAG = "AwesomeFileFilter";
    private final boolean filterSubDirectories;

    public AwesomeFileFilter(boolean filterSubDirectories){
        super();
        this.filterSubDirectories = filterSubDirectories;
    }

    @Override
    public boolean accept(File file) {
        if (file.isHidden() || !file.canRead()) {
            return false;
        }

        if (file.isDirectory()) {
            return checkDirectory(file);
        } else {
            return checkFileExtension(file);
        }
    }

    private boolean checkDirectory(File file) {
        if (!filterSubDirectories) {
            return true;
        }

        // listFiles returns null on an I/O error, which is treated like an empty directory.
        File[] files = file.listFiles(new AwesomeFileFilter(true));
        return (files != null && files.length > 0);
    }

    public static boolean checkFileExtension(String file) {
        return checkFileExtension(new File(file));
    }

    /**
     * Example: "track.GPX" gives "GPX" and matches GPX. "notes.txt" makes valueOf throw, which is
     * caught, so the method returns false.
     */
    public static boolean checkFileExtension(File file) {
        SupportedFileFormat supportedFileFormat = null;

        String ext = getFileExtension(file);

        Logger.i(TAG, "This is the file extension: " + ext);

        if (ext != null) {
            try {
                // Locale.ROOT keeps the upper-casing locale-independent; a Turkish locale would
                // turn the i in "mbtiles" into a dotted capital that matches no constant.
                supportedFileFormat = SupportedFileFormat.valueOf(ext.toUpperCase(Locale.ROOT));

                if (supportedFileFormat != null) {
                    if (SupportedFileFormat.MBTILES.equals(supportedFileFormat)) {
                        // MBTILES is accepted like every other format
                    }
                }
            } catch (Exception e){
                // file ext not supported
            }
        }

        return supportedFileFormat != null;
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    /**
     * Requiring i > 0 means a name like ".gpx" has no extension, and a name without a dot gives
     * null. "a.tar.gz" gives "gz", and "a." gives an empty string that matches no format.
     */
    public static String getFileExtension(String file) {
        int i = file.lastIndexOf('.');
        String ext = null;
        if (i > 0) {
            ext = file.substring(i+1);
        }

        return ext;
    }

    /**
     * valueOf matches constant names, not filesuffix, so each suffix must equal its constant's
     * name in lower case.
     */
    public enum SupportedFileFormat {
        MMP("mmp"),
        KML("kml"),
        KMZ("kmz"),
        GPX("gpx"),
        MBTILES("mbtiles");

        private String filesuffix;

        private SupportedFileFormat(String filesuffix) {
            this.filesuffix = filesuffix;
        }

        public String getFilesuffix() {
            return filesuffix;
        }
    }
}
