package common;

/**
 * Holds a static counter and a single process-wide monitor object.
 */
public class SharedLock
{
    public static int count;
    public static final Object lock = new Object();
}
