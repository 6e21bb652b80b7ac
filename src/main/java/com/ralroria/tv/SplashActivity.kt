/*
 * Shows a fullscreen splash screen whose home layout appears at once when launched with id "2" and
 * otherwise after a three-second delay. Each of its two text buttons opens MainActivity with id
 * "0" or "1" and then closes the splash.
 */
package com.ralroria.tv

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class SplashActivity : AppCompatActivity() {

    lateinit var homeLayout: ConstraintLayout
    lateinit var watch: TextView
    lateinit var contact: TextView
    /**
     * Holds the incoming "id" extra, or "0" when it is absent; onResume reads it, so onCreate must
     * set it first.
     */
    lateinit var data : String

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        data = if (intent.getStringExtra("id") == null){
            "0"
        } else{
            intent.getStringExtra("id").toString()
        }
        homeLayout = findViewById(R.id.homeLayout)
        watch = findViewById(R.id.tvWatchLive)
        contact = findViewById(R.id.tvContact)

        watch.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                intent.putExtra("id", "0")
                startActivity(intent)
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish()
            }

        })
        contact.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                intent.putExtra("id", "1")
                startActivity(intent)
                finish()
            }

        })
    }

    override fun onResume() {
        super.onResume()


        // Only "2" skips the delay; "0", "1" or a missing extra waits 3000 ms.
        if (data == "2") {
            homeLayout.visibility = View.VISIBLE
        } else {
            // Reveal the home layout after the splash delay
            Handler().postDelayed(Runnable {
                homeLayout.visibility = View.VISIBLE
            }, 3000)
        }
    }

}
