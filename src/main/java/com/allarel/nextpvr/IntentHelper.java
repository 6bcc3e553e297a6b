/*
 * Lazily created, process-wide map for handing objects between screens by string key; values stay
 * until they are overwritten or clear is called.
 */
package com.allarel.nextpvr;

import java.util.Hashtable;

public class IntentHelper {
    private static IntentHelper _instance;
    private Hashtable<String, Object> _hash = new Hashtable<>();

    private IntentHelper() {
    }

    private static IntentHelper getInstance() {
        if (_instance == null) {
            _instance = new IntentHelper();
        }
        return _instance;
    }

    public static void addObjectForKey(Object object, String key) {
        // Hashtable rejects null keys and values with a NullPointerException, and an unknown key
        // reads back as null.
        getInstance()._hash.put(key, object);
    }

    public static Object getObjectForKey(String key) {
        return getInstance()._hash.get(key);
    }

    public static void clear() {
        getInstance()._hash = new Hashtable<>();
    }
}
