/*
 * Declares the typed view holder for the main screen layout. It has one final field per view, plus
 * a slot for a view model and a host activity, all on top of the data binding library's
 * ViewDataBinding. A concrete subclass looks each view up once and hands the views to the
 * protected constructor in a fixed positional order. The constructor copies them into the fields.
 * Callers read the view fields directly and supply the view model and activity through the two
 * abstract setters, which store into the protected fields declared here.
 */
package com.zenvoria.netutilstec.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvoria.netutilstec.ui.adview.MyLLAddViewOnLayoutView;
import com.zenvoria.netutilstec.ui.view.UBFullScreenNavigationView;
import com.zenvoria.netutilstec.viewmodel.HomeViewModel;

/**
 * Abstract so that view lookup and binding logic live in a subclass: this level fixes the field
 * set and the setter contract, letting code hold an ActivityMainBinding without knowing which
 * implementation built it.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {

    @NonNull
    public final LottieAnimationView animationConnecting;

    @NonNull
    public final LottieAnimationView animationDisconnected;

    @NonNull
    public final Button btnMainConnect;

    @NonNull
    public final ConstraintLayout clHomeDownload;

    @NonNull
    public final ConstraintLayout clHomeTime;

    @NonNull
    public final ConstraintLayout clHomeUpload;

    @NonNull
    public final ConstraintLayout clItems;

    @NonNull
    public final ConstraintLayout clRoot;

    @NonNull
    public final ConstraintLayout clTopBar;

    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final FrameLayout flSub;

    @NonNull
    public final ConstraintLayout hometop;

    @NonNull
    public final ImageView ivHomeCity;

    @NonNull
    public final ImageView ivHomeDownload;

    @NonNull
    public final ImageView ivHomeTime;

    @NonNull
    public final ImageView ivHomeUpload;

    @NonNull
    public final ImageButton ivMainConnect;

    @NonNull
    public final ImageView ivMainFeedback;

    @NonNull
    public final ImageView ivMainLocal;

    @NonNull
    public final ImageView ivMainMenu;

    @NonNull
    public final ImageView ivMainVip;

    @NonNull
    public final ImageView ivVipBottom;

    @NonNull
    public final LinearLayout llAdview;

    /**
     * The subclass fills this CardView from the slot keyed by the ll_adview_group id, while
     * llAdview comes from the separate ll_adview id.
     */
    @NonNull
    public final CardView cardAdviewGroup;

    /**
     * Unlike the other fields, adView, llAdviewBody and navigationView are not located through the
     * subclass's id table but through their binding tags, which the subclass clears after
     * construction.
     */
    @NonNull
    public final MyLLAddViewOnLayoutView adView;

    @NonNull
    public final LinearLayout llChangeProxy;

    @NonNull
    public final LinearLayout llAdviewBody;

    @NonNull
    public final UBFullScreenNavigationView navigationView;

    @NonNull
    public final RelativeLayout rlMainChoice;

    @NonNull
    public final FrameLayout rlMainConnect;

    @NonNull
    public final RelativeLayout rlUdp2;

    @NonNull
    public final TextView tvAuto;

    @NonNull
    public final TextView tvConnectMessage;

    @NonNull
    public final TextView tvConnectMessageTop;

    @NonNull
    public final TextView tvConnectTime;

    @NonNull
    public final TextView tvHomeCity;

    @NonNull
    public final TextView tvHomeDownloadData;

    @NonNull
    public final TextView tvHomeDownloadTitle;

    @NonNull
    public final TextView tvHomeTimeData;

    @NonNull
    public final TextView tvHomeTimeTitle;

    @NonNull
    public final TextView tvHomeUploadData;

    @NonNull
    public final TextView tvHomeUploadTitle;

    @NonNull
    public final TextView tvIke;

    @NonNull
    public final TextView tvMessage;

    @NonNull
    public final TextView tvSub;

    @NonNull
    public final TextView tvTcp;

    @NonNull
    public final TextView tvUdp1;

    @NonNull
    public final TextView tvUdp2;

    @NonNull
    public final TextView tvUdp2Tip;

    @NonNull
    public final TextView tvVip;

    /**
     * Holds whatever setViewModel last stored, null included; protected so the implementing
     * subclass can write and read it.
     */
    protected HomeViewModel mViewModel;

    /**
     * Same pattern for the activity passed to setActivity; nothing at this level reads either
     * field.
     */
    protected FragmentActivity mActivity;

    /**
     * Parameters are positional and must arrive in exactly this order, because the subclass passes
     * its looked-up views as a bare argument list; swapping two of the same type, such as two
     * TextViews, still compiles but wires the wrong view to a field.
     */
    protected ActivityMainBinding(Object _bindingComponent, View _root,
        LottieAnimationView animationConnecting, LottieAnimationView animationDisconnected,
        Button btnMainConnect, ConstraintLayout clHomeDownload, ConstraintLayout clHomeTime,
        ConstraintLayout clHomeUpload, ConstraintLayout clItems, ConstraintLayout clRoot,
        ConstraintLayout clTopBar, DrawerLayout drawerLayout, FrameLayout flSub,
        ConstraintLayout hometop, ImageView ivHomeCity, ImageView ivHomeDownload,
        ImageView ivHomeTime, ImageView ivHomeUpload, ImageButton ivMainConnect,
        ImageView ivMainFeedback, ImageView ivMainLocal, ImageView ivMainMenu,
        ImageView ivMainVip, ImageView ivVipBottom, LinearLayout llAdview, CardView cardAdviewGroup, 
        MyLLAddViewOnLayoutView adView, LinearLayout llChangeProxy, LinearLayout llAdviewBody, 
        UBFullScreenNavigationView navigationView, RelativeLayout rlMainChoice,
        FrameLayout rlMainConnect, RelativeLayout rlUdp2, TextView tvAuto, TextView tvConnectMessage,
        TextView tvConnectMessageTop, TextView tvConnectTime, TextView tvHomeCity,
        TextView tvHomeDownloadData, TextView tvHomeDownloadTitle, TextView tvHomeTimeData,
        TextView tvHomeTimeTitle, TextView tvHomeUploadData, TextView tvHomeUploadTitle,
        TextView tvIke, TextView tvMessage, TextView tvSub, TextView tvTcp, TextView tvUdp1,
        TextView tvUdp2, TextView tvUdp2Tip, TextView tvVip) {
        // Hands the binding component and root to ViewDataBinding before any field here is
        // assigned, so code running inside the base constructor sees these fields still null.
        super(_bindingComponent, _root);
        this.animationConnecting = animationConnecting;
        this.animationDisconnected = animationDisconnected;
        this.btnMainConnect = btnMainConnect;
        this.clHomeDownload = clHomeDownload;
        this.clHomeTime = clHomeTime;
        this.clHomeUpload = clHomeUpload;
        this.clItems = clItems;
        this.clRoot = clRoot;
        this.clTopBar = clTopBar;
        this.drawerLayout = drawerLayout;
        this.flSub = flSub;
        this.hometop = hometop;
        this.ivHomeCity = ivHomeCity;
        this.ivHomeDownload = ivHomeDownload;
        this.ivHomeTime = ivHomeTime;
        this.ivHomeUpload = ivHomeUpload;
        this.ivMainConnect = ivMainConnect;
        this.ivMainFeedback = ivMainFeedback;
        this.ivMainLocal = ivMainLocal;
        this.ivMainMenu = ivMainMenu;
        this.ivMainVip = ivMainVip;
        this.ivVipBottom = ivVipBottom;
        this.llAdview = llAdview;
        this.cardAdviewGroup = cardAdviewGroup;
        this.adView = adView;
        this.llChangeProxy = llChangeProxy;
        this.llAdviewBody = llAdviewBody;
        this.navigationView = navigationView;
        this.rlMainChoice = rlMainChoice;
        this.rlMainConnect = rlMainConnect;
        this.rlUdp2 = rlUdp2;
        this.tvAuto = tvAuto;
        this.tvConnectMessage = tvConnectMessage;
        this.tvConnectMessageTop = tvConnectMessageTop;
        this.tvConnectTime = tvConnectTime;
        this.tvHomeCity = tvHomeCity;
        this.tvHomeDownloadData = tvHomeDownloadData;
        this.tvHomeDownloadTitle = tvHomeDownloadTitle;
        this.tvHomeTimeData = tvHomeTimeData;
        this.tvHomeTimeTitle = tvHomeTimeTitle;
        this.tvHomeUploadData = tvHomeUploadData;
        this.tvHomeUploadTitle = tvHomeUploadTitle;
        this.tvIke = tvIke;
        this.tvMessage = tvMessage;
        this.tvSub = tvSub;
        this.tvTcp = tvTcp;
        this.tvUdp1 = tvUdp1;
        this.tvUdp2 = tvUdp2;
        this.tvUdp2Tip = tvUdp2Tip;
        this.tvVip = tvVip;
    }

    /**
     * Implementations decide whether storing a new view model also triggers a rebind; the one
     * shown only assigns the field.
     */
    public abstract void setViewModel(@Nullable HomeViewModel viewModel);

    /**
     * Same contract for the host activity; null is accepted per the annotation.
     */
    public abstract void setActivity(@Nullable FragmentActivity activity);

}
