package com.welralin.sensorialibrary;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * @internal
 *
 * @brief This class provides an interface to write raw data to a log file
 *
 */
class SARawDataLogger
{
    private static final String tag = "SDK/RawDataLogger";

    // by default, logs are disabled
    private static boolean rawDataLoggersEnabled = false;

    // Logger that refers to a specific device
    private boolean mRawDataLoggerEnabled = false;

    /**
     * This switch is global and is checked again on every write, not only at construction.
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
     * Raw data logger with formatted path and name
     *
     * @param device Device whose data is logged. This is required.
     * @param logName Filename of the log. This is required.
     */
    public SARawDataLogger(SADevice device, String logName)
    {

        if (logName == null || device == null)
        {
            WelralinSdk.SdkLog(Log.ERROR, tag,"Invalid parameters");
            return;
        }

        // initialize device reference
        mDevice = device;

        // rejects when not enabled
        if (!rawDataLoggersEnabled)
        {
            WelralinSdk.SdkLog(Log.ERROR, tag,"Raw data logs are not enabled or allowed by user, no log will be created for " + logName);
            return;
        }

        // A null session forces the file to be opened on the first data point.
        mSessionId = null;
        mLogName = logName;
        mRawDataLoggerEnabled = true;
    }

    private UUID mSessionId;
    private SADevice mDevice;
    private String mLogName;
    private File mRootFile;
    private File mLogFile;

    /**
     * Write header to log file (first line).
     *
     * @param sessionStart Timestamp of the start of the user session.
     * @param samplingRate uses int because of the SADataPoint.getNominalSamplingRate() return value being int
     */
    private void writeHeaders(long sessionStart, int samplingRate) throws IOException
    {
        BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true));

        // Raw data headers first
        buf.append(SADataPoint.getRawDataHeaders());
        buf.newLine();

        buf.append("WelralinRawDataFormat: 3.0");
        buf.newLine();

        // TODO firmware revision format
        buf.append("FirmwareRevision: N/A");
        buf.newLine();

        buf.append("DeviceName: "+mDevice.deviceName);
        buf.newLine();

        // TODO serial number
        buf.append("SerialNumber: N/A");
        buf.newLine();

        // TODO location, where the sensor is connected
        buf.append("Location: N/A");
        buf.newLine();

        // TODO possibly change to UTC notation
        buf.append("Start: "+ getTimestampString(sessionStart));
        buf.newLine();

        // The rate comes from the first data point logged in the session, not from later ones.
        buf.append("SamplingFrequency: "+samplingRate);
        buf.newLine();

        // TODO external sensor data

        // Headers ends with raw data headers again
        buf.append(SADataPoint.getRawDataHeaders());
        buf.newLine();

        buf.close();
    }

    /*
    * Creates the log file for the current session (only if logging is enabled
    * and a session is started) and appends the data point's raw data string to it.
     */
    public void logDataPoint(SADataPoint dataPoint)
    {
        try
        {
            // Raw data is formatted before the enabled checks, so a null dataPoint throws even
            // when logging is off.
            String rawData = dataPoint.toRawDataString();

            //print info to console
            WelralinSdk.SdkLog(Log.VERBOSE, tag,String.format("Device: %s, Raw Data: %s", mDevice.deviceName, rawData));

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
                    // The file name is the session prefix plus the log name with a .csv extension,
                    // inside the session root folder.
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
                    writeHeaders(sessionInfo.getSessionTimestamp(), dataPoint.getNominalSamplingRate());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // getCanonicalPath may throw here. The outer catch then handles it, while the
                    // logger stays enabled for the same session id.
                    WelralinSdk.SdkLog(Log.ERROR, tag, "Error creating/writing to log file " + mLogFile.getCanonicalPath());
                    // disable this data logger if any error while creating files occurs
                    mRawDataLoggerEnabled = false;

                    return;
                }
            }

            // reaching here means writing to file is ready, as headers must have been written correctly
            BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true));

            // add new line with data
            buf.append(rawData);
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

    // formats a timestamp for the log header (local time)
    private static String getTimestampString(long now)
    {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // output is in the device's local time zone, e.g. 2020-01-31 13:05:09.042.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        Date dateTime = new Date(now);
        return dateFormat.format(dateTime);
    }
}
