/*
 * Tests the app's package methods through Host under Robolectric. These cover icons, listing and
 * exporting installed apps, building and installing XAPK archives, plain APK installs, reading APK
 * and XAPK info, and the unknown-sources permission. Fake packages are registered in the shadow
 * package manager, with files in the cache directory standing as their APKs. Helpers write those
 * files and zips, decode PNGs while checking their signature, and convert dp to pixels, so each
 * assertion can compare sizes and bytes directly.
 */
package com.jalletor.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import app.receiver.InstallReceiver
import bridge.MethodCall
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppsTest {
    private lateinit var host: Host
    private val a get() = host.activity
    private val spm get() = shadowOf(a.packageManager)
    private val selfApk get() = File(a.applicationInfo.sourceDir).readBytes()

    /**
     * A new Host is made before each test, so no state carries over between tests.
     */
    @Before fun up() { host = Host() }

    /**
     * Writes the bytes under the cache directory and creates parent folders first, so names such
     * as "app/base.apk" work.
     */
    private fun file(name: String, b: ByteArray) = File(a.cacheDir, name).apply { parentFile!!.mkdirs(); writeBytes(b) }
    /**
     * Entries are written in the order given, with ZipOutputStream's default deflate compression.
     */
    private fun zip(name: String, vararg e: Pair<String, ByteArray>) = File(a.cacheDir, name).also { f ->
        ZipOutputStream(f.outputStream()).use { z -> e.forEach { z.putNextEntry(ZipEntry(it.first)); z.write(it.second); z.closeEntry() } }
    }
    /**
     * The label becomes the non-localized label. sourceDir may be null, which lets a test register
     * a package that has no APK path.
     */
    private fun install(pkg: String, label: String, src: String?, flags: Int = 0, splits: Array<String>? = null) =
        spm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.sourceDir = src; it.splitSourceDirs = splits; it.flags = flags }
        })
    /**
     * Bytes 1 to 3 of a PNG file spell "PNG", so this fails on any other image format before the
     * bitmap is used.
     */
    private fun png(b: ByteArray) = BitmapFactory.decodeByteArray(b, 0, b.size).also { assertEquals("PNG", String(b, 1, 3)) }
    /**
     * Pixels are density times dp, truncated, which matches how the tested sizes are expected to
     * come out.
     */
    private fun px(dp: Int) = (dp * a.resources.displayMetrics.density).toInt()
    private fun call(m: String, vararg args: Pair<String, Any?>) = host.call(m, mapOf(*args))

    /**
     * The app's own icon comes back as Base64 PNG, 48 dp square. An unknown package gives an empty
     * string rather than an error code.
     */
    @Test fun appIcon() {
        val icon = png(Base64.decode(call("getAppIcon", "packageName" to a.packageName).value as String, 0))
        assertEquals(listOf(px(48), px(48)), listOf(icon.width, icon.height))
        assertEquals("", call("getAppIcon", "packageName" to "no.such.app").value)
    }

    /**
     * Non-system apps come first, then system apps, each group sorted by label without regard to
     * case: beta before Zeta, alpha before Omega. t.none, which has no source path, must be left
     * out, even though "Aaa" would otherwise sort first.
     */
    @Test fun installedAppsSystemLastThenByLabel() {
        val sys = ApplicationInfo.FLAG_SYSTEM
        install("t.zeta", "Zeta", file("z.apk", ByteArray(100)).path, splits = arrayOf(file("z1.apk", ByteArray(30)).path, file("z2.apk", ByteArray(5)).path))
        install("t.alpha", "alpha", file("a.apk", ByteArray(1)).path, sys)
        install("t.beta", "beta", file("b.apk", ByteArray(7)).path)
        install("t.omega", "Omega", file("o.apk", ByteArray(1)).path, sys)
        install("t.none", "Aaa", null)
        val r = JSONArray(call("getInstalledApps").value as String)
        val apps = (0 until r.length()).map { r.getJSONObject(it) }.filter { it.getString("packageName").startsWith("t.") }
        assertEquals(listOf("t.beta", "t.zeta", "t.alpha", "t.omega"), apps.map { it.getString("packageName") })
        val z = apps[1]
        // apkSize is the base plus all splits: 100 + 30 + 5 = 135.
        assertEquals(listOf("Zeta", 135L, false, true), listOf(z.getString("appName"), z.getLong("apkSize"), z.getBoolean("isSystem"), z.getBoolean("hasSplits")))
        // beta has no splits, and alpha carries FLAG_SYSTEM.
        assertEquals(listOf(false, true), listOf(apps[0].getBoolean("hasSplits"), apps[2].getBoolean("isSystem")))
    }

    /**
     * Only packages with a launcher activity are exported. t.a has two launcher activities but
     * must appear once, and t.c, which has none, must not appear and gets no icon file.
     */
    @Test fun exportInstalledApps() {
        for ((pkg, acts) in listOf("t.a" to listOf("M", "N"), "t.b" to listOf("M"), "t.c" to listOf<String>())) {
            install(pkg, pkg.uppercase(), file("$pkg.apk", ByteArray(9)).path)
            for (act in acts) ComponentName(pkg, "$pkg.$act").let {
                spm.addActivityIfNotPresent(it)
                spm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
        val out = File(a.cacheDir, "export")
        val r = call("exportInstalledApps", "outputDir" to out.path)
        val json = JSONArray(File(out, "apps.json").readText())
        val names = (0 until json.length()).map { json.getJSONObject(it).getString("packageName") }
        // The method's result is the number of entries written to apps.json.
        assertEquals(r.value, names.size)
        assertEquals(names.toSet().size, names.size)
        assertTrue(names.containsAll(listOf("t.a", "t.b")) && "t.c" !in names)
        val e = json.getJSONObject(names.indexOf("t.a"))
        // Each entry has its label, the size of its APK file, and an icon URL built from the
        // package name.
        assertEquals(listOf("T.A", 9L, "/api/app-icon/t.a.png"), listOf(e.getString("appName"), e.getLong("apkSize"), e.getString("iconUrl")))
        // Every exported package has a 96 dp wide PNG named after it.
        for (p in names) assertEquals(px(96), png(File(out, "$p.png").readBytes()).width)
        assertFalse(File(out, "t.c.png").exists())
    }

    @Test fun packageXapk() {
        // The base holds 5000 patterned bytes and each split holds its own name, so a mixed-up
        // copy fails the byte comparison.
        val base = file("app/base.apk", ByteArray(5000) { (it * 7).toByte() })
        val splits = listOf("split_a.apk", "split_b.apk").map { file("app/$it", it.toByteArray()) }
        install("t.pack", "Pack", base.path, splits = splits.map { it.path }.toTypedArray())
        val out = File(a.cacheDir, "out/t.xapk").path
        assertEquals(out, call("packageXapk", "packageName" to "t.pack", "outputPath" to out).value)
        // Entries must come in this order: base, splits in order, icon, then manifest, with the
        // base renamed to base.apk.
        ZipFile(out).use { z ->
            assertEquals(listOf("base.apk", "split_a.apk", "split_b.apk", "icon.png", "manifest.json"), z.entries().toList().map { it.name })
            for (f in listOf(base) + splits) z.getEntry(if (f == base) "base.apk" else f.name).let {
                // Each APK is stored uncompressed and copied byte for byte.
                assertEquals(ZipEntry.STORED, it.method)
                assertArrayEquals(f.readBytes(), z.getInputStream(it).readBytes())
            }
            assertEquals(px(96), png(z.getInputStream(z.getEntry("icon.png")).readBytes()).width)
            val m = JSONObject(z.getInputStream(z.getEntry("manifest.json")).reader().readText())
            // splitCount is 3 for one base and two splits, so the count includes base.apk.
            assertEquals(listOf("t.pack", "Pack", 3), listOf(m["packageName"], m["appName"], m["splitCount"]))
        }
        // An unknown package gives code XAPK_ERROR instead of a result.
        assertEquals("XAPK_ERROR", call("packageXapk", "packageName" to "no.such.app", "outputPath" to out).code)
    }

    @Test fun installXapkAndStatusReceiver() {
        spm.setCanRequestPackageInstalls(true)
        // A leftover file in the extraction folder must be gone after a new install.
        val stale = file("_xapk_install/old.apk", byteArrayOf(9))
        val x = zip("a.xapk", "base.apk" to byteArrayOf(1, 2), "split_config.en.apk" to byteArrayOf(3), "icon.png" to byteArrayOf(4), "manifest.json" to "{}".toByteArray())
        val reply = Host.Reply()
        // The handler is called directly with a Reply, which can be waited on, instead of through
        // call.
        a.bridge!!.handler!!.onMethodCall(MethodCall("installXapk", mapOf("path" to x.path)), reply)
        fun wrapper() = shadowOf(a.application).registeredReceivers.firstOrNull { it.broadcastReceiver is InstallReceiver }
        var w = wrapper()
        val end = System.currentTimeMillis() + 15000
        // Polls real time, sleeping between checks and without idling the looper, until an
        // InstallReceiver is registered or 15 seconds pass.
        while (w == null && System.currentTimeMillis() < end) { Thread.sleep(5); w = wrapper() }
        assertNotNull(w)
        // The reply must carry a kind within 15 seconds of idling, and its value must be true.
        host.idleUntil(15000) { reply.kind != null }
        assertEquals(true, reply.value)
        assertFalse(stale.exists())
        val dir = stale.parentFile!!
        // Only the .apk entries are extracted: icon.png and manifest.json are not.
        assertEquals(listOf("base.apk", "split_config.en.apk"), dir.list()!!.sorted())
        assertArrayEquals(byteArrayOf(1, 2), File(dir, "base.apk").readBytes())
        val id = a.packageManager.packageInstaller.allSessions.single().sessionId
        val action = "com.jalletor.app.INSTALL_STATUS_$id"
        // The receiver listens on an action that ends with the install session's id.
        assertEquals(action, w!!.intentFilter.getAction(0))
        // Robolectric's commit reports at once with no status; the installer's reports go to the same receiver.
        a.registerReceiver(w.broadcastReceiver, w.intentFilter, 4)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Broadcasts the status, with any extras, to this package only, then idles 50 ms so the
        // receiver runs.
        fun status(s: Int, f: Intent.() -> Unit) { a.sendBroadcast(Intent(action).setPackage(a.packageName).putExtra(PackageInstaller.EXTRA_STATUS, s).apply(f)); host.idleFor(50) }
        // Drains the screens started so far, so that single() below sees only the confirmation
        // screen.
        host.startedScreens()
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        // A pending user action must start the given confirm intent with FLAG_ACTIVITY_NEW_TASK
        // set.
        val started = host.startedScreens().single()
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        status(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict") }
        // A failure reports onXapkInstallResult to Dart, with success false and the installer's
        // message.
        assertEquals("onXapkInstallResult" to mapOf("success" to false, "message" to "conflict"), host.dartCalls.last())
        // After a failure, the receiver is no longer registered.
        assertNull(wrapper())
    }

    /**
     * Without install permission, the call fails with message NEED_PERMISSION. With permission,
     * the "../evil.apk" entry still fails the install, and nothing is written next to the
     * extraction folder.
     */
    @Test fun installXapkRefusals() {
        val x = zip("b.xapk", "base.apk" to byteArrayOf(1), "../evil.apk" to byteArrayOf(2))
        spm.setCanRequestPackageInstalls(false)
        call("installXapk", "path" to x.path).let { assertEquals(listOf("XAPK_INSTALL_ERROR", "NEED_PERMISSION"), listOf(it.code, it.message)) }
        spm.setCanRequestPackageInstalls(true)
        assertEquals("XAPK_INSTALL_ERROR", call("installXapk", "path" to x.path).code)
        assertFalse(File(a.cacheDir, "evil.apk").exists())
    }

    @Test fun installApk() {
        val f = file("dl/x.apk", byteArrayOf(1))
        assertEquals(true, call("installApk", "path" to f.path).value)
        // Starts a VIEW of the file through the app's file provider, with the APK MIME type and a
        // read grant.
        val i = host.startedScreens().single()
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.jalletor.app.fileprovider/cache/dl/x.apk", "application/vnd.android.package-archive"),
            listOf(i.action, i.data.toString(), i.type))
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A path that cannot be served gives code INSTALL_ERROR.
        assertEquals("INSTALL_ERROR", call("installApk", "path" to "/proc/x").code)
    }

    @Test fun xapkInfo() {
        val m = """{"appName":"Demo","packageName":"t.demo","versionName":"2.1","versionCode":42}"""
        val x = zip("d.xapk", "manifest.json" to m.toByteArray(), "icon.png" to byteArrayOf(1, 2, 3), "base.apk" to selfApk)
        // The result is five lines: name, Base64 icon, package, version name and version code. The
        // icon bytes 1, 2, 3 encode as AQID.
        assertEquals("Demo\nAQID\nt.demo\n2.1\n42", call("getApkInfo", "path" to x.path).value)
    }

    @Test fun apkInfoFallbacks() {
        fun info(f: File) = call("getApkInfo", "path" to f.path).value
        // An unparsable base with no manifest gives five empty fields, joined as four newlines.
        assertEquals("\n\n\n\n", info(zip("f.xapk", "base.apk" to byteArrayOf(1))))
        // Without a manifest, the name, package and version code come from a parsable base.apk.
        // The icon and version name stay empty, and the version code is 0.
        assertEquals("JalleTor\n\ncom.jalletor.app\n\n0", info(zip("e.xapk", "base.apk" to selfApk)))
        // A broken manifest makes the whole result empty.
        assertEquals("", info(zip("g.xapk", "manifest.json" to "{".toByteArray())))
        val apk = (info(file("s.apk", selfApk)) as String).split("\n")
        // Removing the icon line leaves name, package, an empty version name, and version code 0.
        assertEquals(listOf("JalleTor", "com.jalletor.app", "", "0"), apk - apk[1])
        // A plain APK's icon is a PNG 48 dp high.
        assertEquals(px(48), png(Base64.decode(apk[1], 0)).height)
        // An unparsable plain APK gives an empty string.
        assertEquals("", info(file("bad.apk", byteArrayOf(1))))
    }

    @Test fun installPermissionAndSettings() {
        // canInstallPackages follows the shadow setting both ways.
        for (can in listOf(false, true)) { spm.setCanRequestPackageInstalls(can); assertEquals(can, call("canInstallPackages").value) }
        // Opens the unknown-sources settings screen for this app's package.
        assertEquals(true, call("openInstallSettings").value)
        val i = host.startedScreens().single()
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.jalletor.app")), listOf(i.action, i.data))
    }
}
