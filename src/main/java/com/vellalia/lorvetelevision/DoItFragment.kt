/*
 * Shows its layout for twelve seconds, then stops the host's background music and swaps in
 * SplashFragment. It passes on the received data and distance strings plus a "stop" entry. The
 * timing works the same way as the cabin screen: a delayed Runnable on a main-looper Handler, a
 * flag that defers the switch to onResume when state is saved, and callback removal in
 * onDestroyView.
 */
package com.vellalia.lorvetelevision

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class DoItFragment : Fragment() {
    private var navigationRunnable: Runnable? = null
    private var navigateOnResume = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dos_donts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val res = arguments?.getString("data") ?: ""
        val distance = arguments?.getString("distance") ?: ""

        navigationRunnable = Runnable {
            // Skipped if the fragment has left when the delay ends; once its state is saved (Home
            // pressed), it waits for onResume.
            if (!isAdded) return@Runnable
            if (parentFragmentManager.isStateSaved) { navigateOnResume = true; return@Runnable }

            (activity as? MainActivity)?.stopBackgroundMusic()

            parentFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.main_browse_fragment, SplashFragment().apply {
                arguments = Bundle().apply {
                    putString("data", res)
                    putString("distance", distance)
                    // Stored as the string "true" rather than a boolean.
                    putString("stop", "true")
                }
            })
                .commitAllowingStateLoss()
        }

        navigationRunnable?.let {
            // 12000 ms, four seconds longer than the cabin screen waits.
            mainHandler.postDelayed(it, 12000)
        }
    }

    override fun onResume() {
        super.onResume()
        if (navigateOnResume) navigationRunnable?.run()
    }

    override fun onDestroyView() {
        navigationRunnable?.let {
            mainHandler.removeCallbacks(it)
        }
        super.onDestroyView()
    }
}
