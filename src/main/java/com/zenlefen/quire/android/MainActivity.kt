/*
 * Hosts the Compose UI over one Workspace built on a vault directory in app storage. A fresh
 * launch hands the launching intent to the workspace, while a recreated activity restores folder,
 * query and open note instead, and later intents reuse the same workspace. Stopping saves the
 * note, or conceals it when locked, and destroy closes the workspace.
 */
package com.zenlefen.quire.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import java.io.File

class MainActivity : FragmentActivity() {

    private lateinit var workspace: Workspace

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        workspace = Workspace(this, Vault(File(filesDir, "Vault")))
        // Only a fresh start handles the intent, so recreation does not process it again.
        if (savedInstanceState == null) {
            workspace.receive(intent)
        } else {
            workspace.folder = savedInstanceState.getString("folder") ?: ""
            workspace.query = savedInstanceState.getString("query")
            savedInstanceState.getString("note")?.let { workspace.open(it) }
        }
        setContent { Quire(workspace) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        workspace.receive(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("folder", workspace.folder)
        outState.putString("query", workspace.query)
        outState.putString("note", workspace.path)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        if (workspace.noteLocked) workspace.conceal() else workspace.save()
        super.onStop()
    }

    override fun onDestroy() {
        workspace.close()
        super.onDestroy()
    }
}
