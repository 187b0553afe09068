/*
 * Gives access to display strings through native methods keyed by the integer IDs declared in
 * TextID, which run from 1 to 10; getText looks a string up by ID and setText supplies one for an
 * ID.
 */
package com.mideria.myIDSecurityLibrary;

final class TextStrings {
    public interface TextID {
        public static final int ExpiresOn = 1;
        public static final int OkButton = 2;
        public static final int CancelButton = 3;
        public static final int AttachCredential = 4;
        public static final int SecurityLibrary = 5;
        public static final int CredentialOptions = 6;
        public static final int CredOptionsName = 7;
        public static final int CredOptionsDefault = 8;
        public static final int CredOptionsReset = 9;
        public static final int MyID = 10;
    };

    public static native String getText(int textID);
    public static native void setText(int textID, String text);
}
