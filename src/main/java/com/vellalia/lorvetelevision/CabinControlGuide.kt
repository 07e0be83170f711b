/*
 * Shows a fixed cabin screen for eight seconds, then replaces itself in main_browse_fragment with
 * VideoFragment, passing on the data and distance strings it received. A single Runnable posted to
 * a main-looper Handler does the switch. If the fragment manager has already saved its state when
 * the Runnable fires, a flag defers the switch until onResume runs the same Runnable again.
 * onDestroyView removes the pending callback so a closed view never triggers it.
 */
package com.vellalia.lorvetelevision

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class CabinControlGuide : Fragment() {
    private var navigationRunnable: Runnable? = null
    private var navigateOnResume = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_cabon_control, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments become empty strings, so VideoFragment always receives both keys.
        val res = arguments?.getString("data") ?: ""
        val distance = arguments?.getString("distance") ?: ""

        // PASSAGE À LA VIDÉO APRÈS 8 SECONDES
        navigationRunnable = Runnable {
            // The view may be gone when this fires; the switch is then skipped. Once the state is
            // saved (Home pressed), it waits for onResume.
            if (!isAdded) return@Runnable
            if (parentFragmentManager.isStateSaved) { navigateOnResume = true; return@Runnable }

            parentFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.main_browse_fragment, VideoFragment().apply {
                arguments = Bundle().apply {
                    putString("data", res)
                    putString("distance", distance)
                }
            })
                .commitAllowingStateLoss()

        }
        // Posted once per view creation, and 8000 ms counts from here.
        navigationRunnable?.let {
            mainHandler.postDelayed(it, 8000)
        }
    }

    override fun onResume() {
        super.onResume()
        // Calls the Runnable directly, so the isAdded and saved-state checks run again before any
        // transaction.
        if (navigateOnResume) navigationRunnable?.run()
    }

    override fun onDestroyView() {
        navigationRunnable?.let {
            mainHandler.removeCallbacks(it)
        }
        super.onDestroyView()
    }
}
