// Stand-in for androidx.activity.compose.setContent (served only as an AAR): composes the content in
// an ImageComposeScene sized from the display, with LocalContext provided, and keeps it on the activity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val dm = resources.displayMetrics
    scene?.close()
    scene = ImageComposeScene(dm.widthPixels, dm.heightPixels, Density(dm.density)) {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
}
