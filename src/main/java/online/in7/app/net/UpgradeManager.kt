/*
 * Downloads, verifies and offers to install a newer APK of this app. maybeDownload makes its
 * checks on the caller's thread, then starts a plain Thread that runs download and, on success,
 * sets readyApk and posts a notification. installReady and hasReadyPackage both read readyApk. A
 * versionCode of 0 or less skips the downgrade check. Files are named after update.minVersion
 * under cacheDir/upgrade, and a download is first written as a .part file and renamed only after
 * its size, sha256 and signer checks pass. install and the notification both hand the file over
 * through the FileProvider authority packageName + ".fileprovider".
 */
package online.in7.app.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import online.in7.app.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

private const val TAG = "AppUpgrade"

/**
 * The same directory name is used by existingApk, download and the cleanup in download's catch
 * block.
 */
private const val DIR = "upgrade"
private const val CHANNEL_ID = "app_update"
/**
 * A fixed id, so each new ready notification replaces the previous one.
 */
private const val NOTIFICATION_ID = 4101

/**
 * 应用内更新器：下载、校验并提示安装新版本 APK。
 *
 * [maybeDownload] 的流程：
 *  1) 不降级：给出的目标版本不高于当前安装版本就不下；
 *  2) 复用：本地已有大小/哈希/签名都对的同版本安装包就不重下；
 *  3) https 校验：update.url 非 https 一律拒绝；
 *  4) 网络策略：wifiOnly 时非 Wifi 跳过；
 *  5) 下载到应用私有 cacheDir/upgrade/（经 FileProvider 交给系统安装器）；
 *  6) 完整性：sha256 + 大小必须对得上，否则删掉不交付；
 *  7) 签名一致：比对下载包与当前已安装包的签名，不一致就删掉不提供安装；
 *  8) 就绪通知：完好的包存于 [readyApk]，并发一条通知，点击走系统安装器。
 */
object UpgradeManager {

    @Volatile private var readyApk: File? = null
    /**
     * The flag is reset in the finally block of the download thread, so a failed download allows
     * another attempt on the next call.
     */
    @Volatile private var downloading = false

    /** 下载完好并已就绪（可提供安装）才为 true。 */
    fun hasReadyPackage(): Boolean = readyApk?.exists() == true

    /** 有新版本时在后台下载并校验安装包；已有就绪或可复用的包则不重下。 */
    fun maybeDownload(context: Context, update: DirectiveEngine.Update, currentVersionCode: Int) {
        // 1) 不降级：给出了目标版本且不高于当前安装版本就不下
        if (update.versionCode > 0 && update.versionCode <= currentVersionCode) return
        // 已有就绪的安装包就别重下
        readyApk?.takeIf { it.exists() }?.let { return }

        // 2) 复用：上次已下完且通过校验（大小 + 哈希 + 签名）的同版本包直接使用；
        // 任一项对不上就当没有、走正常下载路径。
        existingApk(context, update)?.let { kept ->
            readyApk = kept
            // The reuse path sets readyApk but posts no notification; only a fresh download calls
            // notifyReady.
            Log.i(TAG, "复用已下载的安装包：${kept.name}")
            return
        }

        // A download already in flight makes this call a no-op; the reuse check above still runs
        // first.
        if (downloading) return
        // 3) https 校验
        if (!update.url.startsWith("https://", ignoreCase = true)) {
            Log.w(TAG, "拒绝非 https 下载地址：${update.url}")
            return
        }
        // 4) Wifi 策略：非 Wifi 本轮跳过
        if (update.wifiOnly && !onWifi(context)) {
            Log.i(TAG, "")
            return
        }
        downloading = true
        // Network transfer, hashing and signature reading all run on this new thread, so the
        // caller does not wait for them.
        Thread {
            try {
                // When download returns null, readyApk stays unchanged and no notification is
                // posted, but the finally block still clears the flag.
                val apk = download(context, update) ?: return@Thread
                readyApk = apk
                Log.i(TAG, "新版本已下载并校验通过：${apk.name}")
                notifyReady(context, apk, update)
            } finally {
                downloading = false
            }
        }.start()
    }

    /** 已就绪的包仍存在则交给系统安装器。 */
    fun installReady(context: Context): Boolean {
        // Returns false both when nothing was ever prepared and when the file has since been
        // removed, for example by clearing the cache.
        val apk = readyApk?.takeIf { it.exists() } ?: return false
        return install(context, apk)
    }

    /** 本地已下载包复用校验：大小、sha256、与当前已装包签名都对得上才算同一份完好安装包。 */
    private fun existingApk(context: Context, update: DirectiveEngine.Update): File? {
        // This is the same final name that download writes, so reuse only matches a package
        // downloaded for the same minVersion.
        val file = File(File(context.cacheDir, DIR), "${update.minVersion}.apk")
        if (!file.exists()) return null
        // 大小或哈希对不上就当没有，走正常下载路径
        if (update.size > 0L && file.length() != update.size) return null
        // A null or blank sha256 skips the hash check, just as a size of 0 or less skips the size
        // check.
        update.sha256?.takeIf { it.isNotBlank() }?.let { if (!sha256Of(file).equals(it, ignoreCase = true)) return null }
        // 签名以"已安装的当前 App"为准——复用前同样验，不一致就不当它是好包
        if (!hasSameSigner(context, file.absolutePath)) return null
        return file
    }

