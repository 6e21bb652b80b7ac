/*
 * Plays a single HLS stream in a VideoView, with tap-to-show play and pause icons, a side menu
 * that opens About and Contact panels, and a landscape fullscreen mode. onCreate binds the views
 * and wires every click listener. onResume then either opens the Contact panel or starts the
 * stream, and onPause stops playback and updates id. The video and the panels take turns: opening
 * a panel stops the stream, and closing it by its watch link or by back restarts it. View
 * visibility doubles as state: a hidden fullscreen icon means fullscreen is on, and a visible
 * panel decides what back does.
 */
package com.ralroria.tv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class MainActivity : AppCompatActivity() {
    lateinit var imageMenu: ImageView
    lateinit var imageClose: ImageView
    lateinit var imageFullScreen: ImageView
    lateinit var imagePause: ImageView
    lateinit var imagePlay: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var sideMenuLayout: RelativeLayout
    lateinit var layoutToolbar: ConstraintLayout
    lateinit var layoutAbout: LinearLayout
    lateinit var videoLayout: LinearLayout
    lateinit var layoutContact: LinearLayout
    /**
     * The one playlist every play path loads; playm3u8Video parses it with Uri.parse on each call.
     */
    var stream = "http://stream.example:1932/iplived/iptv-channel.stream/playlist.m3u8"
    lateinit var tvAbout: TextView
    lateinit var tvContact: TextView
    lateinit var tvMain: TextView
    lateinit var tvWatchAbout: TextView
    lateinit var tvWatchContact: TextView
    lateinit var videoView: VideoView
    /**
     * Read from the launching intent's "id" extra. A value of "1" makes onResume open the Contact
     * panel instead of playing, and onPause can later overwrite it with "2".
     */
    lateinit var id: String
    private var doubleBackToExitPressedOnce = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Keeps the display awake while the stream is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        sideMenuLayout=findViewById(R.id.sideLyout)
        imageClose=findViewById(R.id.imgClose)
        imageMenu=findViewById(R.id.img_threeLine)
        tvAbout=findViewById(R.id.tvAboutus)
        videoView=findViewById(R.id.videoView)
        tvContact=findViewById(R.id.tvContact)
        tvMain=findViewById(R.id.tvMain)
        imageFullScreen=findViewById(R.id.img_fullScreen)
        layoutToolbar=findViewById(R.id.layoutToolbar)
        layoutAbout=findViewById(R.id.layoutAbout)
        layoutContact=findViewById(R.id.layoutContact)
        videoLayout=findViewById(R.id.layout)
        tvWatchAbout=findViewById(R.id.tvWatchL)
        tvWatchContact=findViewById(R.id.tvWatchoffice)
        imagePlay=findViewById(R.id.imgPlay)
        imagePause=findViewById(R.id.imgPause)
        // The !! throws if the launching intent has no "id" extra, so every caller must supply
        // one.
        id = intent.getStringExtra("id")!!
            // The activity opens fullscreen; onBackPressed clears this flag and screenOrientation
            // sets it again.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Stops the stream before handing off to SplashActivity with id "2" and finishing, so this
        // instance leaves the back stack.
        tvMain.setOnClickListener {
            val intent = Intent(this, SplashActivity::class.java)
            videoView.stopPlayback()
            intent.putExtra("id", "2")
            startActivity(intent)
            finish()
        }

        // While playing, a tap shows the pause icon, which hideController removes after five
        // seconds; while stopped it shows the play icon, which stays until tapped.
        videoView.setOnClickListener {
            if (videoView.isPlaying) {
                imagePause.apply {
                    visibility = View.VISIBLE
                }
            hideController()
            }else{
                imagePlay.apply {
                visibility = View.VISIBLE
                }
            }
        }
        // The isPlaying check makes a tap on a leftover icon do nothing once playback has already
        // stopped.
        imagePause.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
                imagePause.visibility = View.GONE
                imagePlay.apply {
                    visibility = View.VISIBLE
                }
            }
        }
        // Reloads the stream through playm3u8Video rather than calling start on the paused player.
        imagePlay.setOnClickListener {
            if (!videoView.isPlaying) {
                playm3u8Video()
                imagePlay.visibility=View.GONE
            }
        }
        imageMenu.setOnClickListener {
            sideMenuLayout.apply {
                visibility = View.VISIBLE
            }
        }

        // The watch links in both panels close their own panel and restart the stream that the
        // panel-opening handlers stopped.
        tvWatchAbout.setOnClickListener {
            layoutAbout.apply {
                visibility = View.GONE
            }
            playm3u8Video()
        }
        tvWatchContact.setOnClickListener {
            layoutContact.apply {
                visibility = View.GONE
            }
            playm3u8Video()
        }

        imageClose.setOnClickListener {
            sideMenuLayout.visibility=View.GONE
        }
        imageFullScreen.setOnClickListener {
            screenOrientation()
        }
        // Both branches hide the side menu, stop playback and show About; the first also hides
        // Contact, so only one panel is visible at a time.
        tvAbout.setOnClickListener {
            if (layoutContact.visibility==View.VISIBLE){
                    layoutContact.apply {
                        visibility = View.GONE
                    }
                    sideMenuLayout.apply {
                        visibility = View.GONE
                    }
                    videoView.stopPlayback()
                    layoutAbout.apply {
                        visibility = View.VISIBLE
                    }
            }else{
            sideMenuLayout.apply {
                visibility = View.GONE
            }
                videoView.stopPlayback()
            layoutAbout.apply {
                visibility = View.VISIBLE
            }}
        }
        // Mirrors the About handler with the two panels swapped.
        tvContact.setOnClickListener {
            if (layoutAbout.visibility==View.VISIBLE){
                layoutAbout.apply {
                    visibility = View.GONE
                }
                sideMenuLayout.apply {
                    visibility = View.GONE
                }
                videoView.stopPlayback()
                layoutContact.apply {
                    visibility = View.VISIBLE
                }
            }else{
                sideMenuLayout.apply {
                    visibility = View.GONE
                }
                videoView.stopPlayback()
                layoutContact.apply {
                    visibility = View.VISIBLE
                }
                }
        }
        progressBar = findViewById(R.id.progress)
        videoView = findViewById(R.id.videoView)


    }

    /**
     * Runs after onCreate and on every return to the foreground. Because onPause stopped playback,
     * the else branch starts the stream again from the playlist.
     */
    override fun onResume() {
        if (id == "1") {
            layoutContact.apply {
                visibility = View.VISIBLE
            }
        } else {
            playm3u8Video()
        }
        super.onResume()
    }

    /**
     * Shows the progress bar, points the VideoView at stream and starts it. The listeners hide the
     * bar once the player is prepared, when buffering ends or when the first frame renders, and
     * show it again when buffering starts. Each call installs fresh listeners in place of the
     * earlier ones.
     */
    fun playm3u8Video() {
        progressBar.apply {
            visibility = View.VISIBLE
        }
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(null)
        videoView.setVideoURI(Uri.parse(stream))
        // VideoView accepts start before preparation finishes and begins playing once it is
        // prepared.
        videoView.start()
        videoView.setOnPreparedListener(MediaPlayer.OnPreparedListener {
            progressBar.apply {
                visibility = View.GONE
            }
        })
        videoView.setOnCompletionListener(MediaPlayer.OnCompletionListener {
        })
        val infoListener: MediaPlayer.OnInfoListener =
            object : MediaPlayer.OnInfoListener {
                override fun onInfo(
                    mediaPlayer: MediaPlayer,
                    infoCode: Int,
                    extra: Int
                ): Boolean {
                    // The three handled codes return true to mark the event consumed; every other
                    // code returns false.
                    when (infoCode) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                            // Buffering started, show loading.
                            progressBar.apply {
                                visibility = View.VISIBLE
                            }
                            return true
                        }
                        MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                            progressBar.apply {
                                visibility = View.GONE
                            }
                            return true
                        }
                        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                            progressBar.apply {
                                visibility = View.GONE
                            }
                            return true
                        }
                    }
                    return false
                }
            }
        videoView.setOnInfoListener(infoListener)
    }


    override fun onPause() {
        super.onPause()
        // Once the Contact panel is closed, returning plays the stream instead of reopening it.
        if (layoutContact.visibility != View.VISIBLE) id = "2"
        // Playback is stopped rather than paused, so coming back reloads the stream through
        // onResume instead of resuming a held player.
        videoView.stopPlayback()
    }

    override fun onStop() {
        super.onStop()
        videoView.stopPlayback()
    }

    /**
     * Back works in layers. In fullscreen, detected by the fullscreen icon being hidden, it
     * returns to portrait with a 250 dp video area. Otherwise it closes an open Contact or About
     * panel and restarts the stream. Only with neither panel open does the default back, which
     * finishes the activity, run.
     */
    override fun onBackPressed() {
        if (imageFullScreen.visibility == View.GONE) {
            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            val params =
                videoLayout.getLayoutParams() as ConstraintLayout.LayoutParams
            // Converts 250 dp to pixels; on a screen with density 2.0 this gives 500 px.
            params.height = (250 * getApplicationContext().getResources().getDisplayMetrics().density).toInt()
            params.width =
                ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutToolbar.visibility=View.VISIBLE
            imageFullScreen.visibility=View.VISIBLE

        } else {
            if (layoutContact.visibility == View.VISIBLE) {
                layoutContact.apply {
                    visibility = View.GONE
                }
                playm3u8Video()
            }else{
                if (layoutAbout.visibility==View.VISIBLE){
                    layoutAbout.apply {
                        visibility = View.GONE
                    }
                    playm3u8Video()                }
                else {
                    super.onBackPressed()
                }

            }

        }
    }

    //    fullscreen Function
    fun screenOrientation() {
        // Enters fullscreen: landscape, with the side menu and toolbar hidden and the video area
        // stretched to its parent both ways. Hiding imageFullScreen is the signal onBackPressed
        // reads to know fullscreen is on.
        requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        sideMenuLayout.apply {
            visibility = View.GONE
        }
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        layoutToolbar.visibility=View.GONE
        val params =
            videoLayout.getLayoutParams() as ConstraintLayout.LayoutParams
        params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        params.width =
            ConstraintLayout.LayoutParams.MATCH_PARENT
        imageFullScreen.visibility=View.GONE
    }

    fun hideController(){
        // The delayed post is never cancelled, so each tap within five seconds queues one more
        // hide.
        Handler().postDelayed({
            imagePause.visibility = View.GONE
        },5000)
    }
}
