/*
 * Stores string values as files under the app cache directory, one file per key hash, each
 * starting with a text header that records save time and lifetime so a stale value is deleted when
 * read. ACache writes and reads the files, ExpiryUtils builds and parses the header, and FileCache
 * tracks each file's size, the file count and last-use times, evicting least recently used files
 * once the total would pass 50,000,000 bytes. Instances are shared per directory and process id.
 * FileCache computes its starting totals on a background thread, so figures read right after
 * creation may not yet include files already on disk.
 */
package com.zenvoria.netutilstec.cache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ACache {
    private static Map<String, ACache> instances = new HashMap<>();
    private FileCache fileCache;

    private ACache(File cacheDir) {
        // When the directory neither exists nor can be created, the constructor returns before any
        // FileCache is made.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return;
        }
        fileCache = new FileCache(cacheDir);
    }

    private static String getProcessSuffix() {
        return "_" + android.os.Process.myPid();
    }

    public static ACache getInstance(Context context) {
        File cacheDir = new File(context.getCacheDir(), "ACache");
        // Concatenating a File uses its path, so this lookup key matches the getAbsolutePath key
        // stored below.
        ACache instance = instances.get(cacheDir.getAbsoluteFile() + getProcessSuffix());
        if (instance == null) {
            instance = new ACache(cacheDir);
            instances.put(cacheDir.getAbsolutePath() + getProcessSuffix(), instance);
        }
        return instance;
    }

    public final void put(String key, String value, int seconds) {
        File file;
        // For example, a save time of 12345 ms with 60 seconds gives the text 0000000012345-60
        // followed directly by the value.
        final String valueStr = ExpiryUtils.buildHeader(seconds) + value;
        BufferedWriter bufferedWriter = null;
        file = fileCache.getFile(key);
        // A value stored again replaces the old file, so its size, count and time leave the totals.
        fileCache.forgetFile(file);
        try {
            // FileWriter truncates any existing file, so the old contents are replaced, not
            // appended to.
            bufferedWriter = new BufferedWriter(new FileWriter(file), 1024);
            bufferedWriter.write(valueStr);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // This runs in finally, so the file is recorded even when the write failed, at
            // whatever length it has on disk.
            fileCache.recordFile(file);
        }
    }

    public final String get(String key) {
        BufferedReader bufferedReader = null;
        // The last-use time is refreshed before reading, so a read counts as use for eviction
        // order.
        File file = fileCache.touchFile(key);
        if (!file.exists()) {
            return null;
        }

        String fileReadStr = "";
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String result = "";
            // readLine drops line breaks, so a multi-line value comes back with its lines joined.
            while (true) {
                String tempStr = bufferedReader.readLine();
                if (tempStr == null) {
                    break;
                }
                result += tempStr;
            }
            fileReadStr = result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (ExpiryUtils.isExpired(fileReadStr.getBytes())) {
            // Forgetting comes before deleting because forgetFile subtracts file.length(), which
            // is 0 once the file is gone.
            fileCache.forgetFile(file);
            file.delete();
            return null;
        } else {
            if (fileReadStr != null && ExpiryUtils.hasHeader(fileReadStr.getBytes())) {
                // The header ends at the first space, so the value itself may contain spaces.
                fileReadStr = fileReadStr.substring(fileReadStr.indexOf(' ') + 1, fileReadStr.length());
            }
            return fileReadStr;
        }
    }

    static final class ExpiryUtils {
        static boolean isExpired(byte[] bytes) {
            String saveTimeStr;
            String expiryTimeStr;
            if (hasHeader(bytes)) {
                // Bytes 0 to 12 are the padded save time; the lifetime runs from byte 14 up to the
                // first space.
                String[] split = {new String(subBytes(bytes, 0, 13)), new String(subBytes(bytes, 14, indexOfSpace(bytes)))};
                saveTimeStr = split[0];
                while (saveTimeStr.startsWith("0")) {
                    saveTimeStr = saveTimeStr.substring(1, saveTimeStr.length());
                }
                long saveTimeLong = Long.valueOf(saveTimeStr);
                expiryTimeStr = split[1];
                // A value saved at 5,000 ms with lifetime 60 expires once the clock passes 65,000
                // ms; text without a header never expires.
                if (System.currentTimeMillis() > ((Long.valueOf(expiryTimeStr) * 1000) + saveTimeLong)) {
                    return true;
                }
            }
            return false;
        }

        static boolean hasHeader(byte[] bytes) {
            // This requires more than 15 bytes, a dash at byte 13 and a first space after byte 14;
            // in 0000000012345-60 x the dash is at 13 and the space at 16.
            return !(bytes == null || bytes.length <= 15 || bytes[13] != '-' || indexOfSpace(bytes) <= 14);
        }

        private static int indexOfSpace(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == ' ') {
                    return i;
                }
            }
            return -1;
        }

        private static byte[] subBytes(byte[] bytes, int start, int end) {
            int n = end - start;
            if (n < 0) {
                throw new IllegalArgumentException(start + " > " + end);
            }
            byte[] newBytes = new byte[n];
            // Copies at most what the source holds after start; any remaining bytes of the result
            // stay zero.
            System.arraycopy(bytes, start, newBytes, 0, Math.min(bytes.length - start, n));
            return newBytes;
        }

        // Header format: 13-digit save time, '-', lifetime in seconds, ' '
        static String buildHeader(int seconds) {
            String currentTime = System.currentTimeMillis() + "";
            // Padding to 13 digits keeps the dash at byte 13, where hasHeader looks for it.
            while (currentTime.length() < 13) {
                currentTime = "0" + currentTime;
            }
            return currentTime + "-" + seconds + " ";
        }
    }

    public final class FileCache {
        /**
         * Last-use time per tracked file; evictOldest deletes the file with the smallest time.
         */
        final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<>());
        protected File cacheDir;
        private final long sizeLimit;
        private final int countLimit;
        final AtomicLong totalSize;
        final AtomicInteger fileCount;

        private FileCache(File parent) {
            cacheDir = parent;
            sizeLimit = 50000000L;
            countLimit = Integer.MAX_VALUE;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            // Scans existing files off the calling thread, seeding times from each file's
            // modification time, which recordFile and touchFile also set, so the eviction order
            // carries over to a new process.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        int curCacheSize = 0;
                        int curCacheCount = 0;
                        for (File f : files) {
                            curCacheSize = (int) (curCacheSize + f.length());
                            curCacheCount++;
                            fileTimes.put(f, f.lastModified());
                        }
                        totalSize.set(curCacheSize);
                        fileCount.set(curCacheCount);
                    }
                }
            }).start();
        }

        private void recordFile(File file) {
            // This evicts while one more file would pass the count limit; with Integer.MAX_VALUE
            // as the limit, that is not reached in practice.
            for (int count = fileCount.get(); count + 1 > countLimit; count = fileCount.addAndGet(-1)) {
                totalSize.addAndGet(-evictOldest());
            }
            fileCount.addAndGet(1);
            long length = file.length();
            // Evicts the oldest files until the new file fits under the size cap or none is tracked.
            for (long size = totalSize.get(); size + length > sizeLimit && !fileTimes.isEmpty(); size = totalSize.addAndGet(-evictOldest())) {
            }
            totalSize.addAndGet(length);
            Long now = System.currentTimeMillis();
            file.setLastModified(now);
            this.fileTimes.put(file, now);
        }

        final File touchFile(String key) {
            File file = getFile(key);
            Long now = System.currentTimeMillis();
            // A missing file is not tracked, so eviction never picks it.
            if (file.setLastModified(now)) {
                this.fileTimes.put(file, now);
            }
            return file;
        }

        // Takes a tracked file's size, count and time out of the totals before it is deleted or
        // rewritten.
        final void forgetFile(File file) {
            if (this.fileTimes.remove(file) != null) {
                // This must run while the file still exists, since a missing file reports length
                // 0.
                totalSize.addAndGet(-file.length());
                fileCount.addAndGet(-1);
            }
        }

        final File getFile(String key) {
            // Keys with equal String hash codes map to the same file name.
            return new File(cacheDir, "" + key.hashCode());
        }

        private long evictOldest() {
            long length;
            File fileToDelete = null;
            if (this.fileTimes.isEmpty()) {
                // With nothing tracked, it reports 0 freed bytes, which ends the size loop in
                // recordFile.
                return 0L;
            }
            Long oldestTime = 0L;
            Set<Map.Entry<File, Long>> entrySet = this.fileTimes.entrySet();
            // Iterating a synchronized map's views requires holding the map's lock, or a
            // concurrent put could break the scan.
            synchronized (fileTimes) {
                for (Map.Entry<File, Long> next : entrySet) {
                    if (fileToDelete == null) {
                        fileToDelete = next.getKey();
                        oldestTime = next.getValue();
                    } else {
                        Long lastModified = next.getValue();
                        if (lastModified < oldestTime) {
                            fileToDelete = next.getKey();
                            oldestTime = lastModified;
                        }
                    }
                }
            }
            // The length is read before deleting because a deleted file reports 0; if the delete
            // fails on a file that still exists, the entry stays tracked.
            length = fileToDelete.length();
            if (fileToDelete.delete() || !fileToDelete.exists()) {
                this.fileTimes.remove(fileToDelete);
            }
            return length;
        }
}
}
