/*
 * Builds splash-screen views from a JSON description and adds them to a caller's RelativeLayout,
 * and also holds general helpers for tooltips, byte ranges, TLS handshakes, combinatorics,
 * logging, camera lookup, Play-services Tasks and flows. Every splash builder reads a sub-object
 * such as "header", "footer", "image", "backgroundImage" or "dynamicText", and turns its
 * percentage offsets into pixel offsets through getScreenOffset. Most builders catch their own
 * exceptions and log them under the "mce" tag, so a bad description skips that element instead of
 * failing the splash. addDynamicTextToSplash reuses createProgressBar, getSplashFont and
 * createSpinnerMessageView, then posts timed text updates to the main looper. The Task helpers
 * share getTaskResult, which turns a finished task into its result or an exception.
 */
package app.splash

import app.core.Component
import app.sync.PrintHolder
import app.tasks.DispatchTask
import checks.Preconditions
import collector.ValueCollector
import continuations.ResultsContinuation
import flow.AbortFlowException
import flow.FlowSentinels
import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.internal.immutableListOf
import logging.MessageFormatter
import kotlin.ranges.IntProgression as Progression
import kotlin.ranges.IntRange as Span
import refs.ValueRef
import runner.TaskRunnable
import kotlinx.coroutines.flow.Flow as DataFlow
import com.caverock.androidsvg.SVG as SvgDocument
import com.caverock.androidsvg.SVGImageView as SvgImageView
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import taskkit.TaskExecutors
import taskkit.WhenAllListener
import okhttp3.TlsVersion
import tooltip.TooltipHandler
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Insets
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowMetrics
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import strings.StringJoins
import com.dortatix.sdk.AppActivity
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.cert.Certificate
import java.util.Collections
import java.util.NoSuchElementException
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import org.json.JSONObject

/**
 * Subclasses supply show and hide; the companion object holds all the helpers, so none of them
 * needs an instance.
 */
abstract class SplashUtils : Component {
    companion object {
        /**
         * Base for app-specific log tags.
         */
        const val TAG_BASE = "TRuntime."

        /**
         * Set the tooltip text of [view]; an empty [tooltipText] removes the tooltip.
         */
        fun setTooltipText(view: View, tooltipText: CharSequence?) {
            // From Android O the platform View tooltip is used; older versions go through
            // TooltipHandler's pending and active handlers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.setTooltipText(tooltipText)
            } else {
                // A pending handler anchored on this view is dropped first, so a tooltip that is
                // waiting to show cannot appear with the old text.
                val pendingHandler = TooltipHandler.pendingHandler
                if (pendingHandler != null && pendingHandler.anchor === view) {
                    TooltipHandler.setPendingHandler(null)
                }
                // An empty or null text hides any tooltip showing on this view and removes the
                // long-click and hover listeners that trigger one.
                if (TextUtils.isEmpty(tooltipText)) {
                    val activeHandler = TooltipHandler.activeHandler
                    if (activeHandler != null && activeHandler.anchor === view) {
                        activeHandler.hide()
                    }
                    view.setOnLongClickListener(null)
                    view.isLongClickable = false
                    view.setOnHoverListener(null)
                } else {
                    // The handler is built from the view and text; no reference to it is kept in
                    // this method.
                    TooltipHandler(view, tooltipText)
                }
            }
        }

