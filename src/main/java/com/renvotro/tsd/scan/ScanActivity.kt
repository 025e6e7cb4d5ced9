/*
 * Base activity for barcode-scanning screens: it wires up the shared six-tile bottom bar, the
 * header captions and the badges, and turns hardware scans into calls to processBarcode. Scans
 * arrive either as broadcasts through scanReceiver or through hardwareCallback, which is installed
 * into ScannerController and ScannerSupport in onResume and removed in onStop only if it is still
 * the installed one. On devices where ScannerSupport reports no support, key code 139 drives the
 * scan trigger directly. Every hardware scan passes through handleBarcode, which drops empty and
 * repeated codes, beeps and then calls the overridable processBarcode. By default processBarcode
 * hands the code to sessionScanner, and that ScanHandler's onDone refreshes the header and badges.
 */
package com.renvotro.tsd.scan

import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.os.VibratorManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.compat.ViewCompatUtils
import app.prefs.BadgeCounter
import app.prefs.TsdPrefs
import app.scan.input.TripleTapClickHandler
import app.scan.input.HeaderLogo
import app.scan.input.ScaleLayoutListener
import app.scan.input.TsdHelpers
import app.ui.layout.AlignPair
import app.ui.menu.MenuOnClickListener
import app.util.VibrationPatterns
import com.renvotro.tsd.R
import com.renvotro.tsd.SquareImageButton
import com.renvotro.tsd.ui.TsdStateView
import device.sdk.ScanManager
import kotlin.jvm.internal.Ref

/**
 * Base activity for screens that receive barcode scans.
 * Subclasses override processBarcode().
 */
abstract class ScanActivity : AppCompatActivity() {

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------

    var topLabel: TextView? = null
    /**
     * The three labels are bound in onPostCreate to R.id.one, R.id.settings and R.id.more, so they
     * are null before that and on layouts without those ids.
     */
    var middleLabel: TextView? = null
    var bottomLabel: TextView? = null
    /**
     * Fixed default returned by isTouchGuardEnabled; a subclass disables the edge-swipe close by
     * overriding that method, not by changing this value.
     */
    private val touchGuardEnabled: Boolean = true
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared on ACTION_UP to measure the
     * gesture.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f

    /** Sub-system instances — one per responsibility */
    private val actionRegistry = ScanBroadcastConfig()
    /**
     * Holds the last accepted barcode and its uptime for handleBarcode's duplicate check; it is
     * written only on devices ScannerSupport reports as supported.
     */
    private val scanDebouncer = ScanDebounceState()
    /**
     * Assigned in onCreate, so calling sendBarcode or processBarcode earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionScanner: ScanHandler

    /** Delegates barcode events from all hardware sources to this activity. */
    private val hardwareCallback = ScanActivityHardwareCallback(this)
    var keyHeld = false

