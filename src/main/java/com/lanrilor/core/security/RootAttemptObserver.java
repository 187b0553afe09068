package com.lanrilor.core.security;

import app.codec.StringDecoder3;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to observe the system paths and the directories of the PATH variable for changes using
 * {@link RootAttemptFileObserver}.
 */
public class RootAttemptObserver {

    private static final String TAG = "RootAttemptObserver";
    private static final String[] ROOT_PATHS = {"/system", "/system/bin", "/system/xbin", "/system/sbin", "/sbin", "/vendor/bin"};

    private RootAttemptFileObserver[] observers;
    private List<String> watchPaths = buildWatchPaths();

    public RootAttemptObserver() {
        observers = new RootAttemptFileObserver[watchPaths.size()];
    }

    private List<String> buildWatchPaths() {
        try {
            List<String> rootPaths = new LinkedList<>(Arrays.asList(ROOT_PATHS));
            Class<?> systemClass = System.class;
            Method method = systemClass.getMethod(StringDecoder3.decodeSegment("}|\r~\t\u0012", '\u0095', '\u0004'), String.class);
            Object value;
            try {
                value = method.invoke(null, "PATH");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String path = (String) value;

            String[] pathDirs = path.split(":");
            for (String pathDir : pathDirs) {
                if (!rootPaths.contains(pathDir)) {
                    rootPaths.add(pathDir);
                }
            }
            return rootPaths;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void startObserving() {
        for (int i = 0; i < watchPaths.size(); i++) {
            observers[i] = new RootAttemptFileObserver(watchPaths.get(i));
            observers[i].startWatching();
        }
    }

    // Rethrows any throwable, checked or not, unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
