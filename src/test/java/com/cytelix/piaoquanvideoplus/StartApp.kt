package com.cytelix.piaoquanvideoplus

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.activity.SplashActivity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The start, not a test: runs the app from its launcher activity against the backend stand-in,
 * as the device would. It follows each activity started, prints each screen's class and visible
 * texts and the toasts shown, saves its picture under target/screens/, and takes the steps given in
 * -Dtaps (comma separated) in order: a text or content description is tapped, FIELD=TEXT types TEXT
 * into the box whose hint (or text) is FIELD, #N taps the N-th item of the first list shown, back
 * presses the Back key. -Dphone sets the number the one-tap login stand-in reports for this device.
 * The phone's media store holds copies of stubs/server/media's video and a picture (MediaHost).
 *
 *     mvn -B test -Dtest=StartApp -Dtaps=同意
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostMediaMetadataRetriever::class, HostMediaPlayer::class])
class StartApp : AppTest() {
    /**
     * Numbers the saved pictures: 01, 02 and so on.
     */
    private var screen = 0

    @Test
    fun start() {
        PhoneNumberAuthHelper.setDevicePhoneNumber(System.getProperty("phone"))
        MediaHost.install(app)
        var activity: Activity = launch(SplashActivity::class.java)
        activity = settle(activity)
        // Steps are split on commas and trimmed, and empty ones are dropped, so a text containing
        // a comma cannot be tapped.
        for (step in System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            // Nothing is left to act on once the screen is closing.
            if (activity.isFinishing) break
            val done = when {
                step == "back" -> back(activity)
                // "#3" taps the third item. A step with "=" is split at its first "=", so "A=B=C"
                // types "B=C" into A.
                step.matches(Regex("#[0-9]+")) -> tapItem(activity, step.drop(1).toInt())
                "=" in step -> type(activity, step.substringBefore("="), step.substringAfter("="))
                else -> tap(activity, step)
            }
            // A step that finds nothing ends the run. The remaining steps are not taken.
            if (!done) break
            activity = settle(activity)
        }
    }

    private fun tap(activity: Activity, text: String): Boolean {
        val view = find(activity, text)
        if (view == null) {
            println("== no \"$text\" to tap")
            return false
        }
        println("== tap \"$text\"")
        // A tap on a link in a text (a topic in a title) reaches the link.
        val link = ((view as? TextView)?.text as? Spanned)?.let { t ->
            t.indexOf(text).let { t.getSpans(it, it + text.length, ClickableSpan::class.java).firstOrNull() }
        }
        if (link != null) link.onClick(view)
        else (generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: view).performClick()
        return true
    }

    /** The Back key, to the screen on top: to its dialog first, where one shows. */
    private fun back(activity: Activity): Boolean {
        println("== back")
        val dialog = shownDialog()
        // A showing dialog is on top of the activity, so it gets the key first.
        if (dialog != null) dialog.onBackPressed() else activity.onBackPressed()
        return true
    }

    /** Taps the n-th item (from 1) of the first list shown, as a finger does. */
    private fun tapItem(activity: Activity, n: Int): Boolean {
        // The first shown RecyclerView in depth-first order, inside the dialog when one shows.
        val list = views(window(activity)).firstOrNull { it is RecyclerView && it.isShown } as RecyclerView?
        list?.scrollToPosition(n - 1)
        // Lets the scroll lay the item out, so its view holder exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Null when the list is missing, n is out of range, or the item was not laid out.
        val item = list?.findViewHolderForAdapterPosition(n - 1)?.itemView
        if (item == null) {
            println("== no item $n to tap")
            return false
        }
        println("== tap item $n")
        item.performClick()
        return true
    }

    /** Types text into the shown box whose hint (or present text) is field, at its end, as a keyboard does. */
    private fun type(activity: Activity, field: String, text: String): Boolean {
        val box = views(window(activity)).filterIsInstance<EditText>()
            .firstOrNull { it.isShown && (it.hint?.toString() == field || it.text.toString() == field) }
        if (box == null) {
            println("== no \"$field\" to type into")
            return false
        }
        println("== type \"$text\" into \"$field\"")
        box.requestFocus()
        // The cursor goes to the end, and each character is inserted on its own, so text watchers
        // see each key as typing would.
        box.setSelection(box.length())
        text.forEach { box.text.insert(box.selectionEnd, it.toString()) }
        return true
    }

    /**
     * Lets the app work (network, timers) and follows the activities it starts, then shows the
     * screen on top: ten rounds, then more until that screen stays the same for three rounds with
     * no program the app runs (a render's ffmpeg) still working, up to eighty.
     */
    private val shown = mutableListOf<Activity>()
    /**
     * Maps each activity launched here to the activity and intent that started it, for handing
     * back results.
     */
    private val startedBy = mutableMapOf<Activity, Pair<Activity, Intent>>()

