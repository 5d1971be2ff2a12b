package com.welralin.sensorialibrary;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * @ingroup sensorialibrary
 *
 * @brief This class provides an interface to write processed data to a log file
 *
 */
public class SAProcessedDataLogger
{
    /**
     * This tag is used for both console and error logging.
     */
    private static final String tag = "SDK/ProcessedDataLogger";

    // by default, logs are disabled
    private static boolean rawDataLoggersEnabled = false;

    // Logger that refers to a specific log
    private boolean mRawDataLoggerEnabled = false;

    /**
     * This switch is global for all instances. Turning it off later also stops writes from loggers
     * that were already enabled.
     */
    public static void enableDataLoggers(boolean enableLoggers)
    {
        rawDataLoggersEnabled = enableLoggers;
    }

    public static boolean areDataLoggersEnabled()
    {
        return rawDataLoggersEnabled;
    }

    /**
     * Private default constructor.
     */
    private SAProcessedDataLogger()
    {
        // reject default constructor
    }

    /**
     * Constructor for logging processed data (not raw packets).
     *
     * @param logName Filename of the log.
     * @param msgHeaders Header line written at the top of the log.
     */
    public SAProcessedDataLogger(String logName, String msgHeaders)
    {

        // On invalid input, or when logging is disabled at construction, the instance stays
        // permanently disabled. Enabling the global switch afterwards does not revive it.
        if (logName == null || msgHeaders == null)
        {
            WelralinSdk.SdkLog(Log.ERROR, tag,"Invalid parameters");
            return;
        }

        // rejects when not enabled
        if (!rawDataLoggersEnabled)
        {
            WelralinSdk.SdkLog(Log.ERROR, tag,"Raw data logs are not enabled or allowed by user, no log will be created for " + logName);
            return;
        }

        // A null session id guarantees that the first logged line opens a file for the current
        // session.
        mSessionId = null;
        mLogName = logName;
        mHeaders = msgHeaders;
        mRawDataLoggerEnabled = true;
    }

    private UUID mSessionId;
    private SADevice mDevice;
    private String mLogName;
    private File mRootFile;
    private File mLogFile;
    private String mHeaders;

    /**
     * Write header to log file (first line).
     *
     * @param sessionStart Timestamp of the start of the user session.
     */
    private void writeHeaders(long sessionStart) throws IOException
    {
        BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true));

        // add header only
        buf.append(mHeaders);
        buf.newLine();

        buf.close();
    }

    /*
    * Creates the log file for the current session (only if logging is enabled
    * and a session is started) and appends the given line to it.
     */

    // TODO this is shared with other process data logs, maybe make tag vs log filename
    public void logDataPoint(String logThis)
    {

        try
        {
            //print info to console
            WelralinSdk.SdkLog(Log.VERBOSE, tag,String.format("Log: %s, Raw Data: %s", mLogName, logThis));

            if (!rawDataLoggersEnabled)
                return;

            if (!mRawDataLoggerEnabled)
                return;

            // check if we have a session by monitor new session
            SessionInfo sessionInfo = WelralinSdk.getSessionInfo();
            if (sessionInfo == null)
            {
                return;
            }

            // create certain log files lazy and appends lines to them
            if (!sessionInfo.getSessionId().equals(mSessionId))
            {
                try
                {
                    // if session id has changed (new session) re-open a file descriptor and set file paths
                    mSessionId = sessionInfo.getSessionId();
                    mRootFile = sessionInfo.getRootFolder();
                    mLogFile = new File(mRootFile, String.format(Locale.US, "%s%s.csv", sessionInfo.getFilePrefix(), mLogName));

                    // reject if log already exists on path, no write no overwrite
                    // TODO redo naming of log to overwrite it copy if it exists
                    if (mLogFile.exists())
                    {
                        WelralinSdk.SdkLog(Log.ERROR, tag,"Log already exists "+ mLogName);

                        // this happens when we join an existing session, disable log
                        // TODO fix if a new session is made...
                        mRawDataLoggerEnabled = false;
                        return;
                    }

                    // if does not exist, then create it
                    mLogFile.createNewFile();

                    // this should be triggered only at the first line
                    writeHeaders(sessionInfo.getSessionTimestamp());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // getCanonicalPath can itself throw IOException. The outer catch handles that,
                    // but the logger then stays enabled with mSessionId already updated.
                    WelralinSdk.SdkLog(Log.ERROR, tag, "Error creating/writing to log file " + mLogFile.getCanonicalPath());
                    // disable this data logger if any error while creating files occurs
                    mRawDataLoggerEnabled = false;

                    return;
                }
            }

            // reaching here means writing to file is ready, as headers must have been written correctly
            BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true));

            // add new line with data
            buf.append(logThis);
            buf.newLine();

            buf.flush();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            WelralinSdk.SdkLog(Log.ERROR, tag, "Error during IO operation: " + e.getMessage());
        }
    }
}
