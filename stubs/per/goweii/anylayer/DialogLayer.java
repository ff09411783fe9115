// Stands in for per.goweii.anylayer.DialogLayer (AnyLayer 3.x, JitPack only): shows the inflated content
// layout in an android.app.Dialog.
package per.goweii.anylayer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DialogLayer extends Layer {
    private final Context context;
    private int contentViewId;
    private boolean cancelableOnTouchOutside = true;
    private boolean cancelableOnClickKeyBack = true;
    private float dimAmount;
    private int gravity = Gravity.CENTER;
    private Dialog dialog;

    public DialogLayer(Context context) {
        this.context = context;
    }

    public DialogLayer contentView(int contentViewId) {
        this.contentViewId = contentViewId;
        return this;
    }

    public DialogLayer cancelableOnTouchOutside(boolean enable) {
        cancelableOnTouchOutside = enable;
        return this;
    }

    public DialogLayer cancelableOnClickKeyBack(boolean enable) {
        cancelableOnClickKeyBack = enable;
        return this;
    }

    public DialogLayer backgroundDimDefault() {
        dimAmount = 0.6f;
        return this;
    }

    public DialogLayer gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    @Override
    public DialogLayer onClick(OnClickListener listener, int... viewIds) {
        super.onClick(listener, viewIds);
        return this;
    }

    @Override
    public void show() {
        if (isShown()) {
            return;
        }
        // A new android.app.Dialog is built on each show, whereas AnyLayer adds its layers to the
        // activity's decor view.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(context).inflate(contentViewId, null, false);
        dialog.setContentView(content);
        dialog.setCancelable(cancelableOnClickKeyBack);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(gravity);
            if (dimAmount > 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(dimAmount);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        bindClicks(content);
        dialog.show();
    }

    @Override
    public void dismiss(boolean withAnim) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean isShown() {
        return dialog != null && dialog.isShowing();
    }
}
