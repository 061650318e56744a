/*
 * Points NetworkClient at a server, launches VoteActivity under Robolectric and finds a list
 * item's views by id: details, vote button and candidate checkboxes. The list and the toasts
 * arrive asynchronously, so each wait polls a condition while idling the main looper. Tests call
 * launch or launchList first, then item, then the view finders. It also builds poll and candidate
 * JSON in the shape PollsServer serves.
 */
package com.lorrivex.ph_votinghub

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Drives VoteActivity as a user would and reads what its screen shows. */
object Screen {
    /** OkHttp's and Glide's replies reach the paused main looper only while it is idled. */
    fun waitUntil(condition: () -> Boolean) {
        // Gives up after ten seconds; each pass sleeps 20 ms for background threads, then runs
        // what they posted to the main looper before checking again.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for the screen" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun launch(baseUrl: String): ActivityController<VoteActivity> {
        // NetworkClient is a shared object, so this URL stays set for every later request and test
        // until something changes it.
        NetworkClient.baseUrl = baseUrl
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible.
        return Robolectric.buildActivity(VoteActivity::class.java).setup()
    }

    /** Launches VoteActivity and waits until the list holds [count] polls. */
    fun launchList(baseUrl: String, count: Int): VoteActivity {
        val activity = launch(baseUrl).get()
        // Waits for an exact count, so a list that stays shorter or grows longer times out after
        // ten seconds; the adapter must already be set.
        waitUntil { list(activity).adapter!!.itemCount == count }
        return activity
    }

    /** Waits for the next toast and returns its text. */
    fun waitForToast(): String {
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // Resetting clears the latest toast, so the next call waits for a new one instead of
        // returning this text again.
        return ShadowToast.getTextOfLatestToast().toString().also { ShadowToast.reset() }
    }

    fun list(activity: VoteActivity): RecyclerView = activity.findViewById(R.id.pollsRecyclerView)

    /** The list item of the poll at [position], scrolled into view. */
    fun item(activity: VoteActivity, position: Int): View {
        // Scrolling only requests a layout; idling the looper runs it, so the holder exists,
        // otherwise the lookup gives null and the !! throws.
        list(activity).scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list(activity).findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun details(item: View): String = item.findViewById<TextView>(R.id.pollDetailsTextView).text.toString()

    fun button(item: View): Button = item.findViewById(R.id.voteButton)

    /**
     * The container holds one LinearLayout per position group, and the other children such as
     * TextViews are skipped; each group must hold only CheckBoxes, or the cast throws.
     */
    fun checkBoxes(item: View): List<CheckBox> {
        val groups = item.findViewById<LinearLayout>(R.id.candidateOptionsContainer)
        return (0 until groups.childCount).map { groups.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .flatMap { group -> (0 until group.childCount).map { group.getChildAt(it) as CheckBox } }
    }

    /**
     * Each checkbox's tag is its Candidate; first throws NoSuchElementException when no id
     * matches.
     */
    fun checkBox(item: View, candidateId: String): CheckBox = checkBoxes(item).first { (it.tag as Candidate).id == candidateId }

    /** A time [offsetMillis] from now, in the pattern the server sends. */
    fun time(offsetMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + offsetMillis))

    /**
     * created_at repeats the start value, and the options keep the order given.
     */
    fun poll(id: String, start: String, end: String, vararg options: JSONObject): JSONObject =
        JSONObject().put("id", id).put("title", "Poll $id").put("start_time", start).put("end_time", end)
            .put("category", "Test").put("created_at", start).put("options", JSONArray(options.toList()))

    /**
     * The JSON has no candidate_slogan or candidate_organization key; the empty default image
     * gives a candidate with no photo.
     */
    fun candidate(id: String, position: String, maxVotes: Int = 1, image: String = ""): JSONObject =
        JSONObject().put("id", id).put("position", position).put("candidate_name", "Candidate $id")
            .put("candidate_image", image).put("vote_count", 0).put("max_votes", maxVotes)
}
