package cn.torrotec.app.testing;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test shadow: lets a Toast be made on any thread, bound to the main looper.
 *
 * <p>On a device the app's coroutines (rememberCoroutineScope) resume on the main thread after a
 * {@code withContext(Dispatchers.IO)} block; under the Compose test rule they resume on the thread
 * that finished that block, where {@code Toast.makeText} would throw. Use with
 * {@code @Config(shadows = [AnyThreadToast::class])}; toasts are still recorded by ShadowToast.
 */
@Implements(Toast.class)
public class AnyThreadToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        try {
            Toast toast = Toast.class.getDeclaredConstructor(Context.class, Looper.class)
                    .newInstance(context, Looper.getMainLooper());
            toast.setDuration(duration);
            toast.setText(text);
            return toast;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
