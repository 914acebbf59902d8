// Stand-in for androidx.core's R (androidx.core is served only as an AAR): the one resource the app
// names, pointing at the app's own drawable of that name.
package androidx.core;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int notification_action_background = 0x7f040000;
    }
}
