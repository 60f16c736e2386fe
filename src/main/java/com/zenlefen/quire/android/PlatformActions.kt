package com.zenlefen.quire.android

/**
 * Platform callbacks: attaching a file, opening an attachment, importing a file,
 * exporting the vault, dictation and sharing.
 */
class PlatformActions(
    val attach: () -> Unit,
    val openAttachment: (String) -> Unit,
    val importFile: () -> Unit,
    val exportVault: () -> Unit,
    val dictate: () -> Unit,
    val share: () -> Unit,
)
