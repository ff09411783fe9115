/*
 * Concrete binding for the main screen. A static table maps layout ids to slot indices. The
 * constructor asks the data binding library to walk the inflated root and fill an array of views,
 * using those indices plus binding tags, then casts each slot to the matching base-class
 * constructor parameter. After setup it tags the root with this binding, marks the binding dirty
 * and requests a rebind. executeBindings only resets the dirty mask and writes to no view, and the
 * two setters just store their argument.
 */
package com.zenvoria.netutilstec.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zenvoria.tec.app.vpn.R;

public final class ActivityMainBindingImpl extends ActivityMainBinding  {

    /**
     * There are no included sub-layouts, so null is passed to mapBindings in that position.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps a view id to the index its reference takes in the bindings array; indices 0 to 2 are
     * absent because those three views are found by binding tag instead of by id.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Ids are read from two generated R classes; an id that names no view in this layout
        // leaves its slot null, and the matching @NonNull field then receives null.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.drawer_layout, 3);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.cl_top_bar, 4);
        sViewsWithIds.put(R.id.iv_main_menu, 5);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.iv_main_feedback, 6);
        sViewsWithIds.put(R.id.iv_main_local, 7);
        sViewsWithIds.put(R.id.iv_main_vip, 8);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.cl_root, 9);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.hometop, 10);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.rl_main_connect, 11);
        sViewsWithIds.put(R.id.iv_main_connect, 12);
        sViewsWithIds.put(R.id.animation_connecting, 13);
        sViewsWithIds.put(R.id.animation_disconnected, 14);
        sViewsWithIds.put(R.id.tv_connect_message_top, 15);
        sViewsWithIds.put(R.id.tv_connect_message, 16);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.tv_connect_time, 17);
        sViewsWithIds.put(R.id.btn_main_connect, 18);
        sViewsWithIds.put(R.id.rl_main_choice, 19);
        sViewsWithIds.put(R.id.iv_home_city, 20);
        sViewsWithIds.put(R.id.tv_home_city, 21);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.tv_message, 22);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.ll_change_proxy, 23);
        sViewsWithIds.put(R.id.tv_auto, 24);
        sViewsWithIds.put(R.id.tv_udp1, 25);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.rl_udp_2, 26);
        sViewsWithIds.put(R.id.tv_udp2, 27);
        sViewsWithIds.put(R.id.tv_udp2_tip, 28);
        sViewsWithIds.put(R.id.tv_tcp, 29);
        sViewsWithIds.put(R.id.tv_ike, 30);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.cl_items, 31);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.cl_home_time, 32);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.iv_home_time, 33);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.tv_home_time_title, 34);
        sViewsWithIds.put(R.id.tv_home_time_data, 35);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.cl_home_download, 36);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.iv_home_download, 37);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.tv_home_download_title, 38);
        sViewsWithIds.put(R.id.tv_home_download_data, 39);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.cl_home_upload, 40);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.iv_home_upload, 41);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.tv_home_upload_title, 42);
        sViewsWithIds.put(R.id.tv_home_upload_data, 43);
        sViewsWithIds.put(R.id.fl_sub, 44);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.iv_vip_bottom, 45);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.tv_sub, 46);
        sViewsWithIds.put(com.zenvoria.netutilstec.R.id.tv_vip, 47);
        // This id fills slot 48, which the constructor casts to CardView, so the view carrying it
        // must be a CardView or construction throws ClassCastException.
        sViewsWithIds.put(R.id.ll_adview_group, 48);
        sViewsWithIds.put(R.id.ll_adview, 49);
    }

    /**
     * Public entry point: mapBindings traverses root once and returns the array of found views,
     * which the private constructor then unpacks.
     */
    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, sIncludes, sViewsWithIds));
    }
    /**
     * Each cast picks a slot by index. For example, bindings[13] becomes animationConnecting, the
     * first base parameter, because R.id.animation_connecting was put at 13 in the static table.
     */
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root
            , (com.airbnb.lottie.LottieAnimationView) bindings[13]
            , (com.airbnb.lottie.LottieAnimationView) bindings[14]
            , (android.widget.Button) bindings[18]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[36]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[32]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[40]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[31]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[3]
            , (android.widget.FrameLayout) bindings[44]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.ImageView) bindings[37]
            , (android.widget.ImageView) bindings[33]
            , (android.widget.ImageView) bindings[41]
            , (android.widget.ImageButton) bindings[12]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[45]
            , (android.widget.LinearLayout) bindings[49]
            , (androidx.cardview.widget.CardView) bindings[48]
            , (com.zenvoria.netutilstec.ui.adview.MyLLAddViewOnLayoutView) bindings[1]
            , (android.widget.LinearLayout) bindings[23]
            , (android.widget.LinearLayout) bindings[0]
            , (com.zenvoria.netutilstec.ui.view.UBFullScreenNavigationView) bindings[2]
            , (android.widget.RelativeLayout) bindings[19]
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[26]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[39]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[34]
            , (android.widget.TextView) bindings[43]
            , (android.widget.TextView) bindings[42]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[47]
            );
        // Slots 1, 0 and 2 were located by binding tag; clearing the tags keeps those strings from
        // staying on the views once references are held.
        this.adView.setTag(null);
        this.llAdviewBody.setTag(null);
        this.navigationView.setTag(null);
        // Storing this binding on the root under the library's dataBinding key lets the library
        // find the existing binding for that view later.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        synchronized(this) {
                // Any nonzero mask means a bind is pending; 0x4 replaces the all-ones initial
                // value, so hasPendingBindings returns true until executeBindings runs.
                mDirtyFlags = 0x4L;
        }
        // Schedules executeBindings through the library rather than calling it directly.
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setViewModel(@Nullable com.zenvoria.netutilstec.viewmodel.HomeViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }
    @Override
    public final void setActivity(@Nullable androidx.fragment.app.FragmentActivity Activity) {
        this.mActivity = Activity;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0L;
        }
    }

    /**
     * Java runs this initializer after the super constructor returns and before the rest of this
     * class's constructor body, so the constructor's 0x4 assignment always overwrites the all-ones
     * value.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
}
