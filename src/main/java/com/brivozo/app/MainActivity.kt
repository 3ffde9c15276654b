/*
 * Runs the app's single screen, switching between a home panel and a session panel as calls to the
 * shared Engine object succeed or fail. Engine answers arrive as Line values, read through kind,
 * text, flag and number, and any error answer carries its message under "detail". Events reach the
 * activity through the Engine.Listener callbacks, which are registered only between onStart and
 * onStop. While the home panel is in use, a repeating task on the main thread redraws the list of
 * nearby machines. Sharing this phone runs in three steps: the switch starts hosting, the host's
 * answer triggers the screen-capture consent request, and that consent starts ScreenFeed.
 */
package com.brivozo.app

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import java.nio.ByteBuffer
import java.text.DateFormat
import java.util.Date

/**
 * The one screen: home (this device, reaching others, sharing this phone) and the session with a
 * remote screen.
 */
class MainActivity : AppCompatActivity(), Engine.Listener {
    /**
     * Each view is looked up on first use, so none of these may be read before setContentView runs
     * in onCreate.
     */
    private val home by lazy { requireViewById<View>(R.id.home) }
    private val homeMessage by lazy { requireViewById<TextView>(R.id.homeMessage) }
    private val target by lazy { requireViewById<EditText>(R.id.target) }
    private val wantInput by lazy { requireViewById<CheckBox>(R.id.wantInput) }
    private val recent by lazy { requireViewById<LinearLayout>(R.id.recent) }
    private val machines by lazy { requireViewById<LinearLayout>(R.id.machines) }
    private val shareSwitch by lazy { requireViewById<SwitchCompat>(R.id.shareSwitch) }
    private val shareStatus by lazy { requireViewById<TextView>(R.id.shareStatus) }
    private val session by lazy { requireViewById<View>(R.id.session) }
    private val sessionStatus by lazy { requireViewById<TextView>(R.id.sessionStatus) }
    private val screen by lazy { requireViewById<ScreenView>(R.id.screen) }
    private val typing by lazy { requireViewById<EditText>(R.id.typing) }
    private val controlBar by lazy { requireViewById<View>(R.id.controlBar) }

    /**
     * Runs the lookAround polling on the main thread, where it can safely touch the views.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each modifier checkbox is paired with its bit. tap adds up the bits of the checked boxes, so
     * two distinct bits such as 1 and 4 give a mask of 5.
     */
    private val modifiers = mutableListOf<Pair<CheckBox, Int>>()
    /**
     * The machine now connected to this phone while it is shared. onHost sets it on "connected"
     * and clears it on "left", "stopped" or "failed", and turning sharing off also clears it. It
     * decides the share status text and whether tapping that status offers to hang up.
     */
    private var peer: String? = null

