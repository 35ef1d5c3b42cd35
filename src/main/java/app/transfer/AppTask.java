/*
 * Runs one background job chosen by kind and hands its outcome to a ResultCallback by posting a
 * runnable to the activity's main thread rather than returning it. The run method switches on
 * kind. Some branches pass path to a Golib call; others build base64 thumbnails of a video, an
 * image or an installed app's icon, or read label, icon, package and version from an APK or XAPK
 * archive. Others write launcher app details and icons to a directory, or install the APKs of an
 * XAPK through a PackageInstaller session. Each outcome is posted with its own number to
 * ResultCallbackTask, ResultPoster, ErrorPoster, ResultJoiner or CallbackMessage.
 */
package app.transfer;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import app.channel.ResultCallback;
import app.receiver.InstallReceiver;

import callbacks.CallbackMessage;

import com.jalletor.app.MainActivity;

import golib.Golib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All four fields are final and set by either constructor, so a task's job, target and callback
 * cannot change after it is built.
 */
public final class AppTask implements Runnable {
   /**
    * Selects the branch taken in run: values 0 to 9 each have their own case, and any other value
    * falls through to the device probe in the default branch.
    */
   public final int kind;
   public final MainActivity activity;
   /**
    * Read differently per kind: a file path for thumbnails, archives and XAPK installs, a package
    * name for kind 3, an output directory for kind 5, and a plain argument for the Golib calls.
    */
   public final String path;
   public final ResultCallback callback;

   public AppTask(MainActivity activity, String path, ResultCallback callback, int kind) {
      super();
      this.kind = kind;
      this.activity = activity;
      this.path = path;
      this.callback = callback;
   }

   /**
    * Same as the other constructor with path and activity in swapped positions; both leave the
    * task in the same state.
    */
   public AppTask(String path, MainActivity activity, ResultCallback callback, int kind) {
      this.kind = kind;
      this.path = path;
      this.activity = activity;
      this.callback = callback;
   }

    /**
     * Installs every .apk entry of the XAPK at path as one multi-APK session: it checks the
     * install permission, extracts the entries to a cache directory, writes them all into a new
     * PackageInstaller session and commits it with a broadcast PendingIntent. It then posts
     * success as soon as the commit is handed off; the final install status arrives later through
     * the InstallReceiver registered for this session. Any exception posts an error carrying that
     * exception.
     */
    private void installXapk() {
        MainActivity activity = this.activity;
        ResultCallback callback = this.callback;
        String xapkPath = this.path;
        ZipFile zip = null;
        PackageInstaller.Session session = null;
        try {
            // From API 26 the app must be allowed to request installs; without it the exception
            // message NEED_PERMISSION reaches the error callback before any file is touched.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                throw new Exception("NEED_PERMISSION");
            }

            // Collect the APK entries of the XAPK
            File xapkFile = new File(xapkPath);
            zip = new ZipFile(xapkFile);
            List<? extends ZipEntry> entries = Collections.list(zip.entries());

            List<ZipEntry> apkEntries = new ArrayList<>();
            for (ZipEntry e : entries) {
               // Only file entries ending in .apk (case-sensitive) are installed; manifest.json,
               // icons and other data in the archive are ignored.
               if (StringsKt.endsWith(e.getName(), ".apk", false) && !e.isDirectory()) {
                  apkEntries.add(e);
               }
            }

            // Extract to an app-private temp dir, clearing what an earlier run left there
            File tempDir = new File(activity.getCacheDir(), "_xapk_install");
            if (tempDir.exists()) {
               boolean deleted = true;
               // Bottom-up order deletes files before their directories, so each directory is
               // already empty when its own delete runs, ending with tempDir itself, which mkdirs
               // then recreates.
               for (Iterator<File> files = FilesKt.walk(tempDir, FileWalkDirection.BOTTOM_UP).iterator(); files.hasNext(); ) {
                  File f = files.next();
                  deleted = (f.delete() || !f.exists()) && deleted;
               }
            }
            tempDir.mkdirs();

            List<File> extractedApks = new ArrayList<>();
            // The trailing separator makes the prefix test below match only paths inside tempDir,
            // not a sibling such as _xapk_install2.
            String tempDirPrefix = tempDir.getCanonicalPath() + File.separator;
            for (ZipEntry entry : apkEntries) {
               File outFile = new File(tempDir, entry.getName());
               // Canonical paths resolve .. segments, so an entry named ../x.apk resolves outside
               // tempDir and stops the whole install before anything is written for it.
               if (!outFile.getCanonicalPath().startsWith(tempDirPrefix)) {
                  throw new Exception("Invalid XAPK entry: " + entry.getName());
               }
               try (InputStream is = zip.getInputStream(entry);
                    FileOutputStream out = new FileOutputStream(outFile)) {
                  ByteStreamsKt.copyTo(is, out, 8192);
               }
               extractedApks.add(outFile);
            }
            zip.close();
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            // Set the total size for the multi-APK session
            long totalSize = 0;
            // File.length gives each extracted size in bytes; for example, APKs of 30 MB and 2 MB
            // give a session size of 32 MB.
            for (File f : extractedApks) totalSize += f.length();
            params.setSize(totalSize);

            if (Build.VERSION.SDK_INT >= 31) {
               // From API 31 this asks the installer to skip the confirmation prompt where the
               // platform allows it; otherwise the user is still asked.
               params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }

            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);

