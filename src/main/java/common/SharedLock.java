package common;

/**
 * Holds a static loop index and a single process-wide monitor object.
 */
public class SharedLock
{
    public static int index;
    public static final Object lock = new Object();
}
