// Start launcher: runs the app in the stand-in host (Robolectric) the way Android would, taps the
// screen as a user, and prints what the screen shows. Run it with the README's start command.
package com.syrifen.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.syrifen.app.host.AndroidHost
import com.syrifen.app.stubs.ShizukuStandIn
import com.syrifen.app.system.EInkController
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun option(name: String) = System.getProperty(name).orEmpty()

    @Test
    fun start() {
        ShizukuStandIn.install(AndroidHost.app, allow = option("shizuku") != "deny")
        AndroidHost.grant(*option("grant").split(',').filter(String::isNotBlank).toTypedArray())
        val intent = Intent(AndroidHost.app, MainActivity::class.java)
        if (option("page").isNotEmpty()) intent.putExtra("page", option("page"))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            show("Started" + option("page").let { if (it.isEmpty()) "" else " on $it" })
            option("tap").split('|').filter(String::isNotBlank).forEach { label ->
                val node = compose.onAllNodes(hasText(label))[0]
                // Controls in a scrolling page are scrolled into view first, as a user would.
                runCatching { node.performScrollTo() }
                node.performClick()
                // Lets the app's background work (Shizuku, color commands) finish as on a device.
                repeat(25) { AndroidHost.settle(); Thread.sleep(40) }
                compose.waitForIdle()
                show("Tapped \"$label\"")
            }
            scenario.onActivity { activity ->
                val png = AndroidHost.screenshot(activity.window.decorView, File("target/start/screen.png").absoluteFile)
                println("Screenshot written to $png")
            }
        }
    }

    private fun show(step: String) {
        println("== $step ==")
        AndroidHost.texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        println("Message: ${EInkController.message.value}")
    }
}
