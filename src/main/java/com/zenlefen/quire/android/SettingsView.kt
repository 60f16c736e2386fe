/*
 * Builds the settings screen from a Workspace: each control reads a Workspace value and calls a
 * Workspace method to change it, covering appearance, the OpenAI key, consent, model and relay
 * sync. A single string state chooses which dialog shows. Buttons set that string, and every
 * dialog resets it to empty to close. The relay dialog keeps its own address and token edits until
 * they are confirmed, then passes both to sync.configure inside workspace.action.
 */
package com.zenlefen.quire.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsView(workspace: Workspace, back: () -> Unit) {
    // Empty means no dialog; "key", "model", "relay" and "consent" each open one. Any other value
    // shows nothing, because the when below has no else branch.
    var dialog by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("Settings") }, navigationIcon = { BackButton(back) })
        HorizontalDivider()
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Appearance", style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("System", "Light", "Dark").forEach {
                    // A chip is selected only when workspace.appearance equals its label exactly.
                    // The stored value must therefore be "System", "Light" or "Dark" for any chip
                    // to appear selected.
                    FilterChip(workspace.appearance == it, { workspace.updateAppearance(it) }, { Text(it) })
                }
            }
            HorizontalDivider()
            Text("OpenAI", style = MaterialTheme.typography.titleLarge)
            Text("Use your own OpenAI API key for note chat, Tidy and handwriting transcription. OpenAI API charges may apply.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both the button label and the delete button follow hasOpenAIKey. With no key,
                // only "Add API key" shows.
                FilledTonalButton({ dialog = "key" }) { Text(if (workspace.hasOpenAIKey) "Replace API key" else "Add API key") }
                if (workspace.hasOpenAIKey) TextButton({ workspace.removeKey() }) { Text("Delete API key") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Allow requests to OpenAI", style = MaterialTheme.typography.titleMedium)
                    Text("When you use an AI action, Quire sends the selected text or image to OpenAI. Locked notes are excluded.", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.width(12.dp))
                // Turning the switch on does not grant consent directly. It opens the consent
                // dialog, and the switch stays off until "Allow" calls consent(true). Turning it
                // off revokes consent at once. The switch is disabled while no key exists.
                Switch(
                    workspace.aiConsent,
                    { if (it) dialog = "consent" else workspace.consent(false) },
                    enabled = workspace.hasOpenAIKey,
                )
            }
            TextButton({ dialog = "model" }) { Text("Model: ${workspace.model}") }
            HorizontalDivider()
            Text("Relay sync", style = MaterialTheme.typography.titleLarge)
            Text(
                "Connect an existing Quire relay to sync unlocked Markdown notes with your other Quire clients. Attachments, pins and locked notes stay on this device.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(workspace.sync.status, color = MaterialTheme.colorScheme.primary)
            // A non-blank sync address decides whether the address line and the disable button are
            // shown.
            if (workspace.sync.address.isNotBlank()) Text(workspace.sync.address, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton({ dialog = "relay" }) { Text("Configure relay") }
                if (workspace.sync.address.isNotBlank()) TextButton({ workspace.sync.disable() }) { Text("Disable relay sync") }
            }
        }
        // Each branch here closes its dialog by resetting dialog after saving or on dismiss.
        when (dialog) {
            "key" -> InputDialog("OpenAI API key", "API key", "Save key", true, "The key is stored with Android Keystore encryption.", onDismiss = { dialog = "" }) {
                // The key is passed exactly as typed; only the model ID below is trimmed.
                workspace.updateKey(it)
                dialog = ""
            }
            "model" -> InputDialog("OpenAI model", "Model ID", "Save", initial = workspace.model, onDismiss = { dialog = "" }) {
                // Trimming means an entry such as " gpt " is saved as "gpt".
                workspace.updateModel(it.trim())
                dialog = ""
            }
            "relay" -> RelayDialog(workspace) { dialog = "" }
            "consent" -> AlertDialog(
                onDismissRequest = { dialog = "" },
                title = { Text("Allow requests to OpenAI?") },
                text = { Text("Selected text or images needed for the action you request will be sent to OpenAI and processed under the applicable privacy and usage policies.") },
                confirmButton = { TextButton({ workspace.consent(true); dialog = "" }) { Text("Allow") } },
                dismissButton = { TextButton({ dialog = "" }) { Text("Keep disabled") } },
            )
        }
    }
}

@Composable
private fun RelayDialog(workspace: Workspace, onDismiss: () -> Unit) {
    // The address field starts from the current sync address. This state lives only while the
    // dialog is composed, so reopening the dialog discards earlier edits.
    var address by remember { mutableStateOf(workspace.sync.address) }
    // The token always starts empty, so the access key must be entered again each time the relay
    // is reconfigured.
    var token by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Relay sync") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(address, { address = it }, label = { Text("Relay address") }, singleLine = true)
                // PasswordVisualTransformation masks the key on screen but leaves the stored value
                // unchanged.
                OutlinedTextField(token, { token = it }, label = { Text("Access key") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                Text("Connecting uploads your existing and future unlocked note text to the specified server.", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton({ workspace.action { workspace.sync.configure(address, token); onDismiss() } }, enabled = address.isNotBlank() && token.isNotBlank()) { Text("Validate and enable") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}
