package cz.quavimex.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onAllNodesWithText
import cz.quavimex.tv.data.Account
import cz.quavimex.tv.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLooper
import standin.MediaServer
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The stand-in media server, started once for the test JVM on a free port of this machine; the app
 * reaches it through the kino.baseUrl setting (ServiceLocator keeps one API client per process).
 */
object StandIn {
    private val started = lazy { MediaServer().start().also { System.setProperty("kino.baseUrl", it.apiUrl) } }
    val server: MediaServer by started

    /** True when the app was pointed at a server of its own (-Dkino.baseUrl) and no stand-in runs here. */
    val external: Boolean get() = !started.isInitialized() && System.getProperty("kino.baseUrl") != null

    /** Call before the activity starts: the server's data as shipped, no account stored in the app. */
    fun fresh(): MediaServer = server.also {
        it.reset()
        it.accessTokenTtlSeconds = 3600
        it.linkTtlSeconds = 3600
        it.pollIntervalSeconds = 2
        it.deviceCodeTtlSeconds = 600
        runBlocking {
            ServiceLocator.accounts.accounts().forEach { a -> ServiceLocator.accounts.remove(a.userId) }
        }
        ServiceLocator.resume.clear()
        ServiceLocator.catalog.forgetCachedRows()
        ServiceLocator.refreshActiveAccount()
    }

    /** Confirms a user code for a user through the server's confirmation page, as a person would. */
    fun confirm(userCode: String, userId: String): Int {
        val connection = URI("${server.root}/device").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val form = "user_code=${URLEncoder.encode(userCode, "UTF-8")}&user=$userId"
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.responseCode.also { connection.disconnect() }
    }

    /** Pairs the app with [userId] through the app's own API client, as PairingViewModel does. */
    fun signIn(userId: String): Account = runBlocking {
        val start = ServiceLocator.api.startPairing("test")
        confirm(start.userCode, userId)
        ServiceLocator.api.pollPairing(start.deviceCode).also { ServiceLocator.refreshActiveAccount() }
    }
}

/** Waits until [condition] holds, letting the app's main-thread clock run on meanwhile. */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    waitUntil(timeoutMillis) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }
}

/** Lets answers already on their way reach the app: a second of real time, the app's clock standing still. */
fun settle() = repeat(10) {
    Thread.sleep(100)
    ShadowLooper.idleMainLooper()
}

/** Waits until a node with [text] exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 30_000) {
    waitFor(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** The fresh stand-in, then [setUp], then the activity of [compose]. */
fun startApp(compose: TestRule, setUp: () -> Unit = {}): TestRule = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            StandIn.fresh()
            setUp()
            base.evaluate()
        }
    }
}.around(compose)

/** The screen's vertical list (the home page, the detail page). */
val verticalList = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** The system back key, as the activity receives it. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.pressBack() =
    activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
