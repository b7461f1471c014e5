/*
 * Uses a launched, activated player to check error reports to CORE from two sides. A manual
 * recovery is requested with a reason holding a bearer token, the stored device token and an
 * activation token, and it must arrive with each secret replaced by its own marker.
 * CoreRuntime.reportError returns true for an event it treats as new and false for a repeat within
 * the window. Only the new events may reach CORE.
 */
package app.welcometv.player.rules

import app.welcometv.player.PlayerTestBase
import app.welcometv.player.core.CoreRuntime
import app.welcometv.player.provisioning.CredentialStore
import app.welcometv.player.recovery.RecoveryCoordinator
import app.welcometv.player.reporter.RuntimeErrorEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Structured runtime errors that reach CORE's /player/errors: secrets masked, repeats within the window sent once. */
class CoreErrorReportRulesTest : PlayerTestBase() {
    @Test
    fun credentialsInErrorTextAreMaskedBeforeTheyReachCore() {
        launch()
        activate()
        val token = CredentialStore(activity).read()!!.token
        // The reason mixes three credential shapes. The expected message shows a lowercase bearer
        // header rewritten to Bearer [redacted], the device token given its device-credential
        // marker and the wtv_act_ value given its activation-token marker.
        field<RecoveryCoordinator>("recoveryCoordinator").requestManualRecovery(
            "stalled after GET with Authorization: bearer abc.DEF-12~3 using $token; old wtv_act_Zq9-_x1",
        )
        val sent = await("recovery error at CORE") {
            core.errors.firstOrNull { it.optString("message").contains("playback_restart") }
        }
        val text = sent.toString()
        // Searches the whole JSON, not just the message, so no other field may carry any of the
        // secrets.
        for (secret in listOf(token.removePrefix("wtv_dv_"), "Zq9-_x1", "abc.DEF")) assertFalse(text, text.contains(secret))
        assertEquals(
            "Recovery playback_restart: stalled after GET with Authorization: Bearer [redacted] " +
                "using [redacted-device-credential]; old [redacted-activation-token]",
            sent.getString("message"),
        )
    }

    @Test
    fun repeatsOfOneErrorWithinTheWindowAreSentOnce() {
        launch()
        activate()
        val runtime = field<CoreRuntime>("coreRuntime")
        val event = RuntimeErrorEvent(code = "rules_probe", message = "Decoder stalled", occurredAt = "2025-01-01T00:00:00Z", context = mapOf("n" to 1))
        // The first report counts as new. A later time with other context, a padded code and
        // message with uppercase severity, and an unrecognised severity all count as repeats.
        assertTrue(runtime.reportError(event))
        assertFalse(runtime.reportError(event.copy(occurredAt = "2025-01-01T00:00:30Z", context = mapOf("n" to 2))))
        assertFalse(runtime.reportError(event.copy(code = " rules_probe ", severity = "ERROR", message = " Decoder stalled ")))
        assertFalse(runtime.reportError(event.copy(severity = "loud")))
        // Changing the recoverable flag, switching the severity to warning or changing the message
        // text each make a distinct error.
        assertTrue(runtime.reportError(event.copy(recoverable = false)))
        assertTrue(runtime.reportError(event.copy(severity = "warning")))
        assertTrue(runtime.reportError(event.copy(message = "Decoder stalled again")))
        val probes = { core.errors.filter { it.optString("code") == "rules_probe" } }
        awaitTrue("four distinct errors at CORE") { probes().size >= 4 }
        // Runs a little longer to confirm that no fifth report arrives. The four sent must carry
        // only error and warning severities.
        run(300)
        assertEquals(4, probes().size)
        assertEquals(setOf("error", "warning"), probes().map { it.getString("severity") }.toSet())
    }
}
