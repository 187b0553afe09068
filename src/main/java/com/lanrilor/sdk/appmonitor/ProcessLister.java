package com.lanrilor.sdk.appmonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanrilor.io.FileUtils;
import com.lanrilor.util.IoUtils;
import com.lanrilor.util.LineIterator;

import app.codec.StringDecoder3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple class for listing Process ID and valid bundle ID.
 */
class ProcessLister implements AppsMonitorImpl.ProcessSource {
    private static final String ZYGOTE_PPID_ERROR_MSG = "Zygote proc stat file: PPID field has illegal format";
    private static final String STAT_AFTER_PPID_MSG = "Stat file has wrong format after parent PID";
    private static final String STAT_BEFORE_PPID_MSG = "Stat file has wrong format before parent PID";

    private static final String UID_PREFIX = "Uid:";
    private final Context context;

    ProcessLister(Context context) {
        if (context == null) throw new IllegalArgumentException("\"context\" is null");

        this.context = context;
    }

    private Map<String, String> getPackageUids() {
        Map<String, String> results = new HashMap<>();
        PackageManager manager = context.getPackageManager();

        for (PackageInfo packageInfo : manager.getInstalledPackages(0)) {
            try {
                ApplicationInfo info = manager.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
                results.put(packageInfo.packageName, String.valueOf(info.uid));
            } catch (PackageManager.NameNotFoundException failure) {
                continue;
            }
        }

        return results;
    }

    private HashSet<String> getProcessPackages() {
        HashSet<String> packages = new HashSet<>();
        Map<String, String> uids = getPackageUids();

        for (String pid : listProcDirs()) {
            String uidLine = null;

            try {
                uidLine = readUidLine(buildStatusPath(pid));
            } catch (Exception ignored) {
            }

            // the process may have exited or have no Uid line
            if (uidLine == null) continue;

            int start = uidLine.indexOf(UID_PREFIX + "\t") + UID_PREFIX.length() + 1;
            int end = uidLine.indexOf('\t', start);

            String uid = uidLine.substring(start, end);

            for (Map.Entry<String, String> entry : uids.entrySet()) {
                if (uid.contentEquals(entry.getValue())) {
                    packages.add(entry.getKey());
                    break;
                }
            }
        }

        return packages;
    }

    private HashSet<String> getRunningProcessNames() {
        HashSet<String> processes = new HashSet<>();
        List<ActivityManager.RunningAppProcessInfo> tasks = getRunningAppProcesses(); // need to get the task list from system

        // on idle system, returned task list may be null
        if (tasks != null) {
            for (ActivityManager.RunningAppProcessInfo task : tasks) {
                processes.add(task.processName);
            }
        }
        return processes;
    }

    private List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        return manager.getRunningAppProcesses();
    }

    private String buildStatusPath(String pid) {
        return "/proc/" + pid + "/status";
    }

    private String readUidLine(String path) throws Exception {
        LineIterator reader = null;

        try {
            reader = new LineIterator(new BufferedReader(new FileReader(path)));

            while (reader.hasNext()) {
                String line = reader.next();

                if (line.contains(UID_PREFIX)) {
                    return line;
                }
            }
        } finally {
            if (reader != null) IoUtils.closeQuietly(reader);
        }

        return null;
    }

    private HashSet<String> getUidsForPackages(Set<String> packageNames) {
        HashSet<String> processes = new HashSet<>();
        PackageManager packageManager = context.getPackageManager();

        // Translate bundle ids into uids
        for (String packageName : packageNames) {
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                String uid = String.valueOf(appInfo.uid);
                processes.add(uid);

            } catch (PackageManager.NameNotFoundException nameNotFound) {
                String message;
                message = "Package " + packageName + " not found!";
                // Do nothing
            }
        }

        return processes;
    }

    // lets see if this is a decimal number- if not, we don't care since stuff like self and net can live here
    public static boolean isDecimal(String number) {
        return isDigitsInRadix(number, 10);
    }

    public static boolean isDigitsInRadix(String number, int radix) {
        if (number.isEmpty())
            return false;

        for (int index = 0; index < number.length(); ++index) {
            // we allow for a leading hyphen
            if (index == 0 && number.charAt(index) == '-') {
                if (number.length() == 1)
                    return false;
                continue;
            }

            // don't allow anything else which isn't a digit in the required radix
            if (Character.digit(number.charAt(index), radix) < 0)
                return false;
        }

        return true;
    }

    @Override
    public Set<String> getRunningApps() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
            getProcessPackages() : getRunningProcessNames();
    }

    @Override
    public String getTaskPath() {
        return "/proc/" + getParentPid() + "/task";
    }

    @Override
    public boolean isAnyRunning(HashSet<String> packageNames) {
        HashSet<String> processes = getUidsForPackages(packageNames);
        String[] pids = listProcDirs();

        if (pids == null)
            return false;

        // Ownership of processes is tied to UIDs so do searches by uids
        for (String pid : pids) {
            String uidLine = null;

            try {
                uidLine = readUidLine(buildStatusPath(pid));
            } catch (Exception ignored) {
            }

            if (uidLine != null) {
                int uidLen = UID_PREFIX.length() + 1;
                int startPos = uidLine.indexOf(UID_PREFIX + "\t") + uidLen;
                int endPos = uidLine.indexOf('\t', startPos);
                String uid = uidLine.substring(startPos, endPos);

                if (processes.contains(uid)) return true;
            }
        }

        return false;
    }

    /**
     * Reads the parent PID of the current process from its stat file.
     *
     * @return parent pid
     */
    protected int getParentPid() {
        String stat;
        int parentPid;

        try {
            stat = FileUtils.readFirstLine(getStatPath());
            int pos = 0;

            /**
             * tokens [1..3] are before Parent PID
             * tokens [4] is Parent PID
             * we parse up to 4 tokens and than stop
             *
             * example of the file content:
             * 1820 (cmd) S 29227 1820 29227 0 29540 1077952832 1016 0 0 0 1 0 0 0 20 0 7 0 21622543 260148
             * 224 2147483647 1150869504 1 1 0 0 0 0 80773 16386 0 0 0 18 0 0 1329 36190 48 0 0 0 0 0 0 0 0
             * 0 0
             */
            int tokens = 3;
            // go to 4th space
            do {
                pos = stat.indexOf(' ', pos);
                if (pos < 0) throw new IllegalStateException(STAT_BEFORE_PPID_MSG);
                pos++;
            } while (--tokens > 0);

            int endPos = stat.indexOf(' ', pos);
            if (endPos < 0) throw new IllegalStateException(STAT_AFTER_PPID_MSG);

            parentPid = Integer.valueOf(stat.substring(pos, endPos));
        } catch (IOException e) {
            throw new IllegalStateException("Can't read stat file", e);
        } catch (NumberFormatException e) {
            throw new IllegalStateException(ZYGOTE_PPID_ERROR_MSG, e);
        }

        return parentPid;
    }

    protected String[] listProcDirs() {
        return new File("/proc").list((dir, filename) -> {
            try {
                File file = new File(dir, filename);
                // the File method is resolved by name at runtime
                Method method = File.class.getMethod(StringDecoder3.decodeSegment("/8\b,4&#3-/5", '\u001d', '\u0003'));
                Object result;
                try {
                    result = method.invoke(file);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                return (Boolean) result && isDecimal(filename);
            } catch (Throwable failure) {
                throw sneakyThrow(failure);
            }
        });
    }

    protected String getStatPath() {
        return "/proc/" + android.os.Process.myPid() + "/stat";
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