            // Write ALL APKs into the session
            for (File f : extractedApks) {
               // Each APK is written under its own file name with offset 0 and its exact length,
               // and fsync flushes it before the stream closes.
               try (OutputStream out = session.openWrite(f.getName(), 0, f.length())) {
                  try (FileInputStream in = new FileInputStream(f)) {
                     ByteStreamsKt.copyTo(in, out, 8192);
                  }
                  session.fsync(out);
               }
            }

            // Appending the session id makes the action unique per session, so the receiver
            // registered below only matches status broadcasts for this install.
            final String action = "com.jalletor.app.INSTALL_STATUS_" + sessionId;

            // The receiver must be registered before commit so that it is listening when the
            // installer sends the status broadcast.
            InstallReceiver receiver = new InstallReceiver(activity, 2);
            // From API 33 registration goes through the RECEIVER_NOT_EXPORTED form instead of
            // the plain call.
            if (Build.VERSION.SDK_INT >= 33) {
               activity.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            } else {
               activity.registerReceiver(receiver, new IntentFilter(action));
            }

            // setPackage limits the status broadcast to this app's own package.
            Intent statusIntent = new Intent(action)
               .setPackage(activity.getPackageName());

            // Using the session id as request code keeps PendingIntents of different sessions
            // apart; the mutable flag lets the installer add its status extras to the intent it
            // sends.
            PendingIntent pi = PendingIntent.getBroadcast(
               activity, sessionId, statusIntent,
               PendingIntent.FLAG_UPDATE_CURRENT |
               PendingIntent.FLAG_MUTABLE
            );

            session.commit(pi.getIntentSender());
            session.close();

            Log.d("JalleTor", "[XAPK] session committed, " + extractedApks.size() + " APKs, waiting for user action...");

