package com.lorrivex.ph_votinghub

import android.widget.LinearLayout
import android.widget.TextView
import com.lorrivex.ph_votinghub.stubs.PollsServer
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs the polls server's stand-in with the sample polls of stubs/polls.json, launches
 * VoteActivity on Robolectric against it and prints what the screen shows of every poll.
 * Kept out of the normal test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class ShowPolls {
    @Test
    fun show() {
        // The path is relative to the working directory, so run from the project folder.
        val server = PollsServer(JSONArray(File("stubs/polls.json").readText()))
        try {
            val activity = Screen.launch(server.baseUrl).get()
            // Waits only for the first poll to appear.
            Screen.waitUntil { Screen.list(activity).adapter!!.itemCount > 0 }
            println("\n==== VoteActivity, polls from ${server.baseUrl}get_polls.php ====")
            for (position in 0 until Screen.list(activity).adapter!!.itemCount) {
                val item = Screen.item(activity, position)
                println("\n" + item.findViewById<TextView>(R.id.pollTitleTextView).text)
                println(Screen.details(item))
                val groups = item.findViewById<LinearLayout>(R.id.candidateOptionsContainer)
                for (i in 0 until groups.childCount) {
                    // Groups hold rows of check boxes, printed as boxes, and TextViews, printed as
                    // plain lines.
                    when (val child = groups.getChildAt(i)) {
                        is LinearLayout -> for (j in 0 until child.childCount) {
                            val box = child.getChildAt(j) as TextView
                            // Indents a candidate's slogan and organization under its box.
                            println("  [ ] " + box.text.toString().replace("\n", "\n      "))
                        }
                        is TextView -> println("  " + child.text)
                    }
                }
                val button = Screen.button(item)
                println("[${button.text}] " + if (button.isEnabled) "enabled" else "disabled")
            }
        } finally {
            // Stops the server even when a lookup throws.
            server.stop()
        }
    }
}
