// Stands in for per.goweii.anylayer.AnyLayer (AnyLayer 3.x, JitPack only): the factory of layers.
package per.goweii.anylayer;

import android.content.Context;

public final class AnyLayer {
    private AnyLayer() {
    }

    public static DialogLayer dialog(Context context) {
        return new DialogLayer(context);
    }

    public static ToastLayer toast(Context context) {
        return new ToastLayer(context);
    }
}
