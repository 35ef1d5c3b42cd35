/*
 * Runs one of three background jobs chosen by kind, and always answers through the activity's main
 * handler. Kind 0 walks a directory tree for video files. It writes a 150-pixel-wide JPEG
 * thumbnail for each video that has none yet, then reports how many it made. Kind 1 packages an
 * installed app into a zip holding base.apk, its split APKs, an optional icon.png and a
 * manifest.json, then reports the output path. Any other kind receives by code into a directory
 * through Golib.receive and releases the multicast lock whatever the outcome.
 */
package app.transfer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import callbacks.CallbackMessage;

import app.channel.ResultCallback;

import com.jalletor.app.MainActivity;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import golib.Golib;

import kotlin.jvm.internal.Ref;

import kotlin.collections.SetsKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class WorkerTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ResultCallback callback;
    /**
     * For kind 0 the two arguments are the thumbnail directory and the video root. For kind 1 they
     * are the package name and the output path. For any other kind they are the code and the save
     * directory.
     */
    public final String firstArgument;
    public final String secondArgument;

    /**
     * General constructor. The callback comes before the activity here, unlike in the
     * four-argument form.
     */
    public WorkerTask(int kind, ResultCallback callback, MainActivity activity, String firstArgument, String secondArgument) {
        this.kind = kind;
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Shortcut that fixes kind to 1, the XAPK packaging job.
     */
    public WorkerTask(MainActivity activity, String firstArgument, String secondArgument, ResultCallback callback) {
        this.kind = 1;
        this.activity = activity;
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0: video thumbnails, 1: XAPK packaging, otherwise: receive
        switch (this.kind) {
            case 0: {
                String thumbnailDirPath = this.firstArgument;
                String videosRootPath = this.secondArgument;
                MainActivity activity = this.activity;
                ResultCallback callback1 = this.callback;
                try {
                    // Extensions include the leading dot. They are passed to ExtensionFilter,
                    // which selects the files to thumbnail.
                    Set videoExtensions = SetsKt.setOf(".mp4", ".mov", ".avi", ".mkv", ".3gp", ".webm", ".flv");
                    File videosDir = new File(thumbnailDirPath);
                    // Creates the thumbnail directory and any parents. The result isn't checked; a
                    // later write failure is caught per video instead.
                    videosDir.mkdirs();
                    // The count is kept in a Ref.IntRef, and that object is what gets posted at
                    // the end.
                    Ref.IntRef generatedCount = new Ref.IntRef();
                    // Top-down walk of the whole tree under the video root, subdirectories
                    // included.
                    Sequence walk = FilesKt.walk(new File(videosRootPath), FileWalkDirection.TOP_DOWN);
                    Sequence videoFiles = SequencesKt.filter(walk, new ExtensionFilter(videoExtensions));
                    Iterator it = videoFiles.iterator();
                    while (it.hasNext()) {
                        File videoFile = (File) it.next();
                        String path = FilesKt.relativeTo(videoFile, new File(videosRootPath)).getPath();
                        // Flattens the relative path into one file name, so same-named videos in
                        // different folders get different thumbnails. Movies/trip/a.mp4 becomes
                        // Movies_trip_a.mp4.jpg.
                        String flatPath = StringsKt.replace(path, "/", "_", false);
                        StringBuilder thumbNameBuilder = new StringBuilder();
                        thumbNameBuilder.append(flatPath);
                        thumbNameBuilder.append(".jpg");
                        File thumbnailFile = new File(videosDir, thumbNameBuilder.toString());
                        // Existing thumbnails are kept; failures for a single video are skipped
                        if (!thumbnailFile.exists()) {
                            try {
                                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                Bitmap frameAtTime;
                                try {
                                    mediaMetadataRetriever.setDataSource(videoFile.getAbsolutePath());
                                    // Asks for a frame near 1000000 microseconds, which is one
                                    // second in. A null result writes nothing and isn't counted.
                                    frameAtTime = mediaMetadataRetriever.getFrameAtTime(1000000L);
                                } finally {
                                    // A video that can't be read still releases its retriever.
                                    mediaMetadataRetriever.release();
                                }
                                if (frameAtTime != null) {
                                    // Keeps the aspect ratio at a fixed width of 150. A 1920x1080
                                    // frame gives 1080 * 150 / 1920 = 84 after integer division,
                                    // so the thumbnail is 150x84.
                                    int targetHeight = (frameAtTime.getHeight() * 150) / frameAtTime.getWidth();
                                    Bitmap scaledFrame = Bitmap.createScaledBitmap(frameAtTime, 150, targetHeight, true);
                                    FileOutputStream fileOutputStream = new FileOutputStream(thumbnailFile);
                                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                                    // Written as JPEG at quality 60. If compressing or writing
                                    // throws, the per-video catch skips to the next file.
                                    scaledFrame.compress(compressFormat, 60, fileOutputStream);
                                    fileOutputStream.close();
                                    scaledFrame.recycle();
                                    frameAtTime.recycle();
                                    // The counter rises only after the file is closed and both
                                    // bitmaps are recycled.
                                    generatedCount.element++;
                                }
                            } catch (Exception unused) {
                            }
                        }
                    }
                    Log.d("JalleTor", "[VideoThumb] generated " + generatedCount.element + " thumbnails");
                    // Reports only thumbnails written in this run. Ones that already existed or
                    // failed aren't counted.
                    activity.mainHandler.post(new CallbackMessage(6, callback1, generatedCount));
                    return;
                } catch (Exception error) {
                    // A failure outside the per-video handling, such as during the walk, posts a
                    // ResultPoster of kind 1 and doesn't pass the exception on.
                    activity.mainHandler.post(new ResultPoster(callback1, 1));
                    return;
                }
            }
            case 1: {
                MainActivity activity1 = this.activity;
                String packageName1 = this.firstArgument;
                String outputPath1 = this.secondArgument;
                ResultCallback callback2 = this.callback;
                try {
                    PackageManager packageManager = activity1.getPackageManager();
                    // Throws if the package is not installed, which ends up in the ErrorPoster below
                    // with code 11.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName1, 0);
                    // sourceDir is the base APK path, and no package can be built without it.
                    String baseApkPath = applicationInfo.sourceDir;
                    if (baseApkPath == null) {
                        throw new Exception("no sourceDir");
                    }
                    // Apps without splits report null. That is treated as an empty array, so the
                    // loop below and splitCount still work.
                    String[] splitSourceDirs = applicationInfo.splitSourceDirs;
                    if (splitSourceDirs == null) {
                        splitSourceDirs = new String[0];
                    }
                    CharSequence applicationLabel = packageManager.getApplicationLabel(applicationInfo);
                    String displayName = applicationLabel.toString();
                    File outputFile = new File(outputPath1);
                    // getParentFile is null for a bare file name, and then no directory is
                    // created.
                    File parentDir = outputFile.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }
                    // Opening the stream creates or truncates the output file. closeFinally closes
                    // it whether packaging succeeds or throws.
                    ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile));
                    try {
                        // APKs are stored uncompressed, so size and CRC are set up front
                        zipOutputStream.setMethod(ZipOutputStream.STORED);
                        File baseApk = new File(baseApkPath);
                        ZipEntry baseEntry = new ZipEntry("base.apk");
                        // STORED entries need the size, compressed size and CRC before
                        // putNextEntry, or ZipOutputStream throws a ZipException. The two sizes
                        // are equal because nothing is compressed.
                        baseEntry.setSize(baseApk.length());
                        baseEntry.setCompressedSize(baseApk.length());
                        baseEntry.setCrc(MainActivity.fileCrc32(baseApk));
                        zipOutputStream.putNextEntry(baseEntry);
                        FileInputStream inputStream = new FileInputStream(baseApk);
                        try {
                            ByteStreamsKt.copyTo(inputStream, zipOutputStream, 8192);
                        } catch (Throwable copyError) {
                            // Closes the input and rethrows. The zip's own catch then closes the
                            // archive before the error reaches the ErrorPoster.
                            CloseableKt.closeFinally(inputStream, copyError);
                            throw copyError;
                        }
                        CloseableKt.closeFinally(inputStream, null);
                        zipOutputStream.closeEntry();
                        for (String splitPathStr : splitSourceDirs) {
                            File splitFile = new File(splitPathStr);
                            // Each split is stored at the archive root under its own file name,
                            // with the same STORED setup as the base APK.
                            ZipEntry splitEntry = new ZipEntry(splitFile.getName());
                            splitEntry.setSize(splitFile.length());
                            splitEntry.setCompressedSize(splitFile.length());
                            splitEntry.setCrc(MainActivity.fileCrc32(splitFile));
                            zipOutputStream.putNextEntry(splitEntry);
                            FileInputStream splitInputStream = new FileInputStream(splitFile);
                            try {
                                ByteStreamsKt.copyTo(splitInputStream, zipOutputStream, 8192);
                            } catch (Throwable copyError) {
                                CloseableKt.closeFinally(splitInputStream, copyError);
                                throw copyError;
                            }
                            CloseableKt.closeFinally(splitInputStream, null);
                            zipOutputStream.closeEntry();
                        }
                        // The icon is optional. Any failure while drawing, scaling or writing it
                        // is swallowed, and packaging continues with the manifest.
                        try {
                            Drawable drawable = packageManager.getApplicationIcon(applicationInfo);
                            Bitmap bitmap = activity1.drawableToScaledBitmap(drawable, 96);
                            ByteArrayOutputStream iconStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, iconStream);
                            bitmap.recycle();
                            byte[] iconBytes = iconStream.toByteArray();
                            ZipEntry iconEntry = new ZipEntry("icon.png");
                            // This entry switches to DEFLATED, so it needs no precomputed size or
                            // CRC. The stream default stays STORED for the APKs.
                            iconEntry.setMethod(ZipEntry.DEFLATED);
                            zipOutputStream.putNextEntry(iconEntry);
                            zipOutputStream.write(iconBytes);
                            zipOutputStream.closeEntry();
                        } catch (Exception unused) {
                        }
                        JSONObject manifestJson = new JSONObject();
                        manifestJson.put("packageName", packageName1);
                        manifestJson.put("appName", displayName);
                        // Counts the base APK plus its splits, so an app with two splits gives 3.
                        manifestJson.put("splitCount", splitSourceDirs.length + 1);
                        String manifestStr = manifestJson.toString();
                        Charset charset = Charsets.UTF_8;
                        // Encoded as UTF-8, so labels with non-ASCII characters keep their text.
                        byte[] manifestBytes = manifestStr.getBytes(charset);
                        ZipEntry manifestEntry = new ZipEntry("manifest.json");
                        manifestEntry.setMethod(ZipEntry.DEFLATED);
                        zipOutputStream.putNextEntry(manifestEntry);
                        zipOutputStream.write(manifestBytes);
                        zipOutputStream.closeEntry();
                    } catch (Throwable zipError) {
                        CloseableKt.closeFinally(zipOutputStream, zipError);
                        throw zipError;
                    }
                    CloseableKt.closeFinally(zipOutputStream, null);
                    Log.d("JalleTor", "[XAPK] packaged " + packageName1 + " \u2192 " + outputPath1 + " (" + (splitSourceDirs.length + 1) + " APKs)");
                    // Success delivers the output path through a ResultCallbackTask of kind 5.
                    activity1.mainHandler.post(new ResultCallbackTask(callback2, outputPath1, 5));
                    return;
                } catch (Exception error1) {
                    // Any failure is posted with code 11, whether it is a missing package, a
                    // missing sourceDir or an I/O error while zipping.
                    activity1.mainHandler.post(new ErrorPoster(callback2, error1, 11));
                    return;
                }
            }
            default: {
                String code = this.firstArgument;
                String saveDir = this.secondArgument;
                MainActivity activity2 = this.activity;
                ResultCallback callback = this.callback;
                try {
                    // Blocks this worker thread until Golib.receive returns or throws. Success
                    // posts a ResultPoster of kind 4.
                    Golib.receive(code, saveDir);
                    activity2.mainHandler.post(new ResultPoster(callback, 4));
                    return;
                } catch (Exception error2) {
                    activity2.mainHandler.post(new ErrorPoster(callback, error2, 4));
                    return;
                } finally {
                    // Runs after the result or the error has been posted, so the multicast lock is
                    // released on both paths.
                    activity2.releaseMulticastLock();
                }
            }
        }
    }
}