            // Success here only means the session was committed; the install result itself is
            // handled by the receiver.
            activity.mainHandler.post(new ResultPoster(callback, 8));
        } catch (Exception e) {
            Log.e("JalleTor", "[XAPK] install error: " + e.getMessage());
            // A failed install closes the archive and abandons its uncommitted session.
            if (zip != null) try { zip.close(); } catch (Exception ignored) {}
            if (session != null) session.abandon();
            activity.mainHandler.post(new ErrorPoster(callback, e, 7));
        }
    }

    /**
     * Dispatches on kind and runs the chosen job on the calling thread; every branch posts its
     * outcome to the callback rather than returning it, and each outcome carries its own number.
     */
    @Override
    public void run() {
        MainActivity activity = this.activity;
        String path = this.path;
        ResultCallback callback = this.callback;
        int kind = this.kind;
        switch (kind) {
            case 0: {
                try {
                    // path is passed unchanged to the relay test; the returned string is forwarded
                    // as the result.
                    String relayResult = Golib.testRelay(path);
                    activity.mainHandler.post(new ResultCallbackTask(callback, relayResult, 2));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorPoster(callback, e, 5));
                }
                return;
            }
            case 1: {
                // Tries three sources in turn and stops at the first that yields a bitmap,
                // swallowing the failure of each so the next one still runs.
                Bitmap result = null;

                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        // Takes the sync frame closest to time 0, which is usually the first
                        // keyframe of the video.
                        result = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } finally {
                        // The retriever is released even when setDataSource or frame extraction
                        // throws.
                        try { retriever.release(); } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}

                if (result == null) {
                    try {
                        // API 29 added the File and Size overload; older versions use the path
                        // overload with MINI_KIND.
                        if (Build.VERSION.SDK_INT >= 29) {
                            result = ThumbnailUtils.createVideoThumbnail(
                                new File(path), new Size(200, 200), null);
                        } else {
                            result = ThumbnailUtils.createVideoThumbnail(
                                path, MediaStore.Video.Thumbnails.MINI_KIND);
                        }
                    } catch (Exception ignored) {}
                }

                // Last resort, only on API 29 and above: the video's row is found in MediaStore by
                // its absolute path in the DATA column and its thumbnail is loaded through the
                // content URI.
                if (result == null && Build.VERSION.SDK_INT >= 29) {
                    try {
                        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        try (Cursor cursor = activity.getContentResolver().query(
                            collection,
                            new String[]{ MediaStore.Video.Media._ID },
                            MediaStore.Video.Media.DATA + "=?",
                            new String[]{ new File(path).getAbsolutePath() },
                            null
                        )) {
                            if (cursor != null && cursor.moveToFirst()) {
                                long id = cursor.getLong(0);
                                Uri videoUri = ContentUris.withAppendedId(collection, id);
                                result = activity.getContentResolver().loadThumbnail(videoUri, new Size(200, 200), null);
                            }
                        }
                    } catch (Exception ignored) {}
                }

                if (result != null) {
                    try {
                        // Only images wider than 200 px are shrunk, keeping the aspect ratio; for
                        // example 640 x 360 gives 200 x (360 x 200 / 640) = 200 x 112, the 112.5
                        // truncated by the int cast.
                        if (result.getWidth() > 200) {
                            int tw = 200;
                            int th = (int) (result.getHeight() * 200.0 / result.getWidth());
                            Bitmap scaled = Bitmap.createScaledBitmap(result, tw, th, true);
                            // createScaledBitmap can return the same bitmap when no scaling is
                            // needed, so the source is recycled only when a new bitmap was made.
                            if (scaled != result) result.recycle();
                            result = scaled;
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The frame is sent as a JPEG at quality 70 in base64 without line breaks,
                        // so it fits in a single string.
                        result.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        result.recycle();
                        activity.mainHandler.post(new ResultCallbackTask(callback, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), 6));
                    } catch (Exception ignored) {
                        activity.mainHandler.post(new ResultPoster(callback, 15));
                    }
                } else {
                    try {
                        // No source produced a frame, so a no-thumbnail outcome is posted.
                        activity.mainHandler.post(new ResultPoster(callback, 14));
                    } catch (Exception ignored) {
                        activity.mainHandler.post(new ResultPoster(callback, 15));
                    }
                }
                return;
            }
            case 2: {
                try {
                    // First pass reads only the image's dimensions without allocating pixels; the
                    // second decodes at the reduced sample size.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // If the file cannot be decoded the bounds stay negative, the loop below does
                    // not run and sampleSize stays 1; the second decode then yields null and the
                    // null branch posts its outcome.
                    int maxSide = Math.max(options.outWidth, options.outHeight);
                    // Halve until the longer side is at most 400 px
                    int sampleSize = 1;
                    while (maxSide / sampleSize > 400) sampleSize *= 2;
                    // Powers of two because the decoder works best with them; for example a 3000 x
                    // 2000 photo gives 3000, 1500, 750 and 375, stopping at sampleSize 8 and a 375
                    // x 250 thumbnail.
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    Bitmap thumb = BitmapFactory.decodeFile(path, options);
                    if (thumb != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Encoded as JPEG at quality 75, then sent as base64 without line breaks.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 75, out);
                        thumb.recycle();
                        activity.mainHandler.post(new ResultCallbackTask(callback, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), 3));
                    } else {
                        activity.mainHandler.post(new ResultPoster(callback, 5));
                    }
                } catch (Exception e) {
                    activity.mainHandler.post(new ResultPoster(callback, 6));
                }
                return;
            }
            case 3: {
                try {
                    PackageManager pm = activity.getPackageManager();
                    // Here path is a package name of an installed app; an unknown name throws and
                    // falls to the catch below.
                    ApplicationInfo appInfo = pm.getApplicationInfo(path, 0);
                    Drawable iconDrawable = pm.getApplicationIcon(appInfo);
                    Bitmap iconBitmap = activity.drawableToScaledBitmap(iconDrawable, 48);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The icon is drawn to a 48 px bitmap by the activity's helper; PNG is
                    // lossless, so the quality argument has no effect.
                    iconBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                    iconBitmap.recycle();
                    activity.mainHandler.post(new ResultCallbackTask(callback, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), 0));
                } catch (Exception ignored) {
                    activity.mainHandler.post(new ResultPoster(callback, 0));
                }
                return;
            }
            case 4: {
                ZipFile zip = null;
                try {
                    PackageManager pm = activity.getPackageManager();
                    // The extension test is case-insensitive via the root-locale lowercase;
                    // everything not ending in .xapk is read as a plain APK.
                    boolean isXapk = StringsKt.endsWith(path.toLowerCase(Locale.ROOT), ".xapk", false);
                    Handler mainHandler = activity.mainHandler;
                    if (!isXapk) {
                        // Regular APK
                        PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                        if (pi != null && pi.applicationInfo != null) {
                            pi.applicationInfo.sourceDir = path;
                            pi.applicationInfo.publicSourceDir = path;
                        }
                        // A missing package info or application info leaves the label empty
                        // instead of null.
                        String label = pi != null && pi.applicationInfo != null
                            ? pm.getApplicationLabel(pi.applicationInfo).toString() : null;
                        if (label == null) {
                           label = "";
                        }

                        if (pi != null) {
                           Drawable icon = pi.applicationInfo != null ? pm.getApplicationIcon(pi.applicationInfo) : null;
                           // The icon stays an empty string when the archive has no application
                           // info or icon.
                           Ref.ObjectRef<String> iconRef = new Ref.ObjectRef<>();
                           iconRef.element = "";
                           if (icon != null) {
                              Bitmap bmp = activity.drawableToScaledBitmap(icon, 48);
                              ByteArrayOutputStream os = new ByteArrayOutputStream();
                              bmp.compress(Bitmap.CompressFormat.PNG, 80, os);
                              bmp.recycle();
                              iconRef.element = Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
                           }

                           String pkg = pi.packageName != null ? pi.packageName : "";
                           String ver = pi.versionName != null ? pi.versionName : "";
                           String code;
                           // From API 28 the long version code (which includes the major part) is
                           // used; older versions read the int versionCode field.
                           if (Build.VERSION.SDK_INT >= 28) {
                              code = String.valueOf(pi.getLongVersionCode());
                           } else {
                              code = String.valueOf(pi.versionCode);
                           }

                           mainHandler.post(new ResultJoiner(callback, label, iconRef, pkg, ver, code));
                        } else {
                           // The file could not be parsed as a package archive, so a distinct
                           // not-a-package outcome is posted.
                           mainHandler.post(new ResultPoster(callback, 11));
                        }
                    } else {
                        // XAPK — read metadata from manifest.json
                        zip = new ZipFile(new File(path));
                        Ref.ObjectRef<String> labelRef0 = new Ref.ObjectRef<>();
                        labelRef0.element = "";
                        Ref.ObjectRef<String> iconRef = new Ref.ObjectRef<>();
                        iconRef.element = "";

                        // Metadata is gathered field by field, each defaulting to an empty string:
                        // label, icon, package and version come from manifest.json and icon.png
                        // when present, falling back to parsing base.apk.
                        ZipEntry manifestEntry = zip.getEntry("manifest.json");
                        if (manifestEntry != null) {
                           BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(manifestEntry), Charsets.UTF_8), 8192);
                           String json = TextStreamsKt.readText(reader);
                           JSONObject obj = new JSONObject(json);
                           // optString returns the default when appName is absent, so a manifest
                           // without it still leads to the base.apk fallback below.
                           labelRef0.element = obj.optString("appName", "");
                        }

                        ZipEntry iconEntry = zip.getEntry("icon.png");
                        if (iconEntry != null) {
                           InputStream is = zip.getInputStream(iconEntry);
                           byte[] iconBytes = ByteStreamsKt.readBytes(is);
                           // icon.png bytes are sent as stored, in base64, with no decoding or
                           // rescaling.
                           iconRef.element = Base64.encodeToString(iconBytes, Base64.NO_WRAP);
                        }

                        // If the label is still empty, read it from base.apk inside the XAPK
                        if (labelRef0.element.length() == 0) {
                            ZipEntry baseEntry = zip.getEntry("base.apk");
                            if (baseEntry != null) {
                                // base.apk is copied to a cache file because getPackageArchiveInfo
                                // needs a real file path, and the copy is deleted once its label
                                // has been read.
                                File tempDir = new File(activity.getCacheDir(), "_xapk_tmp");
                                tempDir.mkdirs();
                                File tempBase = new File(tempDir, "base.apk");
                                try (InputStream in = zip.getInputStream(baseEntry);
                                     FileOutputStream os = new FileOutputStream(tempBase)) {
                                   ByteStreamsKt.copyTo(in, os, 8192);
                                }
                                PackageInfo basePi = pm.getPackageArchiveInfo(tempBase.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                                if (basePi != null && basePi.applicationInfo != null) {
                                    basePi.applicationInfo.sourceDir = tempBase.getAbsolutePath();
                                    basePi.applicationInfo.publicSourceDir = tempBase.getAbsolutePath();
                                    labelRef0.element = pm.getApplicationLabel(basePi.applicationInfo).toString();
                                }
                                tempBase.delete();
                            }
                        }

                        // Extract package name from manifest.json or base.apk
                        Ref.ObjectRef<String> pkgRef0 = new Ref.ObjectRef<>();
                        pkgRef0.element = "";
                        if (manifestEntry != null) {
                           // manifest.json is read again here; a missing packageName leaves the
                           // field empty and triggers the base.apk fallback.
                           BufferedReader reader2 = new BufferedReader(new InputStreamReader(zip.getInputStream(zip.getEntry("manifest.json")), Charsets.UTF_8), 8192);
                           String json2 = TextStreamsKt.readText(reader2);
                           JSONObject obj2 = new JSONObject(json2);
                           pkgRef0.element = obj2.optString("packageName", "");
                        }
                        // Fallback: extract base.apk from XAPK for package detection
                        if (pkgRef0.element.length() == 0) {
                            ZipEntry baseEntry2 = zip.getEntry("base.apk");
                            if (baseEntry2 != null) {
                                File tempDir2 = new File(activity.getCacheDir(), "_xapk_tmp");
                                tempDir2.mkdirs();
                                File tempBase2 = new File(tempDir2, "base.apk");
                                try (InputStream in2 = zip.getInputStream(baseEntry2);
                                     FileOutputStream os2 = new FileOutputStream(tempBase2)) {
                                   ByteStreamsKt.copyTo(in2, os2, 8192);
                                }
                                // Flags 0 are enough here because only the package name is needed.
                                PackageInfo basePi2 = pm.getPackageArchiveInfo(tempBase2.getAbsolutePath(), 0);
                                if (basePi2 != null && basePi2.packageName != null) {
                                    pkgRef0.element = basePi2.packageName;
                                }
                                tempBase2.delete();
                            }
                        }

                        // Extract version from manifest or base.apk
                        Ref.ObjectRef<String> pkgVer = new Ref.ObjectRef<>();
                        pkgVer.element = "";
                        Ref.ObjectRef<String> pkgCode = new Ref.ObjectRef<>();
                        pkgCode.element = "";
                        // Failures while reading the version from the manifest are swallowed, so a
                        // bad manifest still falls back to base.apk.
                        try {
                            ZipEntry versionEntry = zip.getEntry("manifest.json");
                            if (versionEntry != null) {
                                BufferedReader vr = new BufferedReader(
                                    new InputStreamReader(zip.getInputStream(versionEntry), Charsets.UTF_8), 8192);
                                JSONObject vobj = new JSONObject(TextStreamsKt.readText(vr));
                                // Accepts both camelCase and snake_case keys, trying versionName
                                // first; optString also returns numeric values as their string
                                // form, so a numeric versionCode arrives as text.
                                pkgVer.element = vobj.optString("versionName", vobj.optString("version_name", ""));
                                pkgCode.element = vobj.optString("versionCode", vobj.optString("version_code", ""));
                            }
                        } catch (Exception ignored) {}

                        // The fallback runs only when no version name was found, and then also
                        // replaces the version code; it uses a separate file name, base_ver.apk,
                        // in the same cache directory.
                        if (pkgVer.element.length() == 0) {
                            try {
                                ZipEntry baseV = zip.getEntry("base.apk");
                                if (baseV != null) {
                                    File tmpDir = new File(activity.getCacheDir(), "_xapk_tmp");
                                    tmpDir.mkdirs();
                                    File tmpBase = new File(tmpDir, "base_ver.apk");
                                    try (InputStream vi = zip.getInputStream(baseV);
                                         FileOutputStream vo = new FileOutputStream(tmpBase)) {
                                        ByteStreamsKt.copyTo(vi, vo, 8192);
                                    }
                                    PackageInfo vpi = pm.getPackageArchiveInfo(tmpBase.getAbsolutePath(), 0);
                                    if (vpi != null) {
                                        pkgVer.element = vpi.versionName != null ? vpi.versionName : "";
                                        if (Build.VERSION.SDK_INT >= 28) {
                                            pkgCode.element = String.valueOf(vpi.getLongVersionCode());
                                        } else {
                                            pkgCode.element = String.valueOf(vpi.versionCode);
                                        }
                                    }
                                    tmpBase.delete();
                                }
                            } catch (Exception ignored) {}
                        }

                        zip.close();
                        // All five values are handed over together, so the callback receives
                        // label, icon, package, version name and version code in one post.
                        mainHandler.post(new ResultJoiner(callback, labelRef0, iconRef, pkgRef0, pkgVer, pkgCode));
                    }
                    return;
                } catch (Exception ignored) {
                    if (zip != null) try { zip.close(); } catch (Exception closeError) {}
                    activity.mainHandler.post(new ResultPoster(callback, 12));
                    return;
                }
            }
            case 5: {
                exportApps();
                return;
            }
            case 6: {
                try {
                    String sendResult = Golib.send(path);
                    activity.mainHandler.post(new ResultCallbackTask(callback, sendResult, 1));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorPoster(callback, e, 1));
                } finally {
                    // The multicast lock is released whether the send succeeds or throws.
                    activity.releaseMulticastLock();
                }
                return;
            }
            case 7: {
                installXapk();
                return;
            }
            case 8: {
                try {
                    Golib.retryRelay(path);
                    // Unlike the other branches, retry results are delivered through runOnUiThread
                    // instead of mainHandler.
                    activity.runOnUiThread(new ResultPoster(callback, 10));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorPoster(callback, e, 9));
                }
                return;
            }
            case 9: {
                try {
                    Golib.sendInvite(path);
                    activity.mainHandler.post(new ResultPoster(callback, 13));
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorPoster(callback, e, 10));
                }
                return;
            }
            // Probe failures are posted as a discovery error.
            default: {
                String infoJson;
                try {
                    infoJson = Golib.probeDevice(path);
                } catch (Exception e) {
                    activity.mainHandler.post(new ErrorPoster(callback, e, 6));
                    return;
                }
                activity.mainHandler.post(new ResultCallbackTask(callback, infoJson, 4));
                return;
            }
        }
    }  // end run

    /**
     * Writes one PNG icon per launcher app plus an apps.json list into the directory at path, then
     * posts the list to the callback; any exception outside the per-app guarded steps posts an
     * error number instead.
     */
    private void exportApps() {
        MainActivity activity = this.activity;
        String exportPath = this.path;
        ResultCallback callback = this.callback;

        try {
            PackageManager pm = activity.getPackageManager();
            File outDir = new File(exportPath);
            // mkdirs returns false when the directory already exists; its result is not needed
            // because a failed write later throws into the catch.
            outDir.mkdirs();
            ArrayList<JSONObject> appList = new ArrayList<>();

            // Query by LAUNCHER category
            Intent mainIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
            // Every activity that shows in the launcher is returned, so an app with several
            // launcher activities appears several times here and is deduplicated below.
            for (ResolveInfo resolveInfo : pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA)) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ApplicationInfo ai = activityInfo != null ? activityInfo.applicationInfo : null;
                if (ai == null) continue;
                String appName = pm.getApplicationLabel(ai).toString();
                // Entries without a base APK path are skipped, since apkPath and apkSize depend on
                // it.
                if (ai.sourceDir == null) continue;
                JSONObject entry = new JSONObject();
                entry.put("appName", appName);
                entry.put("packageName", ai.packageName);
                entry.put("apkPath", ai.sourceDir);
                long totalSize = 0L;
                // File.length returns 0 for a missing or unreadable file, so sizes never fail the
                // export.
                try { totalSize = new File(ai.sourceDir).length(); } catch (Exception ignored) {}
                String[] splits = ai.splitSourceDirs;
                boolean hasSplits = splits != null && splits.length > 0;
                // The size sums the base APK and every split APK; for example a 20 MB base with
                // two 3 MB splits gives 26 MB.
                if (hasSplits) for (String split : splits) {
                    long splitSize = 0L;
                    try { splitSize = new File(split).length(); } catch (Exception ignored) {}
                    totalSize += splitSize;
                }
                entry.put("apkSize", totalSize);
                // The icon URL only names a path built from the package name; the matching PNG is
                // written into outDir below under the same name.
                entry.put("iconUrl", "/api/app-icon/" + ai.packageName + ".png");
                entry.put("isSystem", (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                entry.put("hasSplits", hasSplits);
                String appVer = "";
                try {
                    PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
                    appVer = pi.versionName != null ? pi.versionName : "";
                } catch (Exception ignored) {}
                entry.put("versionName", appVer);
                // Export icon PNG
                File iconFile = new File(outDir, ai.packageName + ".png");
                // An icon file already present from an earlier export is kept as is and not
                // redrawn; icons are drawn at 96 px.
                if (!iconFile.exists()) try {
                    Drawable iconDrawable = pm.getApplicationIcon(ai);
                    Bitmap bmp = activity.drawableToScaledBitmap(iconDrawable, 96);
                    FileOutputStream fos = new FileOutputStream(iconFile);
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                    bmp.recycle();
                } catch (Exception ignored) {}
                appList.add(entry);
            }

            // Dedup by packageName
            HashSet<String> seenPkgs = new HashSet<>();
            ArrayList<JSONObject> uniqueList = new ArrayList<>();
            for (JSONObject item : appList) {
                String pkgKey = item.getString("packageName");
                if (seenPkgs.add(pkgKey)) uniqueList.add(item);
            }
            File jsonFile = new File(outDir, "apps.json");
            JSONArray jsonArr = new JSONArray(uniqueList);
            String jsonText = jsonArr.toString();
            // The whole list is written as one UTF-8 JSON array, replacing any earlier apps.json.
            try (FileOutputStream jsonOut = new FileOutputStream(jsonFile)) {
                jsonOut.write(jsonText.getBytes(Charsets.UTF_8));
            }
            Log.d("JalleTor", "[ExportApps] exported " + uniqueList.size() + " apps");
            // The deduplicated list of JSON objects is passed to the callback as well, so the
            // caller need not read the file back.
            activity.mainHandler.post(new CallbackMessage(7, callback, uniqueList));
        } catch (Exception e) {
            activity.mainHandler.post(new ResultPoster(callback, 2));
        }
    }
}
