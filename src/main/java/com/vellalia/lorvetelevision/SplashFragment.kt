/*
 * Plays a timed welcome sequence: it starts the activity's music, fades the logo in at 1.5 s, and
 * at 8 s slides the logo's container up and shrinks the logo. When the welcome text has faded out,
 * the guest-name rows and a second text appear one after another, and 5 s after that the fragment
 * replaces itself with HomeFragment, carrying the same data and distance arguments. Every delayed
 * step goes through executeDelayed, so onDestroyView can cancel the ones still pending. A switch
 * to HomeFragment that falls due after state is saved is stored and run from onResume.
 */
package com.vellalia.lorvetelevision

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.json.JSONObject

class SplashFragment : Fragment() {
    /**
     * Holds the inflated root view until onDestroyView.
     */
    private var _binding: View? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every runnable posted through executeDelayed, kept so that onDestroyView can remove them.
     */
    private val runnables = mutableListOf<Runnable>()
    /**
     * A deferred openHome call, set when the switch is due while state is saved and invoked from
     * onResume.
     */
    private var homeOnResume: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _binding = inflater.inflate(R.layout.first_splashscreen, container, false)
        return _binding
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.playBackgroundMusic()

        val imgLogo = view.findViewById<View>(R.id.image)
        val textWelcome = view.findViewById<View>(R.id.text)
        val text4 = view.findViewById<View>(R.id.text4)
        val lytName = view.findViewById<LinearLayout>(R.id.lyt_name)
        val textName = view.findViewById<TextView>(R.id.text_name)

        val data = arguments?.getString("data") ?: ""
        val distance = arguments?.getString("distance") ?: ""

        // Empty or invalid data makes JSONObject throw, and a missing name field returns the
        // default, so either way the text shows "Guest".
        try { textName.text = JSONObject(data).optString("name", "Guest") } catch (e: Exception) { textName.text = "Guest" }

        // FASE 1: Logo Masuk (1.5s)
        val containerCenter = imgLogo.parent as View
        // The 1500 ms and 8000 ms delays both count from onViewCreated; they are not chained.
        executeDelayed(1500) {
            imgLogo.visibility = View.VISIBLE
            textWelcome.visibility = View.VISIBLE
            imgLogo.alpha = 0f
            textWelcome.alpha = 0f
            imgLogo.animate().alpha(1f).translationYBy(-20f).setDuration(800).start()
            textWelcome.animate().alpha(1f).translationYBy(-20f).setDuration(800).start()
        }

        // FASE 2: Geser Logo & Teks (8s dari sekarang)
        executeDelayed(8000) {
            // Skips the slide if the fragment was detached before the post ran.
            if (!isAdded) return@executeDelayed
            val loc = IntArray(2)
            containerCenter.getLocationOnScreen(loc)
            // For example, a container whose top is at 500 px gets translationY -400, which puts
            // its top about 100 px from the top of the screen if it had no earlier translation.
            val targetY = -(loc[1] - 100f)

            containerCenter.animate().translationY(targetY).setDuration(1000).setInterpolator(DecelerateInterpolator()).start()
            imgLogo.animate().scaleX(0.5f).scaleY(0.5f).setDuration(1000).start()

            textWelcome.animate().alpha(0f).setDuration(600).withEndAction {
                textWelcome.visibility = View.GONE
                // The name animation starts only after the welcome text has finished fading out.
                startGuestNameAnimation(lytName, text4, data, distance)
            }.start()
        }
    }

    private fun startGuestNameAnimation(lytName: LinearLayout, text4: View, data: String, distance: String) {
        lytName.visibility = View.VISIBLE
        for (i in 0 until lytName.childCount) {
            val child = lytName.getChildAt(i)
            child.alpha = 0f; child.translationY = 30f
            // Staggers the rows: with three children, their fades start at 0, 200 and 400 ms.
            child.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay((i * 200).toLong()).start()
        }

        // For three children this is 3 × 200 + 600 = 1200 ms, which is when the last row's fade
        // ends (400 + 600).
        val totalDelay = (lytName.childCount * 200).toLong() + 600

        lytName.animate().scaleX(0.9f).scaleY(0.9f).alpha(0.9f)
            .setDuration(800)
            .setStartDelay(totalDelay)
            .start()

        // Munculkan Teks Image 2
        animateWelcomeText(text4, totalDelay + 300)

        // End of Splash: 5 detik setelah animasi nama selesai
        fun openHome() {
            // A local function, so it can store a reference to itself when the switch has to wait.
            if (!isAdded) return
            // Once the state is saved (Home pressed), the switch waits for onResume
            if (isStateSaved) { homeOnResume = ::openHome; return }

            val homeFragment = HomeFragment().apply {
                arguments = Bundle().apply {
                    putString("data", data)
                    putString("distance", distance)
                    // HomeFragment receives an empty stop value from here.
                    putString("stop", "")
                }
            }

            // commitAllowingStateLoss agar tidak crash jika user pencet tombol Home TV mendadak
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.main_browse_fragment, homeFragment)
                .commitAllowingStateLoss()
        }
        // For example, with three rows the switch comes 1200 + 5000 = 6200 ms after the name
        // animation starts.
        executeDelayed(totalDelay + 5000, ::openHome)
    }

    private fun animateWelcomeText(textView: View, delay: Long) {
        // The start offset and transparency are set first, so after the delay the view rises 20 px
        // while it fades in.
        textView.visibility = View.VISIBLE; textView.alpha = 0f; textView.translationY = 20f
        textView.animate().alpha(1f).translationY(0f).setDuration(1000).setStartDelay(delay)
            .start()
    }

    private fun executeDelayed(delay: Long, action: () -> Unit) {
        // Wrapping the action gives each post its own Runnable, which can then be removed on its
        // own.
        val runnable = Runnable { action() }
        runnables.add(runnable)
        mainHandler.postDelayed(runnable, delay)
    }

    override fun onResume() {
        super.onResume()
        homeOnResume?.invoke()
    }

    override fun onDestroyView() {
        // Removes only the posts still pending; animations that are already running are not
        // stopped here.
        runnables.forEach { mainHandler.removeCallbacks(it) }
        runnables.clear()
        _binding = null
        super.onDestroyView()
    }
}
