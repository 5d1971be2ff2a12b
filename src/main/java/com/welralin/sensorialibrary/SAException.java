package com.welralin.sensorialibrary;

/**
 * Holder of the checked exceptions thrown by the SDK. Each message says what failed, since callers
 * log and forward getMessage().
 */
public class SAException {

    /**
     * Never instantiated; it only groups the nested exception types.
     */
    private SAException() {
    }

    /**
     * The CRC stored in a configuration storage image does not match its contents.
     */
    public static class CrcFailedException extends Exception {
        public CrcFailedException(byte[] storageBytes) {
            // The message carries the whole image in hex, so the failing bytes can be seen in
            // logs.
            super("CRC check failed for storage " + SAService.ToHexString(storageBytes));
        }
    }

    /**
     * A configuration storage image is missing, too short, or has a bad header or version.
     */
    public static class InvalidStorageException extends Exception {
        public InvalidStorageException(String reason) {
            super("Invalid storage: " + reason);
        }

        public InvalidStorageException(String reason, byte[] storageBytes) {
            // When storageBytes is null the hex dump is left out, rather than printing "null".
            super("Invalid storage: " + reason + (storageBytes == null ? "" : " " + SAService.ToHexString(storageBytes)));
        }
    }

    /**
     * The configuration storage is blank (never formatted).
     */
    public static class UnformattedStorageException extends Exception {
        public UnformattedStorageException() {
            super("Storage is not formatted");
        }
    }

    /**
     * A service was restarted without a context.
     */
    public static class NullContextException extends Exception {
        public NullContextException(SAService service) {
            // The service appears through its toString.
            super("Null context for service " + service);
        }
    }

    /**
     * A service was restarted without a delegate.
     */
    public static class NullSAServiceInterfaceException extends Exception {
        public NullSAServiceInterfaceException(SAService service) {
            // The service appears through its toString.
            super("Null service delegate for service " + service);
        }
    }

    /**
     * A GATT connection change that the SDK does not handle.
     */
    public static class UnmanagedConnectionException extends Exception {
        public UnmanagedConnectionException(int status, int newState) {
            // Status and newState are the raw integers given to onConnectionStateChange.
            super("Unmanaged connection change: status " + status + ", new state " + newState);
        }
    }
}
