/*
 * Keeps values in an optional in-memory LruCache and, once initDiskCache has found or made its
 * folder, in files named by the MD5 hex of the key. Reads go through getValueFromMemCache and
 * getValueFromDiskCache separately, while addToCache writes to both levels. flush deletes the
 * least recently modified files until the folder fits diskCacheSize, and a disk read touches its
 * file so that use counts. The disk methods are synchronized on the cache, and close() turns the
 * disk level off until initDiskCache runs again.
 */
package com.privotec.measuremap.imageutils;

import android.content.Context;
import android.util.LruCache;

import com.privotec.measuremap.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A two-level cache of values by key: a memory LRU sized in kilobytes, and one file per value in
 * a disk cache folder, trimmed oldest first past its size. Subclasses turn values into bytes.
 */
public abstract class BaseCache<V> {

    public static class CacheParams {
        public File diskCacheDir;
        /**
         * Kilobytes.
         */
        public int memCacheSize = 5 * 1024;
        /**
         * Bytes, here 10 MB.
         */
        public long diskCacheSize = 10 * 1024 * 1024;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;

        public CacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = Constants.Dirs.getDiskCacheDir(context, diskCacheDirectoryName);
        }

        /**
         * The memory cache takes this share of the VM's maximum memory.
         */
        public void setMemCacheSizePercent(float percent) {
            // Converted to kilobytes to match memCacheSize: 0.125 of a 256 MB maximum gives 32768
            // KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }

        /**
         * The disk cache may fill 90% of the free space of its folder's storage.
         */
        public void setDiskCacheSizeToMax() {
            diskCacheSize = (long) (usableSpace(diskCacheDir) * 0.9);
        }
    }

    /**
     * Free bytes on the storage of the tile cache.
     */
    public static long getFreeSpace(Context context) {
        return usableSpace(Constants.Dirs.getDiskCacheDir(context, "tiles"));
    }

    private static long usableSpace(File dir) {
        // Walks up to the nearest existing ancestor, so the space can be measured before the cache
        // folder exists; the result is 0 when no ancestor exists.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null ? dir.getUsableSpace() : 0;
    }

    /**
     * For example 1536 gives "1.5 KB".
     */
    public static String bytesToHuman(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB: 3145728 becomes 3 and
        // gives "3 MB", because "#.#" drops a trailing ".0".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.#").format(value) + " " + units[unit];
    }

    protected final CacheParams mParams;
    private LruCache<String, V> mMemCache;
    private boolean mDiskReady;

    protected BaseCache(CacheParams params) {
        mParams = params;
        if (params.memoryCacheEnabled) {
            // The maximum is in kilobytes, the same unit sizeOf returns.
            mMemCache = new LruCache<String, V>(params.memCacheSize) {
                @Override
                protected int sizeOf(String key, V value) {
                    // Entries are sized in kilobytes, and anything under 1 KB counts as 1, so
                    // every entry uses some of the budget.
                    return Math.max(1, sizeOfValue(value) / 1024);
                }
            };
        }
    }

    protected abstract int sizeOfValue(V value);

    protected abstract byte[] toBytes(V value);

    protected abstract V fromBytes(byte[] data);

    public synchronized void initDiskCache() {
        File dir = mParams.diskCacheDir;
        // The disk level is used only if it is enabled, its folder is set, and the folder exists
        // or can be created; otherwise fileOf returns null and the disk calls do nothing.
        mDiskReady = mParams.diskCacheEnabled && dir != null && (dir.exists() || dir.mkdirs());
    }

    public V getValueFromMemCache(String key) {
        return mMemCache != null ? mMemCache.get(key) : null;
    }

    public synchronized V getValueFromDiskCache(String key) {
        File f = fileOf(key);
        if (f == null || !f.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is sized to the file's length, and because read may return fewer bytes
            // than asked, the loop repeats until the buffer is full or the stream ends.
            byte[] data = new byte[(int) f.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Touching the file marks it as recently used for flush's oldest-first order.
            f.setLastModified(System.currentTimeMillis());
            return fromBytes(data);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean hasValue(String key) {
        File f;
        // A disk hit is judged only by the file existing, without reading it; f is assigned inside
        // the condition.
        return getValueFromMemCache(key) != null || ((f = fileOf(key)) != null && f.exists());
    }

    public void addToCache(String key, V value) {
        // A null key or value skips the memory level; addToDiskCache skips them too, since fileOf
        // returns null for a null key.
        if (mMemCache != null && key != null && value != null) {
            mMemCache.put(key, value);
        }
        addToDiskCache(key, value);
    }

    public synchronized void addToDiskCache(String key, V value) {
        File f = fileOf(key);
        if (f != null && value != null) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(toBytes(value));
            } catch (IOException e) {
                // A failed write deletes the partial file, so a truncated value is not read back
                // later.
                f.delete();
            }
        }
    }

    public synchronized void clearCache() {
        if (mMemCache != null) {
            mMemCache.evictAll();
        }
        File[] files = mParams.diskCacheDir != null ? mParams.diskCacheDir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Trims the disk cache to its size, least recently used files first.
     */
    public synchronized void flush() {
        File[] files = mDiskReady ? mParams.diskCacheDir.listFiles() : null;
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Sorts by oldest modification time first, so the files least recently read or
                // written are deleted first.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Stops as soon as the running total fits: with 12 MB of files and a 10 MB limit, the
        // oldest files go until at most 10 MB remain.
        for (int i = 0; i < files.length && total > mParams.diskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    /**
     * Flushes and leaves the disk cache; later calls only reach the memory cache.
     */
    public synchronized void close() {
        flush();
        // Clearing the flag after the flush makes fileOf return null, so later disk reads and
        // writes do nothing.
        mDiskReady = false;
    }

    private File fileOf(String key) {
        if (!mDiskReady || key == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // %032x zero-pads the unsigned digest to 32 hex digits, giving a fixed-length file
            // name for any key.
            return new File(mParams.diskCacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the key's hashCode names the file instead.
            return new File(mParams.diskCacheDir, String.valueOf(key.hashCode()));
        }
    }
}