    private fun settle(start: Activity): Activity {
        var activity = start
        if (start !in shown) shown.add(start)
        var before: List<String>? = null
        var same = 0
        // Each round runs the looper for about half a second of real time plus 300 ms of looper
        // time, so eighty rounds bound a run.
        for (round in 0 until 80) {
            // The first ten rounds always run. After that, the visible texts are compared between
            // rounds.
            if (round >= 10) {
                val now = texts(activity)
                // A live child process resets the count, so a screen waiting on ffmpeg is not
                // taken as settled.
                same = if (now == before && ProcessHandle.current().children().noneMatch { it.isAlive }) same + 1 else 0
                if (same == 3) break
                before = now
            }
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(25)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            runStartedServices()
            // nextStartedActivity consumes the intent, so each start is followed only once.
            val next = shadowOf(activity).nextStartedActivity
            val asked = shadowOf(activity).lastRequestedPermission
            // An intent with no component, seen together with a permission request, is taken as
            // the system's permission prompt.
            if (next != null && next.component == null && asked != null) {
                // The system's permission prompt: the person allows.
                println("== allow ${asked.requestedPermissions.joinToString()}")
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            } else if (next != null) {
                val from = activity
                // Launched with the intent itself, so its extras reach the new screen.
                activity = launch(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                startedBy[activity] = from to next
                shown.add(activity)
            }
            // A screen that closed uncovers the one below it: it pauses, hands back its result to
            // a screen that started it for one, then stops and is destroyed.
            while (activity.isFinishing && shown.size > 1) {
                shown.remove(activity)
                val closed = controller(activity)
                // Each lifecycle step runs in runCatching. One that throws does not stop the
                // result hand-back or the uncovering of the screen below.
                runCatching { closed.pause() }
                startedBy[activity]?.let { (from, intent) ->
                    runCatching { shadowOf(from).receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent) }
                }
                runCatching { closed.stop().destroy() }
                activity = shown.last()
            }
        }
        toasts()
        if (activity.isFinishing) println("== ${activity.javaClass.name} closed, no screen below it")
        else show(activity)
        return activity
    }

    /**
     * How many toasts have been printed, so each toast is printed once across steps.
     */
    private var toastsTold = 0

    /** The toasts shown since the last step. */
    private fun toasts() {
        shadowOf(app).shownToasts.drop(toastsTold).forEach {
            // The toast's text is read from ShadowToast's private "text" field.
            println("== toast \"${ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(it), "text")}\"")
            toastsTold++
        }
    }

    /**
     * An exact text is preferred over a containing one, and both over a content description. The
     * first match in depth-first order wins.
     */
    private fun match(activity: Activity, text: String): View? =
        views(window(activity)).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
            ?: views(window(activity)).firstOrNull { it is TextView && it.isShown && it.text.contains(text) }
            ?: views(window(activity)).firstOrNull { it.isShown && it.contentDescription?.toString() == text }

    /**
     * The view showing the text; when none does, the lists in sight are scrolled until one shows
     * it, as a person swipes to reach what is off screen: a RecyclerView item by item, a ScrollView
     * down.
     */
    private fun find(activity: Activity, text: String): View? {
        match(activity, text)?.let { return it }
        // getGlobalVisibleRect leaves out lists that are laid out but off screen.
        for (list in views(window(activity)).filter { (it is RecyclerView || it is ScrollView) && it.isShown && it.getGlobalVisibleRect(Rect()) }) {
            // A RecyclerView is stepped through each adapter position. A ScrollView gets one
            // scroll to the bottom. A list without an adapter is skipped.
            val steps = if (list is RecyclerView) list.adapter?.itemCount ?: 0 else 1
            for (position in 0 until steps) {
                if (list is RecyclerView) list.scrollToPosition(position) else (list as ScrollView).fullScroll(View.FOCUS_DOWN)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                match(activity, text)?.let { return it }
            }
        }
        return null
    }

    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun window(activity: Activity): View = shownDialog()?.window?.decorView ?: activity.window.decorView

    /**
     * Depth first, each parent before its children. This order decides which view "first" means.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Used both to print the screen and to tell whether it changed between rounds.
     */
    private fun texts(activity: Activity): List<String> =
        views(window(activity)).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

    private fun show(activity: Activity) {
        val root = window(activity)
        println("== screen ${++screen}: ${activity.javaClass.name}${if (root !== activity.window.decorView) " (dialog)" else ""}")
        println("   texts: ${texts(activity).joinToString(" | ")}")
        // createBitmap rejects a width or height of 0, which a root that was never laid out would
        // have.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Areas the views leave transparent show as white in the saved PNG.
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        // For example, "target/screens/03-SplashActivity.png".
        val file = File("target/screens/%02d-%s.png".format(screen, activity.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.path}")
    }
}
