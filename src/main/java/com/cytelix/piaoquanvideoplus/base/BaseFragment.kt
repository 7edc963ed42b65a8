package com.cytelix.piaoquanvideoplus.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cytelix.module.http.http.RxManager

abstract class BaseFragment : Fragment() {
    val mRxManager = RxManager()

    /**
     * The page a pager shows and the fragment resumed.
     */
    val isVisibleToUser: Boolean
        get() = isResumed && userVisibleHint

    /**
     * The fragment resumed with its view on screen, whatever the pager's hint says.
     */
    val isMediaVisible: Boolean
        get() = isResumed && view?.isShown == true

    abstract fun getLayoutId(): Int

    /**
     * True from onCreateView until onDestroyView.
     */
    fun hasViewCreated() = view != null

    /**
     * The fragment manager attaches the view, so it must not be attached here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onDestroyView() {
        // Answers that arrive after the view is gone are dropped.
        mRxManager.clear()
        // Subscriptions are cleared before the base class tears the view down.
        super.onDestroyView()
    }
}