    /**
     * Built on first access through TsdPrefsFactory, after the context is attached; getCaption and
     * updateHeaderViews build their own TsdPrefs instead.
     */
    private val prefs: TsdPrefs by lazy(TsdPrefsFactory(this))
    // ------------------------------------------------------------------
    // Overrides — Touch / Key interception
    // ------------------------------------------------------------------

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A swipe that starts in the right 24dp strip, moves at least 48dp left and drifts
        // vertically no more than 24dp closes the screen. At density 2 on a 720px screen, DOWN at
        // x 690 and UP at x 580 with dy 30 gives 690 ≥ 672, dx −110 ≤ −96 and 30 ≤ 48, so finish()
        // runs.
        if (isTouchGuardEnabled()) {
            val density = resources.displayMetrics.density
            val edgeZonePx = 24f * density   // 24dp — зона у правого края
            val swipeLeftPx = 48f * density  // 48dp — минимальный свайп влево
            val screenWidth = resources.displayMetrics.widthPixels
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                }
                MotionEvent.ACTION_UP -> {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    val startedAtRightEdge = downX >= (screenWidth - edgeZonePx)
                    val swipedLeft = dx <= -swipeLeftPx
                    val mostlyHorizontal = kotlin.math.abs(dy) <= edgeZonePx
                    if (startedAtRightEdge && swipedLeft && mostlyHorizontal) {
                        finish()
                    }
                }
            }
        }
        // The event is always forwarded, even after finish(), so child views still receive the
        // full gesture.
        return super.dispatchTouchEvent(ev)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Applies the density fix to the incoming base context; onCreate applies it again to the
        // activity itself.
        TsdHelpers.applyDensityFix(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Применяем density fix как можно раньше
        TsdHelpers.applyDensityFix(this)
        // The fix runs before super.onCreate so that anything super sets up already sees the
        // adjusted density.
        super.onCreate(savedInstanceState)
        // After a barcode is handled, the handler's onDone runs RefreshUiAction, which is what
        // reaches refreshUi and the header and badge update.
        sessionScanner = ScanHandler(this).apply {
            onDone = RefreshUiAction(this@ScanActivity)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // This runs after the subclass's onCreate has set its layout, so the tab bar views can be
        // found here. The tile row is taken as the grandparent of tab_home.
        super.onPostCreate(savedInstanceState)

        // Одинаковые горизонтальные отступы у всех плиток нижней панели.
        val tileIds = intArrayOf(
            R.id.tab_home, R.id.logo, R.id.tab_profile,
            R.id.tab_receiving, R.id.tab_scan, R.id.tab_placement
        )
        ((findViewById<View>(R.id.tab_home)?.parent as? View)?.parent as? ViewGroup)?.let { row ->
            val margin = 6
            // Every child of the row gets 6 raw pixels of left and right margin, not dp; children
            // without margin params are skipped, and layoutParams is reassigned only when a value
            // changes, which avoids needless relayouts.
            for (i in 0 until row.childCount) {
                val child = row.getChildAt(i)
                val lp = child.layoutParams as? ViewGroup.MarginLayoutParams ?: continue
                if (lp.leftMargin != margin || lp.rightMargin != margin) {
                    lp.setMargins(margin, lp.topMargin, margin, lp.bottomMargin)
                    child.layoutParams = lp
                }
            }
        }

        // Each tile gets its own SectionClickListener carrying its id; ids missing from the layout
        // are skipped by the safe call.
        tileIds.forEach { id ->
            findViewById<View>(id)?.setOnClickListener(SectionClickListener(this, id))
        }

        // Highlight the tile passed in the `active_tab` extra, if any.
        val activeId = intent.getIntExtra("active_tab", -1)
        // The active_tab extra holds a view id; −1 means none, and an id not in the layout is
        // ignored.
        if (activeId != -1) {
            findViewById<View>(activeId)?.isSelected = true
        }

        // Tint every tile image with the tab color state list.
        tileIds.forEach { id ->
            (findViewById<View>(id) as? ImageView)?.let { tile ->
                ContextCompat.getColorStateList(tile.context, R.color.ic_tab_tcolor)?.let {
                    ViewCompatUtils.setImageTint(tile, it)
                }
            }
        }

        // Production mode, read once here, picks the logo image, its scale ratio and its content
        // description together.
        val isProd = prefs.isProduction()
        (findViewById<View>(R.id.logo) as? ImageView)?.setImageResource(
            if (isProd) R.drawable.logo77b else R.drawable.logo77
        )
        (findViewById<View>(R.id.logo) as? SquareImageButton)?.let { logo ->
            // Logo scale: production 1.3x, non-production 1.0x
            val targetScale = if (isProd) 1.3f else 1.0f
            // Layout is requested only when the ratio actually changes, so repeated onPostCreate
            // calls cost nothing.
            if (logo.ratio != targetScale) {
                logo.ratio = targetScale
                logo.requestLayout()
            }
        }
        findViewById<View>(R.id.logo)?.contentDescription =
            getString(if (isProd) R.string.s_prod_play_arrow_slash else R.string.s_prod_play_arrow)
        findViewById<View>(R.id.tab_profile)?.contentDescription = getString(R.string.scan_nav_title)

        topLabel = findViewById(R.id.one)
        middleLabel = findViewById(R.id.settings)
        bottomLabel = findViewById(R.id.more)

        findViewById<View>(R.id.caption)?.setOnClickListener(MenuOnClickListener(6, this))

        TsdHelpers.applyUpdateStatusColor(window.decorView)
        HeaderLogo.attachLogo(window.decorView)

        // Click handler on the connection status view with a shared tap counter and its reset runnable.
        val navigator = OpenFeedbackAction(this)
        // The tap counter is a shared IntRef, so TripleTapClickHandler and its reset runnable
        // update the same count through the main-thread handler before navigator runs.
        findViewById<View?>(R.id.connection_status)?.let { statusView ->
            val mainHandler = Handler(Looper.getMainLooper())
            val tapCount = Ref.IntRef()
            val resetTaps = AlignPair(8, tapCount)
            statusView.setOnClickListener(TripleTapClickHandler(tapCount, mainHandler, resetTaps, navigator))
        }

        TsdHelpers.applyUpscaledTextStyle(window.decorView)

        // Масштабирование корневых вьюх вкладок для upscale-профиля
        window.decorView?.let { root ->
            val ctx = root.context
            // The upscale profile sets one scale factor, the square-button icon padding and the
            // extra top padding of the tile row, all below.
            val isUpscaled = TsdHelpers.isUpscaleProfile(ctx)
            // Для upscale-профиля увеличиваем контент на ~8.9%.
            val scale = if (isUpscaled) 1.089f else 1.0f

            // Upscale-профиль = 15, иначе 18
            SquareImageButton.iconPaddingPx = if (isUpscaled) 15 else 18

            // Применяем к корневым объектам вкладок
            val ids = TsdHelpers.ROOT_CONTENT_IDS
            // Exactly six entries of ROOT_CONTENT_IDS are read, so that array must hold at least
            // six ids; views missing from the layout are skipped.
            for (i in 0 until 6) {
                root.findViewById<View?>(ids[i])?.let { v ->
                    v.scaleX = scale
                    v.scaleY = scale
                    v.requestLayout()
                    v.post(AlignPair(9, v))

                    // Слушатель раскладки вешается один раз; тег отмечает уже подписанные вьюхи.
                    val tagged = v.tag as? Int
                    // The tag marks a view that already has its ScaleLayoutListener, so repeated
                    // passes add only one listener. Any other tag value on that view is
                    // overwritten here.
                    val alreadyHooked = tagged == 8042402
                    if (tagged == null || !alreadyHooked) {
                        v.tag = 8042402
                        v.addOnLayoutChangeListener(ScaleLayoutListener())
                    }
                }
            }

            // Дополнительный отступ сверху для строки плиток
            if (scale != 1.0f) {
                root.findViewById<View?>(R.id.tab_home)?.parent?.let { row ->
                    val mnuRowContainer = (row as? View)?.parent
                    if (mnuRowContainer is ViewGroup) {
                        // Worked example for scale 1.089: round(0.089 × 68) + 2 = round(6.05) + 2
                        // = 8 px. Padding is raised only when the current top padding is below
                        // that, so larger padding is kept.
                        val extraPx = Math.round((scale - 1f) * 68f) + 2
                        if (mnuRowContainer.paddingTop < extraPx) {
                            mnuRowContainer.setPadding(
                                mnuRowContainer.paddingLeft,
                                extraPx,
                                mnuRowContainer.paddingRight,
                                mnuRowContainer.paddingBottom
                            )
                        }
                    }
                }
            }
        }
    }

    // Register hardware input callback so barcode events reach us.
    override fun onResume() {
        super.onResume()

        // Register all barcode broadcast actions from config
        for (action in ScanBroadcastConfig.scanActions) {
            // The same scanReceiver is registered once per configured action, exported so that
            // broadcasts from other apps, such as the device scan service, reach it.
            ContextCompat.registerReceiver(this, scanReceiver, IntentFilter(action), ContextCompat.RECEIVER_EXPORTED)
        }

        // Register app-level hardware scan callback with global ScanListeners
        ScannerController.appContext = applicationContext
        // Installing hardwareCallback as the global scanner routes controller scans to the most
        // recently resumed ScanActivity.
        ScannerController.scanner = hardwareCallback
        ScannerController.checkDeviceSupport()

        // Connect to the Point Mobile ScanManager on supported devices
        if (ScannerSupport.isSupportedDevice()) {
            ScannerSupport.appContext = applicationContext
            ScannerSupport.scanListener = hardwareCallback
            // Connection happens once per process: the null check on scanReceiver skips it while a
            // receiver from an earlier activity is still registered against the application
            // context.
            synchronized(ScannerSupport) {
                if (ScannerSupport.scanReceiver == null) {
                    val ctx = ScannerSupport.appContext
                    if (ctx != null) {
                        try {
                            val manager = ScanManager()
                            try {
                                val resultType = manager.aDecodeGetResultType()
                                // The decoder's result type is set to 0 so results arrive as the
                                // USERMSG broadcast listened for below; failure here is logged,
                                // and the connection still goes ahead.
                                manager.aDecodeSetResultType(0)
                                Log.e("PointMobileScanner", "result type $resultType -> 0 (USERMSG)")
                            } catch (e: Throwable) {
                                Log.e("PointMobileScanner", "setResultType failed", e)
                            }
                            val receiver = ScanResultReceiver()
                            val filter = IntentFilter("device.common.USERMSG")
                            ContextCompat.registerReceiver(
                                ctx, receiver, filter, null, null, ContextCompat.RECEIVER_EXPORTED
                            )
                            // The manager and receiver are stored only after registration
                            // succeeds, so a non-null scanReceiver means a registered one.
                            ScannerSupport.scanManager = manager
                            ScannerSupport.scanReceiver = receiver
                            Log.e("PointMobileScanner", "scanner connected (manufacturer=" + Build.MANUFACTURER + ")")
                        } catch (e: Throwable) {
                            // On any failure both are cleared, so the next onResume tries to
                            // connect again.
                            ScannerSupport.scanManager = null
                            ScannerSupport.scanReceiver = null
                            Log.e("PointMobileScanner", "scanner connect failed", e)
                        }
                    }
                }
            }
        }

        // Subscribe to tab-bar badge updates
        BadgeCounter.listeners.add(badgeListener)
        // Paint current badges immediately, then request a refresh.
        badgeListener.onBadgesChanged(BadgeCounter.buildTabBadges())
        // The current counts are painted synchronously first, so the badges are not blank while
        // the refresh runs.
        BadgeCounter.refresh(this, false)
    }

    // Detach hardware callbacks and stop the scan trigger.
    override fun onStop() {
        // scanReceiver is unregistered in onStop, while it is registered in onResume.
        unregisterReceiver(scanReceiver)
        // The identity check matters because the next activity's onResume runs before this one's
        // onStop; clearing the callback unconditionally would detach the screen now in front.
        if (ScannerController.scanner === hardwareCallback) {
            ScannerController.scanner = null
        }
        // The trigger is stopped unconditionally, even when another activity owns the callback.
        ScannerController.stopScanner()
        if (ScannerSupport.scanListener === hardwareCallback) {
            ScannerSupport.scanListener = null
        }
        super.onStop()
    }

    override fun onPause() {
        // Removed in onPause, matching the add in onResume, so a paused screen stops repainting
        // its badges.
        BadgeCounter.listeners.remove(badgeListener)
        super.onPause()
    }

    // ------------------------------------------------------------------
    // Key events — scan trigger key on devices without Point Mobile support
    // ------------------------------------------------------------------

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Key code 139 acts as the scan key only on devices without ScannerSupport; otherwise
        // normal key handling applies.
        val isBlockedF8 = keyCode == 139 || keyCode == 139
        if (isBlockedF8 && !ScannerSupport.isSupportedDevice()) {
            // Only the first down event resets the scanner; auto-repeats from holding the key are
            // consumed and do nothing.
            if (event.repeatCount == 0) {
                ScannerController.resetScanner()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Intercepts the scan key at the dispatch level on devices without
     * Point Mobile scanner support and drives the scan trigger from it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Handling the key at dispatch level means the scan key returns true before super, so
        // views never receive it. Down with repeat 0 resets the scanner, and up stops it.
        val isBlockedF8 = event.keyCode == 139 || event.keyCode == 139
        if (isBlockedF8 && !ScannerSupport.isSupportedDevice()) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.repeatCount == 0) {
                    ScannerController.resetScanner()
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                // Releasing the key always stops the trigger, pairing with the reset done on the
                // first down.
                ScannerController.stopScanner()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Handle key release — deactivates the scan trigger. */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val isBlockedF8 = keyCode == 139 || keyCode == 139
        if (isBlockedF8 && !ScannerSupport.isSupportedDevice()) {
            ScannerController.stopScanner()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Бейдж с числом поверх плитки: больше 99 показывается как "99+".
     * Скрыт, если счётчик не задан или не больше нуля.
     */
    fun setBadgeCount(badge: TextView?, count: Int?) {
        // Worked example: count 150 shows "99+", count 7 shows "7", and null, 0 or negative hide
        // the badge.
        if (badge == null) return
        if (count == null || count <= 0) {
            badge.visibility = View.GONE
            return
        }
        badge.text = if (count > 99) "99+" else count.toString()
        badge.visibility = View.VISIBLE
    }

    /** Passes a barcode to the session scanner; returns whether it was handled. */
    protected fun sendBarcode(barcode: String): Boolean = sessionScanner.handleBarcode(barcode)

    // ---- BadgeListener binding for the 6-tab bar -----------------------------

    private val badgeListener = ScanActivityBadgeListener(this)

    /** BroadcastReceiver for app-level barcode broadcasts. */
    private val scanReceiver = ScanActivityScanReceiver(this)

    protected open fun isTouchGuardEnabled() = touchGuardEnabled

    // ------------------------------------------------------------------
    // Private helpers — UI refresh, scan feedback, header caption
    // ------------------------------------------------------------------

    /** Refresh visible UI — update header views and badge counters. */
    open fun refreshUi() {
        updateHeaderViews()
        BadgeCounter.refresh(this, true)
    }

    /**
     * Обработка штрих-кода; наследники переопределяют.
     * По умолчанию показывает тост, если сессия штрих-код не обработала.
     */
    protected open fun processBarcode(barcode: String) {
        if (!sessionScanner.handleBarcode(barcode)) {
            Toast.makeText(this, "Сканировано: $barcode", Toast.LENGTH_SHORT).show()
        }
    }

    /** Show a loading placeholder in a TextView, or restore its previous text. */
    fun setLoading(view: TextView?, v: Boolean) {
        if (view == null) return
        if (v) {
            // The current text is kept in the view's tag and restored when loading ends, so the
            // tag must not be used by other code while loading.
            view.tag = view.text
            view.text = getString(R.string.loading)
        } else {
            (view.tag as? CharSequence)?.let { view.setText(it) }
            view.tag = null
        }
    }

    /** Loading state of a submit button: the loading placeholder, disabled until loading ends. */
    fun setButtonLoading(button: Button, loading: Boolean) {
        // Reading the tag as the loading marker keeps a second call with true from overwriting the
        // saved text with the placeholder. A second call with false does not run setLoading again.
        if (loading != (button.tag is CharSequence)) setLoading(button, loading)
        button.isEnabled = !loading
    }

    fun showButtonProgress(button: Button, loading: Boolean) = setButtonLoading(button, loading)

    /** Find the inline state-view widget by id. */
    private fun getStateView(): TsdStateView? {
        return findViewById(com.renvotro.tsd.R.id.state_view)
    }

    /** Signal an error to the user and show it in the inline state view. */
    fun showErrorState(message: String) {
        // An error always gets the physical alert (subject to beep_on_scan) even when the layout
        // has no state view.
        signalScanFeedback()
        val stateView = getStateView()
        if (stateView != null) {
            // The level passed to showInlineMessage is 3 here, 2 in showWarningState and 1 in
            // showInfoState.
            stateView.showInlineMessage(3, message)
        }
    }

    /** Show an info message in the inline state view. */
    fun showInfoState(message: String) {
        val stateView = getStateView()
        if (stateView != null) {
            stateView.showInlineMessage(1, message)
        }
    }

    /** Show the "offline" state view. */
    fun showOfflineState() {
        val s = getString(R.string.state_offline_note)
        showInfoState(s)
    }

    /** Show a warning message in the inline state view. */
    fun showWarningState(message: String) {
        val stateView = getStateView()
        if (stateView != null) {
            stateView.showInlineMessage(2, message)
        }
    }

    /**
     * Signal a scan error to the user physically: a long alert tone and a
     * double vibration. Does nothing when beep_on_scan is off.
     */
    fun signalScanFeedback() {
        // The same beep_on_scan preference, defaulting to true, gates both this alert and the
        // short scan beep in handleBarcode.
        if (!prefs.prefs.getBoolean("beep_on_scan", true)) return // respect user preference
        try {
            val tone = ToneGenerator(AudioManager.STREAM_ALARM, 100)
            // The tone plays for 700 ms and its generator is released at 800 ms, after the tone
            // has ended. Any failure in creating or playing it is swallowed, so the vibration
            // still runs.
            tone.startTone(55, 700)
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 800)
        } catch (_: Throwable) {}
        try {
            val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Pattern: 0 ms delay, 300 ms on, 100 ms off, 300 ms on. The pre-O path passes
                // repeat −1, so it plays once.
                vib?.vibrate(VibrationPatterns.waveform(longArrayOf(0, 300, 100, 300)))
            } else {
                @Suppress("DEPRECATION")
                vib?.vibrate(longArrayOf(0, 300, 100, 300), -1)
            }
        } catch (_: Throwable) {}
    }

    /** Refresh header fields from current TsdPrefs values. */
    fun updateHeaderViews() {
        // A fresh TsdPrefs is read on every call, so the header shows the values stored at that
        // moment.
        val p = TsdPrefs(this)
        findViewById<View>(R.id.caption)?.let { v ->
            (v as? TextView)?.let { tv ->
                tv.text = p.getHeaderCaption()
            }
        }
        findViewById<View>(R.id.role)?.let { v ->
            (v as? TextView)?.let { tv ->
                tv.text = p.userRole
                // An empty role hides its view instead of leaving a blank line.
                tv.visibility = if (p.userRole.isEmpty()) View.GONE else View.VISIBLE
            }
        }
        findViewById<View>(R.id.caption_center)?.let { v ->
            (v as? TextView)?.let { tv ->
                tv.text = getCaption()
                // The center caption hides when getCaption returns an empty name.
                tv.visibility = if (tv.text.isEmpty()) View.GONE else View.VISIBLE
            }
            if (v is TextView) {
                // The suffix color is applied after the text is set, because
                // highlightAddressSuffix reads the text back from the view.
                highlightAddressSuffix(v)
            }
        }
    }

    /** Header set-up of a screen's own layout (toolbar or header include): the header refresh. */
    fun setupToolbar() = updateHeaderViews()

    fun setupHeader() = updateHeaderViews()

    /**
     * Выделить цветом суффикс " (адресный)" в подписи склада.
     * Если суффикса нет — ничего не меняется.
     */
    fun highlightAddressSuffix(tv: TextView) {
        val full = tv.text?.toString() ?: return
        val marker = " (адресный)"
        val startInText = full.indexOf(marker)
        if (startInText < 0) return // нет подписи — нечего подсвечивать

        val span = SpannableString(full)
        val carrot = ForegroundColorSpan(ContextCompat.getColor(this, R.color.carrot))
        // The span starts one character after the match, so the leading space stays uncolored and
        // everything from the opening parenthesis to the end of the text is colored.
        span.setSpan(carrot, startInText + 1, full.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = span
    }

    /** Текст подписи заголовка — общая логика без дублирования. */
    fun getCaption(): String {
        val p = TsdPrefs(this)
        // On production, a non-blank unit name replaces the warehouse name. The
        // addressed-warehouse format applies only off production, so at most one of the two
        // rewrites applies.
        var name = p.warehouseName
        val unit = p.prefs.getString("warehouse_unit_name", "") ?: ""
        // На production показываем название подразделения, если оно задано.
        if (p.isProduction() && unit.isNotBlank()) {
            name = unit
        }
        if (p.isWarehouseAddressed && !p.isProduction()) {
            name = getString(R.string.s_addressed_prod_prefix_is, name)
        }
        return name
    }

    /**
     * Общий путь для аппаратного скана: на устройствах Point Mobile повтор того же
     * штрих-кода в окне антидребезга отбрасывается, затем сигнал и processBarcode().
     */
    internal fun handleBarcode(joined: String) {
        // Skip empty scans
        if (joined.isEmpty()) return
        // Debounce: identical barcode within the debounce window does not retrigger
        if (ScannerSupport.isSupportedDevice()) {
            // Uptime is used, so wall-clock changes cannot open or close the debounce window.
            val now = SystemClock.uptimeMillis()
            if (joined == scanDebouncer.lastBarcode) {
                val last = scanDebouncer.lastScanTime
                // Only the same code within debounceMillis of the last accepted scan is dropped.
                // Dropped scans do not move lastScanTime, so a held repeat is measured from the
                // first accepted read.
                if (now >= last && now - last < scanDebouncer.debounceMillis) {
                    return
                }
            }
            // Any accepted scan, including a different code, becomes the new reference for the
            // next check.
            scanDebouncer.lastBarcode = joined
            scanDebouncer.lastScanTime = now
        }
        // Короткий сигнал на скан, если включён beep_on_scan (по умолчанию включён).
        val beep = prefs.prefs
            .getBoolean("beep_on_scan", true)
        if (beep) {
            try {
                val tg = ToneGenerator(AudioManager.STREAM_ALARM, 100)
                // A 50 ms beep whose generator is released at 200 ms; failures are ignored, so the
                // barcode is still processed.
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 50)
                Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 200)
            } catch (_: Throwable) {}
        }
        // processBarcode runs only after the empty check, the debounce and the beep, and
        // subclasses that override it get this same filtering.
        processBarcode(joined)
    }

    companion object
}

typealias BaseScanActivity2 = ScanActivity
