package com.vellalia.lorvetelevision

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.Fragment

class VideoFragment : Fragment() {
    private var videoView: VideoView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val res = arguments?.getString("data") ?: ""
        val distance = arguments?.getString("distance") ?: ""

        videoView = view.findViewById<VideoView>(R.id.video_view).apply {
            setVideoURI(Uri.parse("android.resource://${requireContext().packageName}/${R.raw.cabin_video}"))
            // The next screen follows the end of the video, or a video that can't play.
            setOnCompletionListener { navigateToDoIt(res, distance) }
            setOnErrorListener { _, _, _ -> navigateToDoIt(res, distance); true }
            start()
        }
    }

    private fun navigateToDoIt(res: String, distance: String) {
        if (!isAdded || parentFragmentManager.isStateSaved) return

        parentFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.main_browse_fragment, DoItFragment().apply {
                arguments = Bundle().apply {
                    putString("data", res)
                    putString("distance", distance)
                }
            })
            .commitAllowingStateLoss()
    }

    // The video view releases its player when its surface goes (Home pressed); play on when back.
    override fun onResume() {
        super.onResume()
        videoView?.start()
    }

    override fun onDestroyView() {
        // Stops playback and drops the listeners, so nothing fires after this view is destroyed.
        videoView?.apply {
            setOnCompletionListener(null)
            setOnErrorListener(null)
            stopPlayback()
        }
        videoView = null
        super.onDestroyView()
    }
}
