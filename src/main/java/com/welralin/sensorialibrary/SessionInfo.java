/*
 * Identifies one logging session by a random UUID, its creation time in milliseconds and its root
 * folder, all fixed at construction.
 */
package com.welralin.sensorialibrary;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SessionInfo {

    private UUID uuid;
    private long timestamp;

    private File rootFolder;

    public SessionInfo(File rootFolder) {
        this.uuid = UUID.randomUUID();
        this.timestamp = System.currentTimeMillis();
        this.rootFolder = rootFolder;
    }

    public UUID getSessionId() { return uuid; }
    public long getSessionTimestamp() { return timestamp; }
    public File getRootFolder() { return rootFolder; }

    /**
     * Gives the pattern yyyyMMdd-HHmmss in the default time zone, then the UUID string, each
     * followed by a hyphen; one instance always yields the same prefix.
     */
    public String getFilePrefix() { return String.format("%s-%s-", getTimestampStringShort(timestamp), uuid.toString()); }

    private static String getTimestampStringShort(long timestamp)
    {
        // A new formatter per call, since SimpleDateFormat is not safe to share across threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        Date dateTime = new Date(timestamp);
        return dateFormat.format(dateTime);
    }
}
