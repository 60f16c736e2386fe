/*
 * Runs the app once under Robolectric. It registers the keystore provider, starts the chat and
 * relay servers, and drives MainActivity to its first screen. It then saves that screen as a PNG
 * and prints where to find it and the servers. Finally it tears things down: the activity first,
 * then the relay, then the chat server.
 */
package com.zenlefen.quire.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.KeystoreStandIn
import stubs.OpenAIStandIn
import stubs.RelayStandIn

/**
 * Starts the app under Robolectric, its host here: MainActivity through its lifecycle, with the
 * stand-ins running, and a picture of its first screen written to target/quire-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuireStart {
    @Test
    fun start() {
        // This must happen before the activity is built, so the activity's keystore lookups find
        // the provider.
        KeystoreStandIn.register()
        val openAI = OpenAIStandIn("sk-standin-key", setOf("gpt-4o-mini")).start()
        val relay = RelayStandIn("owner-token-of-the-stand-in-relay", "scoped-token-of-the-stand-in-relay").start()
        // setup drives the activity through create, start and resume to visible.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Posted main-looper work is run here, so the screen is settled before it is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val view = controller.get().window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        // The picture's path comes from the quire.start.picture system property, which the run
        // must set.
        val file = File(System.getProperty("quire.start.picture"))
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Quire started. First screen: $file")
        println("OpenAI stand-in: https://api.openai.com (key sk-standin-key, model gpt-4o-mini); relay stand-in: ${relay.address}")
        controller.pause().stop().destroy()
        relay.stop()
        openAI.stop()
    }
}
