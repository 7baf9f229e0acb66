/*
 * Shows the flashlight screen and turns each tap of its toggle button into a toggle-mode start of
 * FlashlightService. The screen's root view is published in a static field so the service can
 * recolour it, and the field is cleared again when the activity is destroyed.
 */
package com.tortario.flashlight

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

class FlashlightActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flashlight)
        backgroundLayout = findViewById(R.id.backgroundLayout)
        findViewById<View>(R.id.toggleButton)!!.setOnClickListener {
            val intent = Intent(this, FlashlightService::class.java)
            intent.putExtra(FlashlightService.modeExtra, FlashlightService.modeToggle)
            startService(intent)
        }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so the static field does not keep a destroyed screen's
        // views alive, and nothing colours a view that is no longer shown.
        backgroundLayout = null
        super.onDestroy()
    }

    companion object {
        /**
         * The screen's root, which FlashlightService colours; null while no screen is up.
         */
        var backgroundLayout: View? = null
    }
}
