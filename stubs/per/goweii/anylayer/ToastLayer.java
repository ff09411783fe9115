// Stands in for per.goweii.anylayer.ToastLayer (AnyLayer 3.x, JitPack only): shows the message in an
// android.widget.Toast for about the given duration.
package per.goweii.anylayer;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

public class ToastLayer extends Layer {
    private final Context context;
    private long duration = 3000L;
    private int messageId;
    private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private Toast toast;
    private long shownUntil;

    public ToastLayer(Context context) {
        this.context = context;
    }

    public ToastLayer duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ToastLayer message(int messageId) {
        this.messageId = messageId;
        return this;
    }

    public ToastLayer gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    @Override
    public void show() {
        // Android's Toast lasts only LENGTH_SHORT or LENGTH_LONG, so a duration of 2500 gives
        // LONG. AnyLayer keeps its toast for the exact duration.
        toast = Toast.makeText(context, messageId, duration > 2000L ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
        shownUntil = SystemClock.uptimeMillis() + duration;
    }

    @Override
    public void dismiss(boolean withAnim) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        shownUntil = 0;
    }

    @Override
    public boolean isShown() {
        return toast != null && SystemClock.uptimeMillis() < shownUntil;
    }
}
