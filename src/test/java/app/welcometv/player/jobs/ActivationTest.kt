/*
 * Drives the player activity through activation against the test's CORE server. Before resume, the
 * loading panel must show. After resume, exactly one activation request is made. The code shown
 * must survive a restart. Once the code is claimed, a credential is kept in shared preferences,
 * readable through CredentialStore, and at least one key is present in AndroidKeyStoreStandIn.
 */
package app.welcometv.player.jobs

import android.content.Context
import android.view.View
import app.welcometv.player.PlayerTestBase
import app.welcometv.player.provisioning.CredentialStore
import app.welcometv.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivationTest : PlayerTestBase() {
    @Test
    fun startShowsLoadingPanelAndStartsServices() {
        // Launching without resume lets the loading panel be checked before anything starts. The
        // later resume() is what must lead to the activation POST.
        launch(resume = false)
        assertEquals(View.VISIBLE, view("loadingPanel").visibility)
        assertEquals("Starting WelcomeTV", text("loadingTitle"))
        resume()
        awaitTrue("activation requested from CORE") { core.count("POST /player/activation 201") == 1 }
    }

    @Test
    fun claimedCodeStoresEncryptedCredentialAndRestartKeepsCode() {
        launch()
        val code = await("activation code") { text("activationCode").takeIf { it.isNotBlank() } }
        close()
        launch()
        assertEquals(code, await("code after restart") { text("activationCode").takeIf { it.isNotBlank() } })
        // A single 201 across two launches shows that the restart reused the stored code instead
        // of requesting a new one.
        assertEquals(1, core.count("POST /player/activation 201"))

        activate()
        val prefs = activity.getSharedPreferences("wtv_android_device_credential_v1", Context.MODE_PRIVATE).all
        // The check needs at least one stored entry, and no stored value may contain the plain
        // device-token prefix. An empty preferences file fails as well.
        val credential = prefs.isNotEmpty() && prefs.values.none { it.toString().contains("wtv_dv_") }
        assertTrue("credential stored only encrypted: $prefs", credential)
        assertNotNull(CredentialStore(activity).read())
        assertFalse(AndroidKeyStoreStandIn.aliases().isEmpty())
    }
}
