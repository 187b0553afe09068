package com.lanrilor.storage.databases;

/**
 * A preference store failure that SecurePreferenceEditor.commit passes on to its caller
 * unwrapped. Unchecked, since SharedPreferences.Editor.commit declares no exceptions.
 */
public class PreferenceException extends RuntimeException {
}
