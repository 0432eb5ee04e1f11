package common;

import java.util.HashMap;

/**
 * The lookup cache that AbstractParcel keeps its reflected methods and classes in.
 */
public class LookupMap<K, V> extends HashMap<K, V>
{
}
