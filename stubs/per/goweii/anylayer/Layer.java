// Stands in for per.goweii.anylayer.Layer (AnyLayer 3.x, JitPack only): the base of the dialog and toast
// layers, with show, dismiss and click listeners bound to views of the layer by id.
package per.goweii.anylayer;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class Layer {
    public interface OnClickListener {
        void onClick(Layer layer, View view);
    }

    private final List<OnClickListener> clickListeners = new ArrayList<>();
    private final List<int[]> clickIds = new ArrayList<>();

    public abstract void show();

    public abstract void dismiss(boolean withAnim);

    public abstract boolean isShown();

    public Layer onClick(OnClickListener listener, int... viewIds) {
        clickListeners.add(listener);
        clickIds.add(viewIds);
        return this;
    }

    /** Sets the click listeners given to onClick on the views of a newly shown content view. */
    void bindClicks(View content) {
        for (int i = 0; i < clickListeners.size(); i++) {
            final OnClickListener listener = clickListeners.get(i);
            for (int id : clickIds.get(i)) {
                View view = content.findViewById(id);
                if (view != null) {
                    view.setOnClickListener(v -> listener.onClick(this, v));
                }
            }
        }
    }
}
