/*
 * Robolectric shadow that replaces Dispatchers.IO with Dispatchers.Unconfined in the tests that
 * configure it.
 */
package cn.torrotec.app.testing;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: Dispatchers.IO runs its blocks on the calling thread. On a device the app's
 * coroutines leave the main thread for IO and come back to it; under the Compose test rule they
 * would come back on the IO thread and draw frames there, racing the test thread's layout. Here
 * they never leave the main thread. Use with
 * {@code @Config(instrumentedPackages = ["kotlinx.coroutines.Dispatchers"], shadows = [MainThreadIo::class])}.
 */
@Implements(className = "kotlinx.coroutines.Dispatchers", isInAndroidSdk = false)
public class MainThreadIo {
    @Implementation
    public static CoroutineDispatcher getIO() {
        // Unconfined starts the block on the calling thread and keeps it there until the first
        // suspension; after that, it resumes on whatever thread resumed it.
        return Dispatchers.getUnconfined();
    }
}