    /**
     * Returns the verified final file or null. Any exception is caught below, so callers never see
     * it thrown.
     */
    private fun download(context: Context, update: DirectiveEngine.Update): File? {
        return try {
            val dir = File(context.cacheDir, DIR).apply { mkdirs() }
            val final = File(dir, "${update.minVersion}.apk")
            // Data goes to the .part file first, so an interrupted transfer never sits under the
            // final name that existingApk looks for.
            val part = File(dir, "${update.minVersion}.apk.part")
            val conn = open(update.url)
            try {
                // A non-2xx status returns null before anything is written; the finally block
                // still disconnects.
                if (conn.responseCode !in 200..299) {
                    Log.w(TAG, "${conn.responseCode}")
                    return null
                }
                // outputStream truncates any leftover .part file, and the body is copied with a 64
                // KiB buffer.
                part.outputStream().use { out -> conn.inputStream.use { it.copyTo(out, 64 * 1024) } }
            } finally {
                conn.disconnect()
            }
            // 6) 大小 + 哈希
            if (update.size > 0L && part.length() != update.size) {
                Log.w(TAG, "大小不一致：期望 ${update.size}${part.length()}")
                part.delete(); return null
            }
            update.sha256?.takeIf { it.isNotBlank() }?.let { expected ->
                val actual = sha256Of(part)
                if (!actual.equals(expected, ignoreCase = true)) {
                    Log.w(TAG, "$expected$actual")
                    part.delete(); return null
                }
            }
            // 7) 签名一致——以"已安装的当前 App"为准，不一致就不装
            if (!hasSameSigner(context, part.absolutePath)) {
                Log.w(TAG, "")
                part.delete(); return null
            }
            // The old final file is deleted first because the behaviour of File.renameTo onto an
            // existing target depends on the platform.
            if (final.exists()) final.delete()
            if (!part.renameTo(final)) { part.delete(); return null }
            final
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
            // Any exception deletes the partial file so the next attempt starts clean; an existing
            // final file is left alone.
            File(File(context.cacheDir, DIR), "${update.minVersion}.apk.part").delete()
            null
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB blocks, so the whole APK never sits in memory.
     */
    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters; callers compare
        // without regard to case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** 下载包签名是否与当前已安装包一致（API28+ 用 signingInfo，低版本退 signatures）；取不到签名即不一致。 */
    private fun hasSameSigner(context: Context, apkPath: String): Boolean {
        val pm = context.packageManager
        return try {
            // On API 28 and above signatures come from GET_SIGNING_CERTIFICATES; below that, from
            // GET_SIGNATURES. If any lookup yields null, the result is false, as is any exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val apkInfo = pm.getPackageArchiveInfo(apkPath, flags) ?: return false
                val selfInfo = pm.getPackageInfo(context.packageName, flags) ?: return false
                (signerOf(apkInfo) ?: return false) == (signerOf(selfInfo) ?: return false)
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val apkInfo = pm.getPackageArchiveInfo(apkPath, flags) ?: return false
                val selfInfo = pm.getPackageInfo(context.packageName, flags) ?: return false
                (signerOf(apkInfo) ?: return false) == (signerOf(selfInfo) ?: return false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}"); false
        }
    }

    /**
     * Only the first signer of each package is compared, as its toCharsString hex form.
     */
    private fun signerOf(info: PackageInfo): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.let { it.apkContentsSigners?.firstOrNull()?.toCharsString() }
        } else {
            info.signatures?.firstOrNull()?.toCharsString()
        }

    /**
     * Connecting times out after 15 s and each read after 30 s. HttpURLConnection follows
     * redirects only within the same protocol.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = true
            useCaches = false
        }

    private fun onWifi(context: Context): Boolean {
        // A missing service, active network or capabilities object all count as not on Wi-Fi, so a
        // wifiOnly update is skipped.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** 用系统安装器装这个 APK。
     *  返回是否成功拉起了系统安装器；权限缺失/拉起异常都返回 false。 */
    fun install(context: Context, apk: File): Boolean {
        // 未获准安装未知应用时先引导用户授权，本次不装
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            // When install permission is missing, the settings screen is opened and false is
            // returned; the caller must call install again after the user grants permission.
            Log.i(TAG, "")
            openUnknownSourcesSettings(context)
            return false
        }
        return try {
            // getUriForFile throws if the file lies outside the provider's configured paths; the
            // catch below turns that into false.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apk,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is needed
                // because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "唤起安装失败：${e.message}")
            false
        }
    }

    /** 去系统设置授"允许安装未知应用"；打不开则退到安全设置页。 */
    private fun openUnknownSourcesSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            // This tries the per-app unknown-sources screen first, then the general security
            // settings, and gives up silently if both fail.
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        } catch (_: Throwable) { /* 打不开则退到安全设置页 */ }
        try {
            context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) { /* 都打不开则放弃 */ }
    }

    /** 安装包下好后发一条通知，点击走系统安装器。 */
    private fun notifyReady(context: Context, apk: File, update: DirectiveEngine.Update) {
        // Without a NotificationManager nothing is posted, but readyApk is already set, so
        // installReady still works.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Creating a channel that already exists only updates its name and description, so
        // repeating this call on each download is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "新版本安装包已下载" })
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent, with its data updated to the newest APK URI.
        val pi = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val note = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cache_download)
            .setContentTitle("新版本已就绪")
            .setContentText("${update.minVersion} 已下载，点此安装")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            // Any failure to post is ignored; the package stays ready through installReady.
            nm.notify(NOTIFICATION_ID, note)
        } catch (_: Throwable) { /* 通知失败则忽略 */ }
    }
}
