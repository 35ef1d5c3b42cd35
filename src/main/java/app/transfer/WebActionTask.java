/*
 * Runs one background action chosen by a mode number and answers a ResultCallback. Mode 0 stops
 * the web server and mode 2 starts discovery; both post a result or error runnable to
 * activity.mainHandler. Mode 1 gathers installed apps, falling back to launcher activities and
 * then the shell package list when fewer than 10 are found, sorts them and posts a JSON array. Any
 * other mode, including the 3 set by the two-argument constructor, answers the callback directly
 * and replaces activity.pollTimer with a fresh 500 ms WebActionPoller timer.
 */
package app.transfer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.jalletor.app.MainActivity;

import app.channel.ResultCallback;

import callbacks.CallbackMessage;

import golib.Golib;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebActionTask implements Runnable {
    public final ResultCallback callback;
    /**
     * Selects the branch in run: 0, 1, 2, or anything else for the default poller-start branch.
     */
    public final int mode;
    public final MainActivity activity;

    /**
     * Fixes the mode to 3 so run takes the default branch; WebServerStarter posts this form to
     * mainHandler, so there the callback is answered on that handler's thread.
     */
    public WebActionTask(ResultCallback resultCallback, MainActivity mainActivity) {
        this.mode = 3;
        this.callback = resultCallback;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        ResultCallback callback = this.callback;
        switch (this.mode) {
            case 0: {
                try {
                    // Success and failure are both handed to mainHandler, so the callback is
                    // answered on the handler's thread, not the calling one.
                    Golib.stopWebServer();
                    activity.mainHandler.post(new ResultPoster(callback, 9));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorPoster(callback, e, 8));
                }
                return;
            }
            case 1: {
                // Collect installed apps, falling back to launcher activities and "pm list" when the list looks too short
                Exception error;
                // Failures in the first package query or in building the JSON leave this block
                // through error and reach the single ErrorPoster below, while failures in either
                // fallback are swallowed and keep the current list.
                listing: {
                    PackageManager packageManager;
                    List<ApplicationInfo> apps;
                    try {
                        packageManager = activity.getPackageManager();
                        // Under Android package visibility rules this list can be filtered, and a
                        // result shorter than 10 triggers the fallbacks below.
                        apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                        Log.d("JalleTor", "[AppList] getInstalledApplications returned " + apps.size());
                        if (apps.size() < 10) {
                            try {
                                Intent intent = new Intent("android.intent.action.MAIN")
                                        .addCategory("android.intent.category.LAUNCHER");
                                // One package can declare several launcher activities, so the
                                // results are de-duplicated by package name, keeping the first
                                // occurrence.
                                List<ResolveInfo> resolved = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
                                ArrayList<ApplicationInfo> launcherApps = new ArrayList<>();
                                for (ResolveInfo info : resolved) {
                                    ActivityInfo activityInfo = info.activityInfo;
                                    ApplicationInfo applicationInfo;
                                    if (activityInfo != null) {
                                        applicationInfo = activityInfo.applicationInfo;
                                    } else {
                                        applicationInfo = null;
                                    }
                                    if (applicationInfo != null) {
                                        launcherApps.add(applicationInfo);
                                    }
                                }
                                HashSet<String> seenPackages = new HashSet<>();
                                ArrayList<ApplicationInfo> uniqueApps = new ArrayList<>();
                                for (ApplicationInfo app : launcherApps) {
                                    if (seenPackages.add(app.packageName)) {
                                        uniqueApps.add(app);
                                    }
                                }
                                Log.d("JalleTor", "[AppList] queryIntentActivities returned " + uniqueApps.size());
                                // The launcher list replaces the first result only when strictly
                                // larger; for example 4 installed apps against 12 unique launcher
                                // apps gives 12, while equal counts keep the original list.
                                if (uniqueApps.size() > apps.size()) {
                                    apps = uniqueApps;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                        error = e;
                        break listing;
                    }
                    // This checks the list after the launcher fallback, so the shell query runs
                    // only when both earlier sources stayed under 10.
                    if (apps.size() < 10) {
                        try {
                            // The whole output is read before waitFor, so the process cannot stall
                            // on a full output pipe while this thread waits for it to exit.
                            Process process = Runtime.getRuntime()
                                    .exec(new String[]{"sh", "-c", "pm list packages -3"});
                            String output;
                            try {
                                InputStream inputStream = process.getInputStream();
                                Charset charset = Charsets.UTF_8;
                                InputStreamReader reader = new InputStreamReader(inputStream, charset);
                                output = TextStreamsKt.readText(new BufferedReader(reader, 8192));
                                process.waitFor();
                            } finally {
                                // destroy also closes the process's streams, on success and on error.
                                process.destroy();
                            }
                            // The line sequence is copied into a list; empty output gives an empty
                            // list, and later steps then yield no apps.
                            Iterator lines = StringsKt.lineSequence(output).iterator();
                            Iterable allLines;
                            if (!lines.hasNext()) {
                                allLines = CollectionsKt.emptyList();
                            } else {
                                Object first = lines.next();
                                if (!lines.hasNext()) {
                                    allLines = CollectionsKt.listOf(first);
                                } else {
                                    ArrayList<Object> collected = new ArrayList<>();
                                    collected.add(first);
                                    while (lines.hasNext()) {
                                        collected.add(lines.next());
                                    }
                                    allLines = collected;
                                }
                            }
                            ArrayList<String> packageLines = new ArrayList<>();
                            for (Object line : allLines) {
                                // The prefix test is case-sensitive (ignoreCase is false), so only
                                // lines beginning exactly with "package:" are kept.
                                if (StringsKt.startsWith((String) line, "package:", false)) {
                                    packageLines.add((String) line);
                                }
                            }
                            ArrayList<String> trimmedNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(packageLines, 10));
                            for (String line : packageLines) {
                                String name = line;
                                // Strips the 8-character prefix and surrounding whitespace; for
                                // example "package:com.example.app " becomes "com.example.app".
                                if (name.startsWith("package:")) {
                                    name = name.substring(8);
                                }
                                trimmedNames.add(StringsKt.trim(name).toString());
                            }
                            ArrayList<String> packageNames = new ArrayList<>();
                            for (String name : trimmedNames) {
                                // A bare "package:" line trims to an empty name and is dropped
                                // here.
                                if (name.length() > 0) {
                                    packageNames.add(name);
                                }
                            }
                            ArrayList<ApplicationInfo> thirdPartyApps = new ArrayList<>();
                            for (String name : packageNames) {
                                ApplicationInfo applicationInfo;
                                try {
                                    // Names the package manager cannot resolve throw, so they
                                    // become null and are left out rather than failing the whole
                                    // list.
                                    applicationInfo = packageManager.getApplicationInfo(name, 0);
                                } catch (Exception e) {
                                    applicationInfo = null;
                                }
                                if (applicationInfo != null) {
                                    thirdPartyApps.add(applicationInfo);
                                }
                            }
                            Log.d("JalleTor", "[AppList] pm list packages -3 returned " + thirdPartyApps.size());
                            // As with the launcher fallback, the shell result replaces the list
                            // only if it holds strictly more apps.
                            if (thirdPartyApps.size() > apps.size()) {
                                apps = thirdPartyApps;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        Log.d("JalleTor", "[AppList] final count: " + apps.size());
                        // The sort order comes from AppLabelComparator, built over
                        // AppListComparator(0) and the package manager.
                        AppListComparator nameOrder = new AppListComparator(0);
                        AppLabelComparator comparator = new AppLabelComparator(nameOrder, packageManager);
                        List sorted;
                        // Lists of zero or one app are copied unsorted; larger ones are sorted as
                        // an array copy, so the source list is not changed.
                        if (apps.size() <= 1) {
                            sorted = CollectionsKt.toList(apps);
                        } else {
                            Object[] array = apps.toArray(new Object[0]);
                            if (array.length > 1) {
                                Arrays.sort(array, comparator);
                            }
                            sorted = Arrays.asList(array);
                        }
                        JSONArray result = new JSONArray();
                        for (ApplicationInfo info : (List<ApplicationInfo>) sorted) {
                            String label = packageManager.getApplicationLabel(info).toString();
                            String sourceDir = info.sourceDir;
                            // Apps with no base APK path are left out of the result entirely, not
                            // reported with an empty path.
                            if (sourceDir == null) {
                                continue;
                            }
                            String[] splitSourceDirs = info.splitSourceDirs;
                            boolean hasSplits;
                            if (splitSourceDirs != null && splitSourceDirs.length != 0) {
                                hasSplits = true;
                            } else {
                                hasSplits = false;
                            }
                            long totalSize;
                            try {
                                // apkSize sums the base APK and every split; for example a 10 MB
                                // base with two 2 MB splits reports 14 MB, and an unreadable file
                                // counts as 0.
                                totalSize = new File(sourceDir).length();
                            } catch (Exception e) {
                                totalSize = 0L;
                            }
                            if (hasSplits) {
                                for (String splitDir : splitSourceDirs) {
                                    long splitSize;
                                    try {
                                        splitSize = new File(splitDir).length();
                                    } catch (Exception e) {
                                        splitSize = 0L;
                                    }
                                    totalSize += splitSize;
                                }
                            }
                            // isSystem is set only from the FLAG_SYSTEM bit of the app's flags.
                            boolean isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            JSONObject entry = new JSONObject();
                            entry.put("appName", label);
                            entry.put("packageName", info.packageName);
                            entry.put("apkPath", sourceDir);
                            entry.put("apkSize", totalSize);
                            entry.put("isSystem", isSystem);
                            entry.put("hasSplits", hasSplits);
                            result.put(entry);
                        }
                        // The finished array goes to the callback through mainHandler, as a
                        // CallbackMessage rather than a ResultPoster.
                        activity.mainHandler.post(new CallbackMessage(5, callback, result));
                        return;
                    } catch (Exception e) {
                        error = e;
                    }
                }
                // Reached only after a break or catch above, both of which set error first.
                activity.mainHandler.post(new ErrorPoster(callback, error, 0));
                return;
            }
            case 2: {
                try {
                    Golib.startDiscovery();
                    activity.mainHandler.post(new ResultPoster(callback, 7));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorPoster(callback, e, 6));
                }
                return;
            }
            default: {
                // Report success, then (re)start the periodic web action poller
                callback.success(Boolean.TRUE);
                // Cancelling the previous timer keeps at most one poller running when this branch
                // runs more than once.
                Timer previousTimer = activity.pollTimer;
                if (previousTimer != null) {
                    previousTimer.cancel();
                }
                Log.d("JalleTor", "[WebAction] poller starting...");
                Timer timer = new Timer();
                // The first poll runs after 500 ms and then every 500 ms at a fixed rate, so a
                // delayed run is followed by catch-up runs.
                timer.scheduleAtFixedRate(new WebActionPoller(activity), 500L, 500L);
                // The new timer is stored so the next run of this branch can cancel it.
                activity.pollTimer = timer;
                return;
            }
        }
    }

    /**
     * Takes an explicit mode, unlike the two-argument form, which always selects the poller
     * branch.
     */
    public WebActionTask(MainActivity mainActivity, ResultCallback resultCallback, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.callback = resultCallback;
    }
}
