/*
 * Checks MainActivity's media method-channel calls under Robolectric: image and video thumbnails,
 * batch video thumbnails written to a folder, paged MediaStore queries and media scanning.
 * Thumbnails are fed by PNGs written to a temporary folder and by frames registered with the
 * shadow metadata retriever. Queries are answered by FakeMedia, registered under the media
 * authority. Its companion state is shared, so the query helper resets it before each call.
 */
package com.jalletor.app

import android.content.ContentProvider
import android.content.ContentResolver.*
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Rows of name, path, size, date; honours limit, offset and the .ts selection. */
class FakeMedia : ContentProvider() {
    /**
     * Static state shared by every provider instance. Callers set rows, total and fail before
     * querying, and seen grows by one entry per query until a caller clears it.
     */
    companion object { var rows = listOf<Array<Any?>>(); var total: Int? = null; var fail = false; val seen = mutableListOf<String>() }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, a: Bundle?, c: CancellationSignal?): MatrixCursor {
        if (fail) throw IllegalStateException("down")
        val sel = a?.getString(QUERY_ARG_SQL_SELECTION)
        seen += "${u.pathSegments.getOrNull(1)} $sel"
        // Only this exact selection string drops names ending in .ts. Any other selection, null
        // included, keeps every row.
        val r = rows.filter { sel != "_display_name NOT LIKE '%.ts'" || !"${it[0]}".endsWith(".ts") }
        return MatrixCursor(arrayOf("_display_name", "_data", "_size", "date_modified")).apply {
            // Offset defaults to 0 and limit to all filtered rows. With offset 2 and limit 2 over
            // four rows, it returns the third and fourth.
            r.drop(a?.getInt(QUERY_ARG_OFFSET) ?: 0).take(a?.getInt(QUERY_ARG_LIMIT, r.size) ?: r.size).forEach { addRow(it) }
            // The total-count extra is set only when total is non-null, so a null total leaves the
            // caller to count rows itself.
            total?.let { extras = Bundle().apply { putInt(EXTRA_TOTAL_COUNT, it) } }
        }
    }
    /**
     * The selection-string form is folded into a bundle and sent through the bundle query, so both
     * forms share filtering and paging.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = query(u, p, createSqlQueryBundle(s, a, o), null)
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * Native graphics mode makes Bitmap compress and decode work on real pixels, which the size checks
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit builds a new instance per test, so each test launches its own activity.
     */
    val h = Host()

    fun bmp(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    fun size(b: Bitmap) = b.width to b.height
    fun size(b: ByteArray) = size(BitmapFactory.decodeByteArray(b, 0, b.size))
    /**
     * Returns the decoded thumbnail's width and height, or null when the reply is an empty string.
     */
    fun thumb(m: String, path: String): Pair<Int, Int>? = (h.call(m, mapOf("path" to path)).value as String).let {
        if (it.isEmpty()) null else Base64.decode(it, 0).let { b -> assertEquals(0xD8.toByte(), b[1]); size(b) }
    }
    fun png(w: Int, h: Int) = tmp.newFile().apply { outputStream().use { bmp(w, h).compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
    /**
     * Writes a placeholder file and registers one frame of the given size at time t for that path,
     * so a video read of it returns this bitmap.
     */
    fun video(path: String, t: Long, w: Int, h: Int) = File(path).apply { parentFile!!.mkdirs(); writeText("v"); addFrame(this.path, t, bmp(w, h)) }

    @Test fun videoThumbnail() {
        val v = video("${tmp.root}/v.mp4", 0, 400, 300).path
        // A 400 by 300 frame comes back at 200 by 150. A file with no registered frame gives an
        // empty reply, so null.
        assertEquals(200 to 150, thumb("getVideoThumbnail", v))
        assertNull(thumb("getVideoThumbnail", tmp.newFile("n.mp4").path))
    }

    @Test fun imageThumbnail() {
        assertEquals(250 to 125, thumb("getImageThumbnail", png(1000, 500)))
        assertNull(thumb("getImageThumbnail", tmp.newFile("a.txt").apply { writeText("text") }.path))
    }

    /**
     * A 150 by 400 video frame comes back unchanged, while a 200 by 800 image is halved to 100 by
     * 400.
     */
    @Test fun thumbnailsShrinkOnlyPastTheirLimit() {
        assertEquals(150 to 400, thumb("getVideoThumbnail", video("${tmp.root}/t.mp4", 0, 150, 400).path))
        assertEquals(100 to 400, thumb("getImageThumbnail", png(200, 800)))
    }

    @Test fun generateVideoThumbs() {
        val b = tmp.newFolder("b")
        // All three get a frame at one second, yet only clips/a.mp4 is counted: b.txt lacks a
        // video extension and .hidden.mp4 starts with a dot.
        listOf("clips/a.mp4", "b.txt", ".hidden.mp4").forEach { video("$b/$it", 1_000_000, 300, 200) }
        val t = File(tmp.root, "t/n")
        val args = mapOf("browseDir" to b.path, "thumbDir" to t.path)
        assertEquals(1, h.call("generateVideoThumbs", args).value)
        // The name is the path relative to browseDir, with the slash turned into an underscore and
        // .jpg appended. The nested t/n folder is created as needed.
        assertEquals(listOf("clips_a.mp4.jpg"), t.list()!!.toList())
        val j = File(t, "clips_a.mp4.jpg")
        assertEquals(150 to 100, size(j.readBytes()))
        // Overwriting with junk shows that a second run leaves existing thumbnails alone and
        // returns 0.
        j.writeText("old")
        assertEquals(0, h.call("generateVideoThumbs", args).value)
        assertEquals("old", j.readText())
    }

    @Test fun videoThumbsTakeAnyCaseExtensionAndSkipFramelessVideosAndFolders() {
        val b = tmp.newFolder("b")
        video("$b/B.MOV", 1_000_000, 300, 600)
        // Only B.MOV gets a thumbnail: e.mkv, whose only frame is at time 0, and the folder named
        // d.mp4 produce none.
        video("$b/e.mkv", 0, 300, 600)
        File(b, "d.mp4").mkdirs()
        val t = tmp.newFolder("t")
        assertEquals(1, h.call("generateVideoThumbs", mapOf("browseDir" to b.path, "thumbDir" to t.path)).value)
        assertEquals(listOf("B.MOV.jpg"), t.list()!!.toList())
        assertEquals(150 to 300, size(File(t, "B.MOV.jpg").readBytes()))
    }

    /**
     * Registers FakeMedia, resets its shared state, calls queryMedia and checks that type and page
     * are echoed back.
     */
    fun media(type: String, page: Int, pageSize: Int, total: Int?, vararg rows: Array<Any?>): JSONObject {
        Robolectric.buildContentProvider(FakeMedia::class.java).create("media")
        FakeMedia.rows = rows.toList(); FakeMedia.total = total; FakeMedia.fail = false; FakeMedia.seen.clear()
        val r = JSONObject(h.call("queryMedia", mapOf("type" to type, "page" to page, "pageSize" to pageSize)).value as String)
        assertEquals(type to page, r["type"] to r["page"])
        return r
    }
    fun items(r: JSONObject) = r.getJSONArray("items").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).run { "${get("name")} ${get("path")} ${getLong("size")} ${getLong("modified")}" } }
    }

    @Test fun queryMedia() {
        val r = media("photo", 1, 2, 7, arrayOf("a.jpg", "/storage/emulated/0/DCIM/a.jpg", 10L, 1234L),
            arrayOf("b.jpg", "/mnt/sd/b.jpg", 20L, 1000L), arrayOf("c.jpg", "/storage/emulated/0/c.jpg", 5L, 900L))
        assertEquals(7, r["total"])
        // Page 1 of size 2 holds the first two rows. The /storage/emulated/0/ prefix is stripped
        // while other paths stay whole, and seconds become milliseconds: 1234 to 1234000.
        assertEquals(listOf("a.jpg DCIM/a.jpg 10 1234000", "b.jpg /mnt/sd/b.jpg 20 1000000"), items(r))
        assertEquals(listOf("images null"), FakeMedia.seen)
    }

    @Test fun videoQueryLeavesOutTsCountsWithoutTotalAndSkipsRowsWithoutPath() {
        val r = media("video", 2, 2, null, arrayOf("x.ts", "/storage/emulated/0/x.ts", 1L, 9L), arrayOf("v0.mp4", "/v0", 1L, 8L),
            arrayOf("v1.mp4", "/v1", 1L, 7L), arrayOf("n.mp4", null, 1L, 6L), arrayOf(null, "/storage/emulated/0/v3", 3L, 5L))
        // With no total extra, the total is the four rows left after x.ts is dropped.
        assertEquals(4, r["total"])
        // Page 2 means offset 2, which leaves n.mp4 and the unnamed row. n.mp4 is skipped for its
        // null path, and the unnamed row shows with an empty name and path v3.
        assertEquals(listOf(" v3 3 5000"), items(r))
        // The count query and the page query both carry the .ts exclusion, hence two identical
        // entries.
        assertEquals(List(2) { "video _display_name NOT LIKE '%.ts'" }, FakeMedia.seen)
        FakeMedia.fail = true
        val e = h.call("queryMedia", mapOf("type" to "video"))
        // A throwing provider gives QUERY_MEDIA_ERROR, with the exception message and the
        // requested type as details.
        assertEquals(listOf("QUERY_MEDIA_ERROR", "down", "video"), listOf(e.code, e.message, e.value))
    }

    @Test fun scanMediaFile() {
        assertEquals(true, h.call("scanMediaFile", mapOf("path" to "/sdcard/a.jpg")).value)
        assertEquals(true, h.call("scanMediaFile", mapOf("path" to "")).value)
        // Both calls answer true, but only the non-empty path reaches the media scanner.
        assertEquals(setOf("/sdcard/a.jpg"), ShadowMediaScannerConnection.getSavedPaths())
    }
}
