// Stands in for sdk.core.startup.SdkInitializer (an unpublished vendor SDK App.onCreate starts): does nothing.
package sdk.core.startup;

import android.content.Context;

public final class SdkInitializer {
    private SdkInitializer() {
    }

    public static void init(Context context, String processName) {
    }
}
