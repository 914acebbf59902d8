// Stand-in for androidx.activity.ComponentActivity (served only as an AAR): a plain Activity that
// keeps the Compose scene that setContent made, so a host can render and read it.
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene

open class ComponentActivity : Activity() {
    var scene: ImageComposeScene? = null

    override fun onDestroy() {
        scene?.close(); scene = null
        super.onDestroy()
    }
}