        /**
         * Check whether [length] bytes of data is available starting at [start] index out of [size] available bytes.
         * @param [size] total number of bytes data.
         * @param [start] index of starting byte.
         * @param [length] number of bytes to test for availability.
         * @throws [ArrayIndexOutOfBoundsException] if there is not enough bytes available.
         */
        fun checkOffsetAndCount(size: Long, start: Long, length: Long) {
            // The OR of start and length is negative when either one is negative, so a single test
            // covers both; for example, size 10, start 8 and length 3 fails because 10 - 8 < 3.
            if (start or length < 0 || start > size || size - start < length) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$start byteCount=$length")
            }
        }

        /**
         * Test whether two byte arrays match at certain offsets.
         * @param offset1 index within [byteArray1].
         * @param offset2 index within [byteArray2].
         * @param length number of bytes to check.
         * @param byteArray1 data array.
         * @param byteArray2 data array.
         * @returns True if data matches for [length] bytes at [offset1] in [byteArray1] and [offset2] in [byteArray2].
         */
        fun regionMatches(offset1: Int, offset2: Int, length: Int, byteArray1: ByteArray, byteArray2: ByteArray): Boolean {
            // There is no bounds check, so offsets past either array throw
            // ArrayIndexOutOfBoundsException, and a length of 0 returns true.
            for (index in 0 until length) {
                if (byteArray1[offset1 + index] != byteArray2[offset2 + index]) return false
            }
            return true
        }

        @Throws(IOException::class)
        fun handshakeOf(sslSocketSession: SSLSession): Handshake {
            val cipherSuiteString = sslSocketSession.cipherSuite
            checkNotNull(cipherSuiteString) { "cipherSuite == null" }
            // A session whose suite is one of the two null-cipher names, or whose protocol is
            // "NONE", is rejected with an IOException before any Handshake is built.
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            val cipherSuite = CipherSuite.forJavaName(cipherSuiteString)

            val tlsVersionString = sslSocketSession.protocol
            checkNotNull(tlsVersionString) { "tlsVersion == null" }
            if ("NONE" == tlsVersionString) {
                throw IOException("tlsVersion == NONE")
            }
            val tlsVersion = TlsVersion.forJavaName(tlsVersionString)

            // A peer that was never verified yields an empty peer certificate list instead of an
            // exception.
            val peerCertificates: Array<out Certificate>? = try {
                sslSocketSession.peerCertificates
            } catch (e: SSLPeerUnverifiedException) {
                null
            }
            val peerCertificatesList: List<Certificate> =
                if (peerCertificates != null) {
                    immutableListOf(*peerCertificates)
                } else {
                    emptyList()
                }

            // Local certificates may be null when this side sent none; that case also becomes an
            // empty list.
            val localCertificates = sslSocketSession.localCertificates

            return Handshake.get(
                tlsVersion,
                cipherSuite,
                peerCertificatesList,
                if (localCertificates != null) {
                    immutableListOf(*localCertificates)
                } else {
                    emptyList()
                }
            )
        }

        /**
         * Computes the binomial coefficient C(n, k) in Int arithmetic by multiplying n down to the
         * larger of k and n - k plus one, while dividing by 1, 2, … up to the smaller of the two.
         */
        fun binomial(n: Int, k: Int): Int {
            var n = n
            // noUpperSteps ends as min(k, n - k) and maxDenominator as max(k, n - k); for
            // binomial(5, 2) these are 2 and 3.
            var noUpperSteps = n - k
            var maxDenominator = k
            if (noUpperSteps > maxDenominator) {
                val swap = noUpperSteps
                noUpperSteps = maxDenominator
                maxDenominator = swap
            }
            var product = 1
            var i = 1
            // Division is interleaved with multiplication so the running product stays whole and
            // small; for binomial(5, 2) the product goes 5/1 = 5, then 20/2 = 10, and the loop
            // stops at n = 3.
            while (n > maxDenominator) {
                product *= n
                if (i <= noUpperSteps) {
                    product /= i++
                }
                n--
            }
            // Any divisors still left after the multiplications are applied here; binomial(1, 0)
            // skips both loops and returns 1.
            while (i <= noUpperSteps) {
                product /= i++
            }
            return product
        }

        /**
         * Wrap [element] in an immutable single-element list.
         */
        fun <T> singletonList(element: T): List<T> = Collections.singletonList(element)

        /**
         * Create a successful Task with a specified [result].
         */
        fun completedTask(result: Any?): Task<Any?> {
            val taskCompletionSource = TaskCompletionSource<Any?>()
            taskCompletionSource.setResult(result)
            return taskCompletionSource.task
        }

        /**
         * Create a failed Task with a specified [exception].
         */
        fun failedTask(exception: Exception): Task<Any?> {
            val taskCompletionSource = TaskCompletionSource<Any?>()
            taskCompletionSource.setException(exception)
            return taskCompletionSource.task
        }

        /**
         * Returns a progression over the same bounds as this span with the given [step],
         * keeping the direction of the span.
         *
         * @param [step] must be greater than 0.
         */
        infix fun Span.step(step: Int): Progression {
            require(step > 0) { "Step must be positive, was: $step." }
            val first = this.first
            val last = this.last
            // The sign of the receiver's own step decides whether the new step is positive or
            // negative.
            val step = if (this.step > 0) step else -step
            return Progression.fromClosedRange(first, last, step)
        }

        /**
         * Span from [from] up to, but not including, [to].
         */
        fun until(from: Int, to: Int): Span {
            // Returning EMPTY avoids the overflow that to - 1 would cause at Int.MIN_VALUE;
            // otherwise until(2, 5) gives 2..4.
            if (to <= Int.MIN_VALUE) {
                return Span.EMPTY
            }
            return Span(from, to - 1)
        }

        /**
         * Calculate combinations for an array with binomial coefficients
         */
        fun countCombinations(array: IntArray, lastLevel: Int, wholeLine: Boolean): Int {
            // Returns the rank of the width pattern in array: for each element except the last, it
            // counts the patterns with the same total that have a smaller width at that position.
            // For [2, 1] with a high lastLevel and wholeLine false, width 1 at position 0 leaves
            // remaining 2 and adds binomial(1, 0) = 1, so the result is 1.
            var arrSumRem: Int = array.sum()
            val elements: Int = array.size
            var combinations = 0
            // orMask keeps a bit for each element so far whose width has not gone past 1; the bit
            // for the current element is cleared after its first width step.
            var orMask = 0
            for (bar in 0 until elements - 1) {
                val mask = 1 shl bar
                orMask = orMask or mask
                var width = 1
                while (width < array[bar]) {
                    val remaining = arrSumRem - width
                    val remElements = elements - bar
                    // Counts the ways to split remaining into remElements - 1 parts of at least 1
                    // each.
                    var c = binomial(remaining - 1, remElements - 2)
                    // With wholeLine set and no narrow element so far, the patterns whose later
                    // elements are all at least 2 wide are subtracted; that count is
                    // binomial(remaining - remElements, remElements - 2).
                    if (wholeLine && orMask == 0) {
                        if (remaining - (remElements - 1) >= remElements - 1) {
                            c -= binomial(remaining - remElements, remElements - 2)
                        }
                    }
                    // Patterns in which a later element would be wider than lastLevel are removed:
                    // for each too-wide value, the rest is split among the other elements, and
                    // this is multiplied by the number of positions the wide element could take.
                    if (remElements - 1 > 1) {
                        var temp = 0
                        var maxWidth = remaining - (remElements - 2)
                        while (maxWidth > lastLevel) {
                            temp += binomial(remaining - maxWidth - 1, remElements - 3)
                            maxWidth--
                        }
                        // When only one element is left, it takes all of remaining, so that single
                        // pattern is dropped if remaining exceeds lastLevel.
                        c -= (elements - 1 - bar) * temp
                    } else if (remaining > lastLevel) {
                        c--
                    }
                    combinations += c
                    width++
                    orMask = orMask and (mask.inv())
                }
                // After the inner loop, width equals array[bar], so only the actual width is taken
                // off the total for the later positions.
                arrSumRem -= width
            }
            return combinations
        }

        @JvmStatic
        fun addFooterToSplash(activity: AppActivity, jsonObject: JSONObject, layout: RelativeLayout) {
            try {
                // getJSONObject and getString throw when "footer", "position" or "text" is
                // missing, and the outer catch then skips the footer; textSize and textColor fall
                // back to 30 and opaque white.
                val footerObject: JSONObject = jsonObject.getJSONObject("footer")
                val footerPositionObject: JSONObject = footerObject.getJSONObject("position")
                val footerOffsetXFromCenter =
                    footerPositionObject.optInt("offsetXFromCenter", 0)
                val footerOffsetYFromCenter =
                    footerPositionObject.optInt("offsetYFromCenter", 0)
                // Direction 1 is horizontal and 2 is vertical; the percentage offsets become pixel
                // translations from the laid-out position.
                val calculatedFooterOffsetXFromCenter =
                    getScreenOffset(activity, 1, footerOffsetXFromCenter)
                val calculatedFooterOffsetYFromCenter =
                    getScreenOffset(activity, 2, footerOffsetYFromCenter)
                val footerTitle = TextView(activity)
                footerTitle.text = footerObject.getString("text")
                footerTitle.setTextSize(
                    footerObject.optInt("textSize", 30).toFloat()
                )
                footerTitle.setTextColor(
                    Color.parseColor(
                        footerObject.optString("textColor", String.format("#%08X", Color.WHITE))
                    )
                )
                try {
                    footerTitle.setTypeface(getSplashFont(activity, footerObject))
                } catch (exp: java.lang.Exception) {
                    Log.e(
                        "mce", MessageFormatter.format(
                            "[SplashUtils] (addHeaderToSplash) failed to set font $exp"
                        )
                    )
                }
                // The footer spans the parent's width and centers its text with gravity, so only
                // the vertical rule and the translation place it.
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_IN_PARENT)
                footerTitle.layoutParams = params
                footerTitle.gravity = Gravity.CENTER
                // A font failure is logged on its own and the footer is still added with the
                // default typeface.
                footerTitle.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // x and y are set as translations before the view is added, and the layout rules
                // still decide the base position.
                footerTitle.x = calculatedFooterOffsetXFromCenter.toFloat()
                footerTitle.y = calculatedFooterOffsetYFromCenter.toFloat()
                layout.addView(footerTitle)
            } catch (e: Exception) {
                Log.e(
                    "mce", MessageFormatter.format(
                        StringJoins.join("[SplashUtils] (addFooterToSplash) failed to add footer to splash screen ", e)
                    )
                )
            }
        }

        @JvmStatic
        fun addHeaderToSplash(activity: AppActivity, jsonObject: JSONObject, layout: RelativeLayout) {
            try {
                // Uses the same required keys and defaults as the footer, but the view wraps its
                // width, fills the height and is centered in the parent.
                val headerObject: JSONObject = jsonObject.getJSONObject("header")
                val headerPositionObject: JSONObject = headerObject.getJSONObject("position")
                val headerOffsetXFromCenter =
                    headerPositionObject.optInt("offsetXFromCenter", 0)
                val headerOffsetYFromCenter =
                    headerPositionObject.optInt("offsetYFromCenter", 0)
                val calculatedHeaderOffsetXFromCenter =
                    getScreenOffset(activity, 1, headerOffsetXFromCenter)
                val calculatedHeaderOffsetYFromCenter =
                    getScreenOffset(activity, 2, headerOffsetYFromCenter)
                val headerTitle = TextView(activity)
                headerTitle.text = headerObject.getString("text")
                headerTitle.setTextSize(
                    headerObject.optInt("textSize", 30).toFloat()
                )
                headerTitle.setTextColor(
                    Color.parseColor(
                        headerObject.optString("textColor", String.format("#%08X", Color.WHITE))
                    )
                )
                try {
                    headerTitle.setTypeface(getSplashFont(activity, headerObject))
                } catch (exp: java.lang.Exception) {
                    Log.e(
                        "mce", MessageFormatter.format(
                            "[SplashUtils] (addHeaderToSplash) failed to set font $exp"
                        )
                    )
                }
                // With MATCH_PARENT height and center rules, the text sits at the middle of the
                // screen before the offset translation.
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                headerTitle.layoutParams = params
                headerTitle.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                headerTitle.x = calculatedHeaderOffsetXFromCenter.toFloat()
                headerTitle.y = calculatedHeaderOffsetYFromCenter.toFloat()
                layout.addView(headerTitle)
            } catch (e: Exception) {
                Log.e(
                    "mce", MessageFormatter.format(
                        StringJoins.join("[SplashUtils] (addHeaderToSplash) failed to add header to splash screen ", e)
                    )
                )
            }
        }

        /**
         * Below Android O the prefixed tag is cut to 23 characters, the older limit on log tag
         * length; for example, a 20-character tag gives 29 characters with the 9-character prefix
         * and is cut to 23.
         */
        fun logTag(tag: String): String {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val fullTag = TAG_BASE + tag
                if (fullTag.length > 23) {
                    fullTag.substring(0, 23)
                } else {
                    fullTag
                }
            } else {
                TAG_BASE + tag
            }
        }

        fun logError(instance: String, message: String, exception: Exception) {
            val logTag = logTag(instance)
            // Nothing is logged unless the tag is enabled at this level, so the format string is
            // not applied when debug logging is off.
            if (Log.isLoggable(logTag, Log.ERROR)) {
                Log.e(logTag, message, exception)
            }
        }

        fun logDebug(instance: String, format: String, arg: Any?) {
            val logTag = logTag(instance)
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, String.format(format, arg))
            }
        }

        fun createSvgView(
            activity: AppActivity,
            type: String,
            data: String
        ): SvgImageView? {
            try {
                // Only "svg" produces a view: data is base64-decoded and parsed as SVG. Any other
                // type, or data that fails to decode or parse, returns null.
                if (type == "svg") {
                    val svgRaw: ByteArray = Base64.decode(data, Base64.DEFAULT)
                    val svgInputStream: InputStream = ByteArrayInputStream(svgRaw)
                    val svg: SvgDocument = SvgDocument.getFromInputStream(svgInputStream)
                    val svgView = SvgImageView(activity)
                    svgView.setSVG(svg)

                    return svgView
                } else if (type == "png") {
                    // PNG images are not supported
                }
            } catch (exp: java.lang.Exception) {
                // Undecodable data yields no view
            }
            return null
        }

        fun getSplashFont(activity: AppActivity, jsonObject: JSONObject): Typeface? {
            return try {
                val fontName = jsonObject.getString("font")
                // The font name from JSON is joined to a fixed asset folder; a missing "font" key
                // or asset is logged and gives null, so callers keep the default typeface.
                val fontPath = "applications/user/reflow-container-bundled/fonts/$fontName"
                Typeface.createFromAsset(activity.assets, fontPath)
            } catch (exp: java.lang.Exception) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[SplashUtils] (getSplashFont) failed get splash font ", exp)))

                return null
            }
        }

        /**
         * Create text view for the loader message from the JSON description, positioned relative to the center of the screen.
         * The view is hidden by default.
         * the JSON description is expected to look like:
         *    {
         *    "loaderMessage": {
         *      "text": "loader message",
         *      "textSize": 25, // Optional, default: 30
         *      "textColor": "#FFB933",
         *      "position": {...}
         *    }
         * }
         *
         */
        fun createSpinnerMessageView(
            activity: AppActivity,
            jsonObject: JSONObject,
            layout: RelativeLayout,
            typeface: Typeface?
        ): TextView {
            // The view is created before the try and returned even on failure, so callers always
            // get a TextView, though it may have no text and no parent.
            val textView = TextView(activity)

            try {
                val loaderMessageObject = jsonObject.getJSONObject("loaderMessage")
                textView.text = loaderMessageObject.optString("text")
                textView.setTextSize(
                    loaderMessageObject.optInt("textSize", 30).toFloat()
                )
                textView.setTextColor(
                    Color.parseColor(
                        loaderMessageObject.optString("textColor", String.format("#%08X", Color.WHITE))
                    )
                )
                val positionObject: JSONObject = loaderMessageObject.getJSONObject("position")
                val offsetXFromCenter = positionObject.optInt("offsetXFromCenter", 0)
                val offsetYFromCenter = positionObject.optInt("offsetYFromCenter", 0)
                val calculatedOffsetXFromCenter = getScreenOffset(activity, 1, offsetXFromCenter)
                val calculatedOffsetYFromCenter = getScreenOffset(activity, 2, offsetYFromCenter)
                try {
                    textView.setTypeface(typeface)
                } catch (exp: java.lang.Exception) {
                    Log.e(
                        "mce", MessageFormatter.format(
                            "[SplashUtils] (createSpinnerMessageView) failed to set font $exp"
                        )
                    )
                }
                // The text is wrapped in a full-size centered RelativeLayout, so its x and y
                // offsets move it away from the screen center.
                val params =
                        RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT)
                val relativeLayout = RelativeLayout(activity)
                 params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout.gravity = Gravity.CENTER
                relativeLayout.addView(textView)
                textView.x = calculatedOffsetXFromCenter.toFloat()
                textView.y = calculatedOffsetYFromCenter.toFloat()
                layout.addView(relativeLayout, params)
                // The message starts invisible; callers such as the dynamic-text updates decide
                // when to show it.
                textView.visibility = View.INVISIBLE
            } catch (exp: java.lang.Exception) {
                Log.e(
                    "mce", MessageFormatter.format(
                        StringJoins.join(
                            "[SplashUtils] (createSpinnerMessageView) failed to add spinner message to splash screen ",
                            exp
                        )
                    )
                )
            }
            // A missing "loaderMessage" or "position" key leaves the view unattached to layout.
            return textView
        }

        fun createProgressBar(
            activity: AppActivity,
            layout: RelativeLayout,
            xPosition: Int,
            yPosition: Int
        ): ProgressBar {
            val progressBar = ProgressBar(
                    activity, null, android.R.attr.progressBarStyle
            )
            // MULTIPLY with white leaves the spinner's own colors as they are; the filter goes on
            // the shared indeterminate drawable.
            progressBar
                .getIndeterminateDrawable()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)

            val params =
                    RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT)
            val relativeLayout = RelativeLayout(activity)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            relativeLayout.gravity = Gravity.CENTER
            relativeLayout.addView(progressBar)
            progressBar.x = xPosition.toFloat()
            progressBar.y = yPosition.toFloat()
            layout.addView(relativeLayout, params)
            // The bar is already in the layout but hidden, so later updates can toggle its
            // visibility without adding it again.
            progressBar.visibility = View.INVISIBLE
            return progressBar
        }

        // Helper function: Convert a percentage value from JSON to the corresponding pixel values for motion and position.
        fun getScreenOffset(activity: AppActivity, screenDirection: Int, offsetPercentage: Int): Int {
            // The result is a quarter of the screen size times the percentage: for a width of 1080
            // and an offset of 50, halfScreenOffset is 270 and the result is 135. Negative
            // percentages give negative offsets, and 0 gives 0.
            val scalingFactor = offsetPercentage / 100.0f
            // Only directions 1 and 2 are accepted; any other value throws NullPointerException.
            val screenDir = when (screenDirection) {
                1 -> "X"
                2 -> "Y"
                else -> throw NullPointerException()
            }

            // Before Android R the default display metrics are used; from R on, the window bounds
            // minus the system-bar insets are used, measured even when the bars are hidden.
            val screenSize: Int =
                if (screenDir == "Y") {
                    val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                    // Take actual height of drawing content, ignoring bars.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        val displayMetrics = DisplayMetrics()
                        windowManager.getDefaultDisplay().getMetrics(displayMetrics)
                        displayMetrics.heightPixels
                    } else {
                        val windowMetrics: WindowMetrics = windowManager.currentWindowMetrics
                        val windowInsets: Insets =
                                windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                                        WindowInsets.Type.systemBars()
                                )
                        windowMetrics.bounds.height() - windowInsets.top - windowInsets.bottom
                    }
                } else {
                    val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                    // Take actual width of drawing content, ignoring bars.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        val displayMetrics = DisplayMetrics()
                        windowManager.getDefaultDisplay().getMetrics(displayMetrics)
                        displayMetrics.widthPixels
                    } else {
                        val windowMetrics: WindowMetrics = windowManager.currentWindowMetrics
                        val windowInsets: Insets =
                                windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                                        WindowInsets.Type.systemBars()
                                )
                        windowMetrics.bounds.width() - windowInsets.left - windowInsets.right
                    }
                }

            // Both nonzero branches subtract half of halfScreenOffset, so the sign is kept and the
            // size is halved again; toInt then truncates toward zero.
            val halfScreenOffset = scalingFactor * screenSize / 2
            val finalOffset: Float =
                if (halfScreenOffset < 0)
                        halfScreenOffset - 0.5f * halfScreenOffset
                else if (halfScreenOffset > 0)
                        halfScreenOffset - 0.5f * halfScreenOffset
                else halfScreenOffset

            return finalOffset.toInt()
        }

        fun findCameraId(id: Int): Int {
            // Without an explicit id, search for the first back facing camera
            val numberOfCameras = Camera.getNumberOfCameras()
            // With no cameras at all, -1 is returned even for a negative id.
            if (numberOfCameras == 0) {
                Log.w("h0.i", "No cameras!")
                return -1
            }
            var idx = id
            var explicitRequest = true
            // A negative id means no explicit request: the search stops at the first back-facing
            // camera, or ends at numberOfCameras if there is none.
            if (idx < 0) {
                explicitRequest = false
                idx = 0
                while (idx < numberOfCameras) {
                    val info = Camera.CameraInfo()
                    Camera.getCameraInfo(idx, info)
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break
                    }
                    idx++
                }
            }
            // An index in range is returned as it is; for two cameras, an explicit id of 5 fails
            // this test and returns -1.
            if (idx < numberOfCameras) {
                return idx
            }
            if (explicitRequest) {
                return -1
            }
            // This is reached only by the search when no back-facing camera was found, and it
            // falls back to camera 0.
            return 0
        }

        @Throws(InterruptedException::class, ExecutionException::class)
        fun awaitTask(task: Task<*>): Any? {
            // Blocking is refused on the main thread and on the GoogleApiHandler looper thread,
            // since the task's listeners may need one of those threads to run.
            Preconditions.checkNotMainThread("Must not be called on the main application thread")
            val looper = Looper.myLooper()
            val name = looper?.thread?.name
            if (looper != null && Objects.equals(name, "GoogleApiHandler")) {
                throw IllegalStateException("Must not be called on GoogleApiHandler thread.")
            }

            Preconditions.checkNotNull("Task must not be null", task)
            // A finished task is read at once, without registering listeners.
            if (task.isComplete()) {
                return getTaskResult(task)
            }

            // The same holder is registered as the success, failure and cancel listener on the
            // immediate executor, so its latch is released on whatever thread completes the task,
            // and getTaskResult then reads the outcome.
            val waitHolder = PrintHolder(7)
            val executor = TaskExecutors.IMMEDIATE
            task.addOnSuccessListener(executor, waitHolder)
            task.addOnFailureListener(executor, waitHolder)
            task.addOnCanceledListener(executor, waitHolder)
            waitHolder.latch.await()
            return getTaskResult(task)
        }

        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun awaitTaskTimeout(task: Task<*>, timeout: Long, unit: TimeUnit?): Any? {
            Preconditions.checkNotMainThread("Must not be called on the main application thread")
            Looper.myLooper()?.run {
                if (Objects.equals(thread.name, "GoogleApiHandler")) {
                    throw IllegalStateException("Must not be called on GoogleApiHandler thread.")
                }
            }

            Preconditions.checkNotNull("Task must not be null", task)
            Preconditions.checkNotNull("TimeUnit must not be null", unit)
            if (task.isComplete()) {
                return getTaskResult(task)
            }

            val waitHolder = PrintHolder(7)
            val executor = TaskExecutors.IMMEDIATE
            task.addOnSuccessListener(executor, waitHolder)
            task.addOnFailureListener(executor, waitHolder)
            task.addOnCanceledListener(executor, waitHolder)
            // await returns false when the timeout passes first, which leads to the
            // TimeoutException below; unit was checked for null just above, so the !! does not
            // throw.
            if (waitHolder.latch.await(timeout, unit!!)) {
                return getTaskResult(task)
            }

            throw TimeoutException("Timed out waiting for Task")
        }

        fun callOn(executor: Executor, callable: Callable<*>): Task<Any?> {
            Preconditions.checkNotNull("Executor must not be null", executor)
            val task = TaskCompletionSource<Any?>()
            // The runnable is given the completion source, so the callable's outcome becomes the
            // state of the returned task.
            executor.execute(TaskRunnable(task, 25, callable))
            return task.task
        }

        fun whenAllTasks(vararg array: Task<*>?): Task<*> {
            val combined: Task<*>
            // No tasks gives a task that has already succeeded with an empty list.
            if (array.isEmpty()) {
                return completedTask(Collections.emptyList<Any>())
            }

            val tasks: List<Task<*>?> = array.asList()
            val mainExecutor = TaskExecutors.MAIN_THREAD
            if (tasks.isNotEmpty()) {
                val allDone: Task<Any?>
                if (tasks.isEmpty()) {
                    allDone = completedTask(null)
                } else {
                    // Every entry is checked for null before any listener is attached, so a null
                    // fails fast with NullPointerException and nothing is registered.
                    for (task in tasks) {
                        if (task == null) {
                            throw NullPointerException("null tasks are not accepted")
                        }
                    }

                    val allDoneSource = TaskCompletionSource<Any?>()
                    // One shared listener is sized to the task count and completes allDoneSource
                    // once every task has finished in any way.
                    val listener = WhenAllListener(tasks.size, allDoneSource)
                    for (task in tasks) {
                        val immediate = TaskExecutors.IMMEDIATE
                        task!!.addOnSuccessListener(immediate, listener)
                        task.addOnFailureListener(immediate, listener)
                        task.addOnCanceledListener(immediate, listener)
                    }
                    allDone = allDoneSource.task
                }
                // The final step runs on the main thread and builds the combined result from the
                // original task list through ResultsContinuation.
                combined = allDone.continueWith(mainExecutor, ResultsContinuation(tasks))
            } else {
                combined = completedTask(Collections.emptyList<Any>())
            }
            return combined
        }

        suspend fun firstElement(flow: DataFlow<Any>): Any? {
            // The sentinel marks "no value yet", so a flow that emits null can still be told apart
            // from an empty flow.
            val result = ValueRef(0)
            result.value = FlowSentinels.nullElement
            val collector = ValueCollector(16, result)
            try {
                flow.collect(collector)
            } catch (e: AbortFlowException) {
                // Only the abort raised by this collector ends the collection quietly
                if (e.element !== collector) {
                    throw e
                }
            }
            // If the collector never stored a value, the sentinel is still there and the flow is
            // treated as empty.
            val first = result.value
            if (first === FlowSentinels.nullElement) {
                throw NoSuchElementException("Expected at least one element")
            }
            return first
        }

        @JvmStatic
        fun addBackgroundToSplash(
                activity: AppActivity,
                jsonObject: JSONObject,
                layout: RelativeLayout
        ) {
            try {
                val backgroundObject = jsonObject.getJSONObject("backgroundImage")
                // A null view, from an unsupported type or undecodable data, ends the method
                // quietly without an error log.
                val svgView =
                        createSvgView(
                                activity, backgroundObject.getString("type"), backgroundObject.getString("data")
                        )
                                ?: return
                val svgParams =
                        RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT)
                svgParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE)
                svgParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE)

                svgView.setLayoutParams(svgParams)
                svgView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // Position is optional here, unlike in the header and footer; without it the image
                // stays at the top left and fills the layout.
                val positionObject: JSONObject? = backgroundObject.optJSONObject("position")
                if (positionObject != null) {
                    val positionXFromCenter = positionObject.optInt("offsetXFromCenter", 0)
                    val positionYFromCenter = positionObject.optInt("offsetYFromCenter", 0)
                    val calculatedPositionXFromCenter =
                            getScreenOffset(activity, 1, positionXFromCenter)
                    val calculatedPositionYFromCenter =
                            getScreenOffset(activity, 2, positionYFromCenter)
                    svgView.setY(calculatedPositionYFromCenter.toFloat())
                    svgView.setX(calculatedPositionXFromCenter.toFloat())
                }
                layout.addView(svgView, svgParams)
            } catch (e: Exception) {
                Log.e(
                        "mce",
                        MessageFormatter.format(
                                StringJoins.join("[SplashUtils] (addBackgroundToSplash) failed to add logo to background screen ", e)))
            }
        }

        @Throws(ExecutionException::class)
        fun getTaskResult(task: Task<*>) : Any? {
            // A success returns the result, a cancellation throws CancellationException, and a
            // failure wraps the task's exception in ExecutionException.
            return if (task.isSuccessful()) {
                task.getResult()
            } else if (task.isCanceled) {
                throw CancellationException("Task is already canceled")
            } else {
                throw ExecutionException(task.getException())
            }
        }

        // Helper function for replacing dynamic text timeline items
        @JvmStatic
        fun addDynamicTextToSplash(
                activity: AppActivity,
                jsonObject: JSONObject,
                layout: RelativeLayout
        ) {
            try {
                val dynamicTextObject = jsonObject.getJSONObject("dynamicText")
                val array = dynamicTextObject.getJSONArray("instructions")
                val textSize: Int = dynamicTextObject.optInt("textSize", 20)
                // Single-element arrays act as shared mutable holders handed to DispatchTask.
                var textContent = arrayOfNulls<String>(1)
                val textColor: Int =
                        Color.parseColor(dynamicTextObject.optString("textColor", String.format("#%08X", Color.WHITE)))
                var showLoader = booleanArrayOf(false)
                val positionObject: JSONObject = dynamicTextObject.getJSONObject("position")
                val offsetXFromCenter = positionObject.optInt("offsetXFromCenter", 0)
                val offsetYFromCenter = positionObject.optInt("offsetYFromCenter", 0)
                val calculatedOffsetXFromCenter = getScreenOffset(activity, 1, offsetXFromCenter)
                val calculatedOffsetYFromCenter = getScreenOffset(activity, 2, offsetYFromCenter)
                // "position" and "loaderPosition" are both required; if either is missing, the
                // whole dynamic text is skipped and logged.
                val loaderPosition: JSONObject = dynamicTextObject.getJSONObject("loaderPosition")
                val loaderXFromCenter = loaderPosition.optInt("offsetXFromCenter", 0)
                val loaderYFromCenter = loaderPosition.optInt("offsetYFromCenter", 0)
                val calculatedLoaderXFromCenter = getScreenOffset(activity, 1, loaderXFromCenter)
                val calculatedLoaderYFromCenter = getScreenOffset(activity, 2, loaderYFromCenter)
                // The loader and spinner message are added to layout before the text view, so the
                // text draws above them; an exception later on leaves them in the layout, hidden.
                val loader =
                        createProgressBar(
                                activity, layout, calculatedLoaderXFromCenter, calculatedLoaderYFromCenter,
                        )
                val typeface = getSplashFont(activity, dynamicTextObject)
                val spinnerMessage =
                        createSpinnerMessageView(activity, dynamicTextObject, layout, typeface)
                val dynamicText: TextView = TextView(activity)
                // The first instruction's text is shown at once; an empty instruction array throws
                // here and the catch logs it.
                textContent[0] = array.getJSONObject(0).optString("text", "Loading...")
                dynamicText.text = textContent[0]
                dynamicText.setTextSize(textSize.toFloat())
                dynamicText.setTextColor(textColor)
                try {
                    dynamicText.setTypeface(typeface)
                } catch (exp: java.lang.Exception) {
                    Log.e(
                            "mce", MessageFormatter.format("[SplashUtils] (addDynamicTextToSplash) failed to get font $exp")
                    )
                }
                val params =
                        RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                dynamicText.layoutParams = params
                dynamicText.gravity = Gravity.CENTER
                dynamicText.x = calculatedOffsetXFromCenter.toFloat()
                dynamicText.y = calculatedOffsetYFromCenter.toFloat()
                layout.addView(dynamicText)
                // Every instruction with timeToPresentMs set is posted to the main looper with
                // that delay in milliseconds, counted from this call; instructions without it are
                // never scheduled.
                for (i in 0 until array.length()) {
                    val instruction: JSONObject = array.getJSONObject(i)
                    val timeToPresentMs = instruction.optInt("timeToPresentMs", -1)
                    // Each timed update gets its own holders, so it shows its own text and loader flag.
                    showLoader = booleanArrayOf(instruction.optBoolean("showLoader", false))
                    textContent = arrayOf<String?>(instruction.optString("text", "loading..."))
                    val handler = Handler(Looper.getMainLooper())
                    // Only -1 is treated as unset, so an explicit 0 is posted to run as soon as
                    // the main looper gets to it.
                    if (timeToPresentMs != -1) {
                        handler.postDelayed(
                                DispatchTask(
                                        dynamicText,
                                        textContent,
                                        showLoader,
                                        loader,
                                        spinnerMessage
                                ),
                                timeToPresentMs.toLong()
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(
                        "mce",
                        MessageFormatter.format(
                                StringJoins.join("[SplashUtils] (addDynamicTextToSplash) failed to add dynamic text ", e)
                        )
                )
            }
        }

        /**
         * Create image for splash screen from an SVG JSON description,
         * the JSON description is expected to look like:
         *    {
         *          "image": {
         *             "type": "svg",
         *             "data": "... (base64 of an svg xml)",
         *             "scalerHorizontal": 1.0, // Optional, default: 1.0
         *             "scalerVertical": 1.0, // Optional, default: 1.0
         *             "logoModify": {...} // Optional
         *             }
         *     }
         *
         */
        @JvmStatic
        fun addLogoToSplash(
                activity: AppActivity,
                jsonObject: JSONObject,
                width: Int,
                height: Int,
                orientation: Int,
                layout: RelativeLayout
        ) {
            try {
                val imageObject = jsonObject.getJSONObject("image")
                val horizontalScaler = imageObject.optDouble("scalerHorizontal", 1.0)
                val verticalScaler = imageObject.optDouble("scalerVertical", 1.0)
                // A portrait [orientation] selects the horizontal factor; any other value selects the
                // vertical one. For width 400 and a factor of 0.5, the view is 200 px wide.
                val finalScaler = if (orientation == Configuration.ORIENTATION_PORTRAIT) horizontalScaler else verticalScaler
                val modifyLogoObject = imageObject.optJSONObject("logoModify")
                var offsetXFromCenter = 0
                var offsetYFromCenter = 0
                if (modifyLogoObject != null) {
                    offsetXFromCenter = modifyLogoObject.optInt("offsetXFromCenter", 0)
                    offsetYFromCenter = modifyLogoObject.optInt("offsetYFromCenter", 0)
                    offsetXFromCenter = getScreenOffset(activity, 1, offsetXFromCenter)
                    offsetYFromCenter = getScreenOffset(activity, 2, offsetYFromCenter)
                }

                val logoView =
                        createSvgView(
                                activity, imageObject.getString("type"), imageObject.getString("data")
                        )
                // Size is the given width and height times the chosen factor, rounded to whole
                // pixels.
                val params =
                        RelativeLayout.LayoutParams(
                                Math.round(width * finalScaler).toInt(),
                                Math.round(height * finalScaler).toInt()
                        )
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                // If createSvgView returned null, this throws, and the outer catch logs it so no
                // logo is added.
                logoView!!.layoutParams = params
                logoView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                layout.addView(logoView)
                logoView.x = offsetXFromCenter.toFloat()
                logoView.y = offsetYFromCenter.toFloat()
            } catch (e: Exception) {
                Log.e(
                        "mce",
                        MessageFormatter.format(
                                StringJoins.join("[SplashUtils] (addLogoToSplash) failed to add logo to splash screen ", e)
                        )
                )
            }
        }
    }

    /**
     * Subclasses report readiness by overriding this; the base always answers false.
     */
    open val isReady: Boolean
        get() = false

    /**
     * Subclasses supply show and hide; reset does nothing unless overridden.
     */
    abstract fun hide()
    open fun reset() {}
    abstract fun show()

}
