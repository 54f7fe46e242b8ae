/*
 * Checks the update path with u1 signed in. The screen offers the release the server publishes and
 * hands the download to the installer. ApkUpdater refuses a file whose size or checksum differs
 * from what the release states.
 */
package cz.quavimex.tv

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.update.ApkUpdater
import cz.quavimex.tv.update.UpdateResult
import cz.quavimex.tv.update.updateAvailable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A newer release is offered, downloaded, checked and handed to the system installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) { StandIn.signIn("u1") }

    @Test
    fun newerReleaseIsDownloadedAndHandedToTheInstaller() {
        compose.waitForText("Aktualizovat na 0.1.42")
        compose.onNodeWithText("Aktualizovat na 0.1.42").performClick()
        compose.waitForText("Potvrď instalaci na obrazovce.")
        // Robolectric's shadow application records the activities started from it, so the
        // installer intent can be read without a real installer.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<KinoApp>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun aFileThatDoesNotMatchTheReleaseIsRefused() {
        val release = runBlocking { ServiceLocator.api.latestRelease() }!!
        // updateAvailable is expected to be false for version code 42 against this release.
        assertFalse(updateAvailable(42, release))
        val updater = ApkUpdater(ApplicationProvider.getApplicationContext())
        // Only sha256 is changed, so the download fails the checksum comparison.
        val result = runBlocking { updater.downloadAndInstall(release.copy(sha256 = "00".repeat(32))) }
        assertEquals(UpdateResult.Failed("Kontrolní součet staženého souboru nesouhlasí."), result)
        // Only sizeBytes is changed, to 1, and the size check fails with its own message.
        val short = runBlocking { updater.downloadAndInstall(release.copy(sizeBytes = 1)) }
        assertEquals(UpdateResult.Failed("Stažený soubor má jinou velikost, než server uvádí."), short)
    }
}
