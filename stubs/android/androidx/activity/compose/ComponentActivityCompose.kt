// Stand-in for androidx.activity.compose.setContent (served only as an AAR): composes the content in
// an ImageComposeScene sized from the display, with LocalContext provided, and keeps it on the activity.
// Its coroutines dispatch to the main looper, as on Android.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.android.asCoroutineDispatcher

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val dm = resources.displayMetrics
    scene?.close()
    scene = ImageComposeScene(
        dm.widthPixels, dm.heightPixels, Density(dm.density),
        coroutineContext = Handler(Looper.getMainLooper()).asCoroutineDispatcher()
    ) {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
}
