// Stand-in for the Android-only member of Jetpack Compose that the app calls (Compose for Android
// is published as AARs that Maven cannot put on a class path); the app runs on Compose's JVM build.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext not provided") }