    /** The person's consent to capture this screen starts the screen feed. */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && Engine.hosting) {
            // The consent data is passed on under ScreenFeed.CONSENT for the service to read. If
            // the person declines, or hosting has already stopped, no feed is started.
            startForegroundService(Intent(this, ScreenFeed::class.java).putExtra(ScreenFeed.CONSENT, result.data))
        }
    }

    /** Lists the machines heard so far, once a second while the home screen shows. */
    private val lookAround = object : Runnable {
        // Each machine is shown as "name  short". When a machine has no name its short id is used,
        // so the row reads "short  short". Tapping a row dials the short id.
        override fun run() {
            val found = Engine.discoveryPeers()
            rows(machines, R.id.machinesEmpty, found.map { it.text("name", it.text("short")) + "  " + it.text("short") }) { i ->
                dial(found[i].text("short"))
            }
            // Reschedules itself every 1000 ms, and only onStop ends the loop by removing the
            // callback.
            main.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // An engine that fails to start leaves its detail on the home panel, and the rest of the
        // setup still runs.
        val started = Engine.start(this)
        if (started.isError) homeMessage.text = started.text("detail")
        requireViewById<TextView>(R.id.identityShort).text = Engine.identity.text("short")
        requireViewById<TextView>(R.id.identityFingerprint).text = Engine.identity.text("fingerprint")
        requireViewById<TextView>(R.id.about).text =
            "${getString(R.string.app_name)} ${packageManager.getPackageInfo(packageName, 0).versionName}"

        // The spinner lists the Appearance choices in order, so a position maps back to a choice
        // through Appearance.at.
        val appearance = requireViewById<Spinner>(R.id.appearance)
        appearance.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            Appearance.CHOICES.map { getString(Appearance.labelId(it)) })
        appearance.setSelection(Appearance.indexOf(Appearance.stored(this)))
        appearance.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner reports the selection set by setSelection as well. Comparing it with
                // the stored choice keeps that first report from calling choose again.
                if (Appearance.at(position) != Appearance.stored(this@MainActivity)) Appearance.choose(this@MainActivity, Appearance.at(position))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        click(R.id.connect) { dial(target.text.toString()) }
        click(R.id.refresh) { Engine.discoveryRefresh() }
        click(R.id.history) { showHistory() }
        click(R.id.relays) { showRelays() }
        click(R.id.signIn) { showSignIn() }
        click(R.id.share_chat_button) { chat() }
        shareStatus.setOnClickListener {
            // The dialog appears only while someone is connected. Its hang-up button drops that
            // peer without stopping the sharing.
            if (peer != null) AlertDialog.Builder(this).setMessage(shareStatus.text)
                .setPositiveButton(R.string.hang_up) { _, _ -> Engine.hostDisconnectPeer() }
                .setNegativeButton(R.string.close, null).show()
        }
        // The switch is set before its listener is attached, so restoring the current state does
        // not call share.
        shareSwitch.isChecked = Engine.hosting
        showShareStatus()
        shareSwitch.setOnCheckedChangeListener { _, on -> share(on) }

        click(R.id.hangUp) { hangUp() }
        click(R.id.chat_button) { chat() }
        click(R.id.details) { showDetails() }
        click(R.id.keyboard) {
            // The hidden typing field takes focus first, because the soft keyboard only opens for
            // a focused view.
            typing.requestFocus()
            getSystemService(InputMethodManager::class.java)?.showSoftInput(typing, InputMethodManager.SHOW_IMPLICIT)
        }
        click(R.id.controlsHandle) { handle ->
            val hide = controlBar.visibility == View.VISIBLE
            controlBar.visibility = if (hide) View.GONE else View.VISIBLE
            (handle as Button).setText(if (hide) R.string.show_controls else R.string.hide_controls)
            handle.contentDescription = getString(if (hide) R.string.show_controls_description else R.string.hide_controls_description)
        }
        requireViewById<CompoundButton>(R.id.pointerMode).setOnCheckedChangeListener { _, on -> screen.trackpad = on }
        requireViewById<CompoundButton>(R.id.fit).setOnCheckedChangeListener { _, on -> screen.fit = on; Engine.requestFullFrame() }
        typing.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable) {
                // Whatever was typed is sent as text, and then the field is cleared so each
                // keystroke is sent only once. Clearing the field calls this method again with
                // empty text, which the isNotEmpty check skips.
                if (s.isNotEmpty()) { Native.sendText(s.toString()); s.clear() }
            }
        })
        // Only the Done action is handled: it sends "enter" and returns true. Every other editor
        // action returns false and is left to the system.
        typing.setOnEditorActionListener { _, action, _ -> (action == EditorInfo.IME_ACTION_DONE).also { if (it) tap("enter") } }
        val keyBar = requireViewById<LinearLayout>(R.id.keyBar)
        for ((name, bit) in Keys.MODIFIERS) {
            // The name's first letter is capitalised for the label, so "shift" would show as
            // "Shift".
            keyBar.addView(CheckBox(this).apply { text = name.replaceFirstChar { it.uppercase() } }.also { modifiers += it to bit })
        }
        for ((name, label) in Keys.BAR) {
            keyBar.addView(Button(this, null, 0, R.style.BrivoZo_BarButton).apply { text = label; setOnClickListener { tap(name) } })
        }
        // An Engine connection that is already open when the activity is created goes straight to
        // the session panel.
        if (Engine.connected) showSession(getString(R.string.reading))
    }

    override fun onStart() {
        super.onStart()
        // The activity registers as listener first, so the discovery started on the next line and
        // any session events can reach it.
        Engine.listen(this)
        // The current hosting state is passed along, so discovery matches whether this phone is
        // being shared.
        Engine.discoveryStart(this, Engine.hosting)
        main.post(lookAround)
        showRecent()
    }

    override fun onStop() {
        // The steps run in reverse order of onStart, and ending with listen(null) means no
        // callback reaches an activity that is no longer visible.
        main.removeCallbacks(lookAround)
        Engine.discoveryStop()
        Engine.listen(null)
        super.onStop()
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /** The engine typed the saved sign-in into the session. */
    fun typeTheSavedSignIn() = toast(getString(R.string.sign_in_typed))

    private fun click(id: Int, action: (View) -> Unit) = requireViewById<View>(id).setOnClickListener(action)

    /** Fills [list] with one tappable row per text, or shows [empty] when there are none. */
    private fun rows(list: LinearLayout, empty: Int, texts: List<String>, long: ((Int) -> Unit)? = null, tapped: (Int) -> Unit) {
        list.removeAllViews()
        texts.forEachIndexed { i, text ->
            list.addView(Button(this, null, 0, R.style.BrivoZo_TextButton).apply {
                this.text = text
                setOnClickListener { tapped(i) }
                if (long != null) setOnLongClickListener { long(i); true }
            })
        }
        requireViewById<View>(empty).visibility = if (texts.isEmpty()) View.VISIBLE else View.GONE
    }

    /** A one-line question: [then] gets the typed text. */
    private fun ask(title: Int, hint: Int, then: (String) -> Unit) {
        // The title and hint are string resource ids. Cancel closes the dialog without calling
        // then.
        val field = EditText(this).apply { setHint(hint) }
        AlertDialog.Builder(this).setTitle(title).setView(field)
            .setPositiveButton(R.string.send) { _, _ -> then(field.text.toString()) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Engine.say returns raw text, which Line.of parses so that any error detail is shown as a
     * toast.
     */
    private fun chat() = ask(R.string.chat_title, R.string.chat_hint) { text -> told(Line.of(Engine.say(text))) }

    /** Shows an error answer's detail. */
    private fun told(answer: Line) {
        // Answers that are not errors are shown nowhere.
        if (answer.isError) toast(answer.text("detail"))
    }

    /** A field that hides what is typed. */
    private fun passwordField() = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /** Views one under the other, as a dialog's content. */
    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The padding is given in raw pixels, not dp.
        setPadding(48, 24, 48, 0)
        views.forEach { addView(it) }
    }

    // ---------------------------------------------------------------------
    // Reaching another machine
    // ---------------------------------------------------------------------

    private fun dial(to: String) {
        // Any message left by an earlier attempt is cleared first. The answer comes back through
        // opened.
        homeMessage.text = ""
        Engine.connect(to, wantInput.isChecked, null, false) { answer -> opened(answer) }
    }

    private fun opened(answer: Line) {
        // Recent is redrawn before the outcome is checked, so a failed attempt shows up in the
        // list as well.
        showRecent()
        if (answer.isError) homeMessage.text = answer.text("detail")
        else {
            // The "reading" status stays until the first picture arrives, and onPicture hides it
            // then.
            showSession(getString(R.string.reading))
            mayControl(answer.flag("input"))
        }
    }

    private fun showSession(status: String) {
        home.visibility = View.GONE
        session.visibility = View.VISIBLE
        sessionStatus.text = status
        sessionStatus.visibility = View.VISIBLE
    }

    /** Touches reach the remote only while the session may control it. */
    private fun mayControl(on: Boolean) {
        // A null input makes ScreenView refuse touches, so a session that may only watch sends
        // nothing.
        screen.input = if (on) NativeScreenInput() else null
    }

    /** Ends the session and goes back home. */
    private fun hangUp() {
        Engine.disconnect()
        leaveSession(null)
    }

    private fun leaveSession(detail: String?) {
        session.visibility = View.GONE
        home.visibility = View.VISIBLE
        // A null detail leaves the home message empty.
        homeMessage.text = detail.orEmpty()
        showRecent()
    }

    private fun tap(name: String) {
        // Every key from the bar carries the modifiers that are checked at that moment.
        Keys.tap(name, modifiers.filter { it.first.isChecked }.sumOf { it.second })
        // All boxes are unchecked after each key, so a modifier applies only to the next key.
        for ((box, _) in modifiers) box.isChecked = false
    }

    /**
     * Session lines are handled by their kind, and kinds not listed here are ignored.
     */
    override fun onSession(line: Line) {
        when (line.kind) {
            "password" -> askPassword(line)
            "opened" -> {
                showSession(getString(R.string.reading))
                mayControl(line.flag("input"))
                // A full frame is asked for so that the screen starts from a complete picture.
                Engine.requestFullFrame()
                // The dialog shows the words for the person to compare with the other side, and it
                // cannot be dismissed. Answering no hangs up.
                AlertDialog.Builder(this).setMessage(line.text("words")).setCancelable(false)
                    .setPositiveButton(R.string.yes_same_words, null)
                    .setNegativeButton(R.string.no_stop) { _, _ -> hangUp() }.show()
            }
            "access" -> mayControl(line.flag("input"))
            "cursor" -> screen.moveCursor(line.number("x").toFloat(), line.number("y").toFloat())
            "chat" -> toast(line.text("text"))
            "refused" -> leaveSession(line.text("detail"))
            "closed", "failed" -> {
                // The panel goes home first, then the dialog offers to reconnect, and the
                // reconnect answer goes through opened just like a normal dial.
                leaveSession(line.text("detail"))
                AlertDialog.Builder(this).setMessage(line.text("detail"))
                    .setPositiveButton(R.string.connect) { _, _ -> Engine.reconnect { opened(it) } }
                    .setNegativeButton(R.string.close, null).show()
            }
        }
    }

    private fun askPassword(line: Line) {
        val field = passwordField()
        // The checkbox gets a fixed id so it can be found by that id.
        val remember = CheckBox(this).apply { id = R.id.rememberPassword; setText(R.string.remember_password) }
        // The dialog cannot be dismissed. Its only exits are submitting a password or cancelling,
        // and cancelling hangs up the session.
        AlertDialog.Builder(this).setTitle(line.text("target")).setMessage(line.text("detail"))
            .setView(column(field, remember))
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> Engine.submitPassword(field.text.toString(), remember.isChecked) }
            .setNegativeButton(R.string.cancel) { _, _ -> hangUp() }.show()
    }

    override fun onPicture(width: Int, height: Int, buffer: ByteBuffer) {
        screen.showPicture(width, height, buffer)
        // The first picture replaces the "reading" status.
        sessionStatus.visibility = View.GONE
    }

    override fun onCursorImage(width: Int, height: Int, buffer: ByteBuffer) = screen.showCursor(width, height, buffer)

    private fun showDetails() {
        val stats = Engine.stats()
        // Only the keys in STATS that have a value are shown, one "key: value" per line in STATS
        // order.
        val dialog = AlertDialog.Builder(this).setTitle(R.string.details)
            .setMessage(STATS.filter { stats[it] != null }.joinToString("\n") { "$it: ${stats[it]}" })
            .setPositiveButton(R.string.close, null)
        // The neutral button depends on access. With control it types the saved sign-in; while
        // watching only, it asks for control, sending the typed text as the reason.
        if (screen.input != null) dialog.setNeutralButton(R.string.sign_in_type_now) { _, _ -> typeSignIn() }
        else dialog.setNeutralButton(R.string.ask_to_control) { _, _ ->
            ask(R.string.ask_to_control, R.string.chat_hint) { reason -> Engine.requestAccess(true, reason) }
        }
        dialog.show()
    }

    // ---------------------------------------------------------------------
    // Recent, history and the saved sign-in
    // ---------------------------------------------------------------------

    private fun showRecent() {
        // A trailing " •" marks an entry that has a saved sign-in.
        val list = Engine.recent()
        // A long press offers to forget that entry's saved sign-in and then redraws the list,
        // while a tap dials the entry.
        rows(recent, R.id.recentEmpty, list.map { it.text("short") + if (it.flag("saved")) " •" else "" }, { i ->
            val short = list[i].text("short")
            AlertDialog.Builder(this).setTitle(short)
                .setPositiveButton(R.string.sign_in_forget) { _, _ ->
                    told(Engine.forgetSaved(short))
                    showRecent()
                }.setNegativeButton(R.string.cancel, null).show()
        }) { i -> dial(list[i].text("short")) }
    }

    private fun showHistory() {
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        val keep = CheckBox(this).apply { setText(R.string.keep_history); isChecked = Engine.keepsHistory() }
        // The keep setting takes effect as soon as the box changes, not when the dialog closes.
        keep.setOnCheckedChangeListener { _, on -> Engine.setKeepHistory(on) }
        // "at" is in seconds, and Date takes milliseconds, so an "at" of 1 becomes 1000.
        val list = TextView(this).apply {
            text = Engine.history().joinToString("\n") { it.text("short") + "  " + format.format(Date(it.number("at") * 1000)) }
        }
        AlertDialog.Builder(this).setTitle(R.string.history)
            .setView(column(list, keep))
            .setPositiveButton(R.string.close, null)
            .setNegativeButton(R.string.clear) { _, _ -> Engine.clearHistory(); showRecent() }.show()
    }

    private fun showSignIn() {
        val state = TextView(this)
        val user = EditText(this).apply { setHint(R.string.sign_in_user) }
        val password = passwordField().apply { setHint(R.string.sign_in_password) }
        // The children go in this order: explanation, state, remember note, user, password.
        val box = column(TextView(this).apply { setText(R.string.sign_in_explain) }, state,
            TextView(this).apply { setText(R.string.sign_in_remember) }, user, password)
        // The state text and the user field are handed to SignInStateUpdater, which is called once
        // the engine's off-thread lookup ends.
        Engine.signInStateOffThread(SignInStateUpdater(state, this, user))
        AlertDialog.Builder(this).setTitle(R.string.sign_in_title).setView(box)
            .setPositiveButton(R.string.sign_in_save) { _, _ ->
                if (password.text.isEmpty()) toast(getString(R.string.sign_in_needs_a_password))
                else Engine.saveSignInOffThread(user.text.toString(), password.text.toString(), SignInSavedToast(this))
            }
            .setNegativeButton(R.string.sign_in_forget) { _, _ -> Engine.forgetSignInOffThread(SignInForgottenToast(this)) }
            .setNeutralButton(R.string.sign_in_type_now) { _, _ -> typeSignIn() }.show()
    }

    private fun typeSignIn() {
        // Typing the sign-in needs an open session. Without one, the engine is not asked at all.
        if (!Engine.connected) toast(getString(R.string.sign_in_no_session))
        else Engine.signInOffThread(SavedSignInChecked(this))
    }

    // ---------------------------------------------------------------------
    // Relays
    // ---------------------------------------------------------------------

    private fun showRelays() {
        val box = column()
        val dialog = AlertDialog.Builder(this).setTitle(R.string.relays).setView(box)
            .setPositiveButton(R.string.close, null).create()
        // Every change shows the engine's answer, closes the dialog and builds a new one, so the
        // rows always match the engine's current relay list.
        val change = { answer: String ->
            told(Line.of(answer))
            dialog.dismiss()
            showRelays()
        }
        for (relay in Engine.relayList()) {
            val address = relay.text("address")
            box.addView(LinearLayout(this).apply {
                addView(CheckBox(context).apply {
                    text = address
                    isChecked = relay.flag("enabled")
                    // The third argument is false, so this call only switches the relay on or off.
                    setOnCheckedChangeListener { _, on -> change(Engine.relaySet(address, on, false)) }
                })
                addView(Button(context, null, 0, R.style.BrivoZo_TextButton).apply {
                    setText(R.string.remove)
                    // Removing passes the relay's current enabled flag together with true, so the
                    // only change asked for is the removal.
                    setOnClickListener { change(Engine.relaySet(address, relay.flag("enabled"), true)) }
                })
            })
        }
        val field = EditText(this).apply { setHint(R.string.relay_hint) }
        box.addView(field)
        box.addView(Button(this, null, 0, R.style.BrivoZo_TextButton).apply {
            setText(R.string.ok)
            // The typed address is passed to the engine as it is, and the engine's answer reports
            // any error.
            setOnClickListener { change(Engine.relayAdd(field.text.toString())) }
        })
        dialog.show()
    }

    // ---------------------------------------------------------------------
    // Sharing this phone
    // ---------------------------------------------------------------------

    private fun share(on: Boolean) {
        // Turning sharing off stops hosting and the capture service, restarts discovery as not
        // hosting, and forgets the peer.
        if (!on) {
            Engine.hostStopOffThread()
            stopService(Intent(this, ScreenFeed::class.java))
            Engine.discoveryStart(this, false)
            peer = null
            shareStatus.setText(R.string.share_off)
            return
        }
        // The password is read from its field when the switch is turned on.
        Engine.hostStartOffThread(0, requireViewById<EditText>(R.id.sharePassword).text.toString()) { answer ->
            if (answer.isError) {
                // Unchecking the switch fires its listener, which runs share(false) and writes
                // "share off". The next line then replaces that text with the error detail.
                shareSwitch.isChecked = false
                shareStatus.text = answer.text("detail")
            } else {
                showShareStatus()
                Engine.discoveryStart(this, true)
                // The consent dialog opens only after hosting has started, and its result starts
                // the feed through consent.
                consent.launch(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
            }
        }
    }

    private fun showShareStatus() {
        // Text is picked in this order: off when not hosting, then the connected peer, then this
        // phone's short id.
        shareStatus.text = when {
            !Engine.hosting -> getString(R.string.share_off)
            peer != null -> getString(R.string.share_peer, peer)
            else -> getString(R.string.sharing_as, Engine.identity.text("short"))
        }
    }

    /**
     * Host lines are handled by their kind, and kinds not listed here are ignored.
     */
    override fun onHost(line: Line) {
        // A request dialog cannot be dismissed, so every request gets an allow or refuse answer
        // tied to its "id". The title says whether the peer wants control or only to watch.
        when (line.kind) {
            "request" -> AlertDialog.Builder(this)
                .setTitle(getString(if (line.flag("input")) R.string.request_control else R.string.request_see, line.text("peer")))
                .setMessage(line.text("reason")).setCancelable(false)
                .setPositiveButton(R.string.allow) { _, _ -> Engine.hostDecide(line.number("id"), true) }
                .setNegativeButton(R.string.refuse) { _, _ -> Engine.hostDecide(line.number("id"), false) }.show()
            "connected" -> { peer = line.text("peer"); showShareStatus() }
            "left" -> { peer = null; showShareStatus() }
            "chat" -> toast(line.text("text"))
            "stopped", "failed" -> {
                peer = null
                // As in share, unchecking runs share(false) through the listener. The detail set
                // just after replaces its "share off" text.
                shareSwitch.isChecked = false
                shareStatus.text = line.text("detail")
            }
        }
    }

    private companion object {
        /** What the details show of Engine.stats(), in this order. */
        val STATS = listOf("peer", "input", "width", "height", "frames", "pointer", "clicks", "scrolls", "keys",
            "texts", "last_key", "last_text", "last_click")
    }
}
