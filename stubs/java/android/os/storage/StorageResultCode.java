package android.os.storage;

/**
 * Stand-in for the platform's hidden storage result codes: the one DiskVolume reads.
 */
public class StorageResultCode {
    public static final int OperationSucceeded = 0;
}
