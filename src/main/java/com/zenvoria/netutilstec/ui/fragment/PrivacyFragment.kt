/*
 * Shows the privacy screen and hands control back to the splash flow. onCreateView sets App's
 * privacy-showing and service-bound flags, and onDestroy clears them. After the activity is
 * created, the fragment broadcasts a request to close the splash, makes the close button go back,
 * and on accept marks the user as not new, posts a sticky MessageEvent and navigates to the splash
 * fragment.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.createViewModelLazy
import androidx.navigation.fragment.findNavController
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.config.ConfigStore
import com.zenvoria.netutilstec.dao.MessageEvent
import com.zenvoria.netutilstec.viewmodel.ConnectViewModel
import org.greenrobot.eventbus.EventBus

class PrivacyFragment : AdFragment() {
    /**
     * The ConnectViewModel is created on first access, kept in this fragment's own ViewModelStore
     * and built by PrivacyFactoryProvider.
     */
    private val viewModel by createViewModelLazy(
        ConnectViewModel::class,
        PrivacyOwnerStoreProvider(PrivacyFragmentSelfProvider(this@PrivacyFragment)),
        PrivacyFactoryProvider
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View? {
        App.isPrivacyShowing = true
        App.isServiceBound = true
        return inflater.inflate(R.layout.privacy_fragment, group, false)
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        viewModel.context?.let { ctx ->
            ctx.sendBroadcast(Intent("hello_splash_broadcast").apply {
                putExtra("hello_splash_close", true)
            })
        }

        view?.findViewById<LinearLayout>(R.id.ll_close)?.setOnClickListener {
            activity?.onBackPressed()
        }

        view?.findViewById<Button>(R.id.btn_accept)?.setOnClickListener {
            ConfigStore.markNotNewUser()
            // A sticky post keeps the event for subscribers that register after this point.
            EventBus.getDefault().postSticky(MessageEvent(false, this))
            val bundle = Bundle()
            // Navigate back to the splash fragment
            findNavController().navigate(R.id.splashFragment, bundle, null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        App.isPrivacyShowing = false
        App.isServiceBound = false
    }
}
