/*
 * Probes the device for two conditions with best-effort checks that swallow errors and report
 * false. VPN detection looks for an active tun0 or ppp0 interface that has at least one address.
 * Root detection runs five checks in order and stops at the first hit: test-keys build tags, a
 * Superuser APK, an su binary in common directories, a which su lookup, and whether busybox can be
 * launched.
 */
package net.vallara.common.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class DeviceEnvironment {

    public static boolean isVpnActive() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                    // Interfaces that are down or have no addresses are ignored even if named tun0
                    // or ppp0.
                    if (networkInterface.isUp() && networkInterface.getInterfaceAddresses().size() != 0) {
                        if ("tun0".equals(networkInterface.getName()) || "ppp0".equals(networkInterface.getName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public static boolean isRooted() {
        if (hasTestKeys()) {
            return true;
        }

        if (hasSuperuserApk()) {
            return true;
        }

        if (hasSuBinary()) {
            return true;
        }

        if (hasWhichSu()) {
            return true;
        }

        if (hasBusybox()) {
            return true;
        }

        return false;
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuperuserApk() {
        try {
            if (new File("/system/app/Superuser.apk").exists()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static boolean hasSuBinary() {
        // Each directory ends in a slash so that appending su forms the full path; for example,
        // /system/xbin/ plus su gives /system/xbin/su.
        String[] pathsArray = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String paths : pathsArray) {
                if (new File(paths + "su").exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean hasWhichSu() {
        // which prints su's path only when su is found; a run with no output means no su.
        ArrayList<String> execResult = runCommand(new String[]{"/system/xbin/which", "su"});
        if (execResult != null && !execResult.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any launch of busybox counts as a hit, whatever it prints, since runCommand returns null
     * only when exec itself fails; an empty list still gives true.
     */
    private static synchronized boolean hasBusybox() {
        try {
            ArrayList<String> execResult = runCommand(new String[]{"busybox", "df"});

            if (execResult != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.info("AcbNetUtils", "Unexpected error - Here is what I know: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs the command and collects its standard output line by line, returning null only when the
     * process can't be started. A read error keeps the lines read so far. Reading blocks until the
     * process closes its output.
     */
    private static ArrayList<String> runCommand(String[] command) {
        ArrayList<String> output = new ArrayList<>();
        Process process;

        try {
            process = Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            return null;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

        try {
            String line;
            while ((line = in.readLine()) != null) {
                output.add(line);
            }
        } catch (Exception e) {
            // Exception reading from InputStreamReader
            e.printStackTrace();
        } finally {
            // destroy also closes the process's streams.
            process.destroy();
        }

        return output;
    }
}
