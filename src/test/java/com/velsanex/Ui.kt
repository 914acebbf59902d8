package com.velsanex

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Shadows.shadowOf

/** Test helpers: read and drive the scene that MainActivity's setContent keeps. */
private var clock = 0L

fun ImageComposeScene.frame() {
    repeat(3) { shadowOf(Looper.getMainLooper()).idle(); clock += 20_000_000L; render(clock) }
}

/** The screen as PNG, rendered at the same clock as [frame] so animations never run backwards. */
fun ImageComposeScene.png(): ByteArray = render(clock).encodeToData(EncodedImageFormat.PNG)!!.bytes

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

private fun ImageComposeScene.nodes() = semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }

private fun SemanticsNode.text() =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
        .joinToString(" ", transform = AnnotatedString::text)

fun ImageComposeScene.texts(): List<String> { frame(); return nodes().map { it.text() }.filter { it.isNotEmpty() } }

fun ImageComposeScene.shows(text: String) = texts().any { text in it }

/** Clicks the nearest clickable node holding [text]; false when it is disabled. */
fun ImageComposeScene.click(text: String): Boolean {
    frame()
    var n: SemanticsNode? = nodes().first { it.text() == text }
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    val enabled = n!!.config.getOrNull(SemanticsProperties.Disabled) == null
    if (enabled) n.config[SemanticsActions.OnClick].action!!.invoke()
    frame()
    return enabled
}

/** Types into the text field at [index] among the scene's text fields. */
fun ImageComposeScene.type(index: Int, value: String) {
    frame()
    nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    frame()
}
