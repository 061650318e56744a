/*
 * Shows the polls fetched from the server and sends the user's votes for them, with a navigation
 * drawer that leads to other screens. onCreate sets up the toolbar, the drawer, a progress dialog
 * and a RecyclerView whose adapter shares pollsList and votedPollIds with this activity, and then
 * starts fetchPolls. fetchPolls parses the JSON reply on OkHttp's background thread and puts the
 * result into pollsList on the UI thread. When the adapter reports a selection, voteForCandidates
 * posts one vote per chosen candidate and tallies the replies on the UI thread. After the poll's
 * first counted vote, it records the poll in votedPollIds and in SharedPreferences under
 * "votedPolls".
 */
package com.lorrivex.ph_votinghub

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The activity is its own drawer listener, so navigationView passes item taps straight to
 * onNavigationItemSelected.
 */
class VoteActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var pollsRecyclerView: RecyclerView
    private lateinit var adapter: PollsAdapter
    /**
     * This list is handed to PollsAdapter by reference, and fetchPolls refills it in place, so the
     * adapter always reads this same instance.
     */
    private val pollsList = mutableListOf<Poll>()
    private lateinit var progressDialog: ProgressDialog
    /**
     * Every request here goes through this shared client, and each URL is built from
     * NetworkClient.baseUrl.
     */
    private val client = NetworkClient.client

    // IDs of polls already voted in, persisted in preferences
    private val votedPollIds: MutableSet<String> by lazy {
        // The set is read from the same "UserPrefs" file as sharedPreferences, and first read in
        // onCreate, when the adapter is built.
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // toMutableSet makes a new set, so adds change only this copy until voteForCandidates
        // writes it back with putStringSet; a missing key gives an empty set.
        prefs.getStringSet("votedPolls", HashSet<String>())?.toMutableSet() ?: mutableSetOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vote)

        sharedPreferences = getSharedPreferences("UserPrefs", MODE_PRIVATE)

        toolbar = findViewById(R.id.voteToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Vote Now"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        navigationView.setNavigationItemSelectedListener(this)

        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.open_drawer,
            R.string.close_drawer
        )
        drawerLayout.addDrawerListener(toggle)
        // syncState sets the toolbar's drawer icon to the drawer's current state once the toggle
        // is registered.
        toggle.syncState()

        progressDialog = ProgressDialog(this).apply {
            setMessage("Loading polls...")
            // The dialog can't be cancelled by the user; only the network callbacks dismiss it.
            setCancelable(false)
        }

        pollsRecyclerView = findViewById(R.id.pollsRecyclerView)
        pollsRecyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter gets the same list and set objects, so changes made here appear after a
        // notify call. The callback passes the poll and a map of chosen candidates, whose String
        // keys the voting code doesn't use.
        adapter = PollsAdapter(pollsList, votedPollIds) { poll, selectedCandidates ->
            voteForCandidates(poll, selectedCandidates)
        }
        pollsRecyclerView.adapter = adapter

        // The polls are loaded again each time the activity is created.
        fetchPolls()
    }

    // ---------------- Fetch Polls ----------------
    private fun fetchPolls() {
        progressDialog.show()
        // The file name is appended directly, so baseUrl must already end with a path separator.
        val url = "${NetworkClient.baseUrl}get_polls.php"
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(
                        this@VoteActivity,
                        "Error fetching polls: ${e.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                progressDialog.dismiss()
                // string() reads the whole reply into memory; a null body leaves the current list
                // as it is and shows no message.
                val resp = response.body?.string()
                if (resp != null) {
                    try {
                        val jsonObj = JSONObject(resp)
                        // Any status other than "success" shows the server's "message". A missing
                        // status, polls array or required field throws a JSONException, which the
                        // catch below reports as a parsing error.
                        if (jsonObj.getString("status") == "success") {
                            val pollsArray = jsonObj.getJSONArray("polls")
                            val fetchedPolls = mutableListOf<Poll>()
                            for (i in 0 until pollsArray.length()) {
                                val pollObj = pollsArray.getJSONObject(i)
                                val optionsArray = pollObj.getJSONArray("options")
                                val optionsList = mutableListOf<Candidate>()
                                for (j in 0 until optionsArray.length()) {
                                    val candObj = optionsArray.getJSONObject(j)
                                    // The getString and getInt fields are required. The optString
                                    // and optInt fields fall back to an empty string, or to 1 for
                                    // max_votes, when the key is absent.
                                    val candidate = Candidate(
                                        candObj.getString("id"),
                                        candObj.getString("position"),
                                        candObj.getString("candidate_name"),
                                        candObj.optString("candidate_slogan", ""),
                                        candObj.optString("candidate_image", ""),
                                        candObj.getInt("vote_count"),
                                        candObj.optString("candidate_organization", ""),
                                        candObj.optInt("max_votes", 1)
                                    )
                                    optionsList.add(candidate)
                                }
                                // Each poll keeps its options in the order the server sent them.
                                val poll = Poll(
                                    pollObj.getString("id"),
                                    pollObj.getString("title"),
                                    pollObj.getString("start_time"),
                                    pollObj.getString("end_time"),
                                    pollObj.getString("category"),
                                    pollObj.getString("created_at"),
                                    optionsList
                                )
                                fetchedPolls.add(poll)
                            }
                            // The adapter's list is changed on the UI thread only
                            runOnUiThread {
                                // Each fetch replaces the whole list, and notifyDataSetChanged
                                // redraws every row.
                                pollsList.clear()
                                pollsList.addAll(fetchedPolls)
                                adapter.notifyDataSetChanged()
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(
                                    this@VoteActivity,
                                    "Error: ${jsonObj.getString("message")}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(
                                this@VoteActivity,
                                "Parsing error: ${e.localizedMessage}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        })
    }

    // ---------------- Voting ----------------
    private fun voteForCandidates(poll: Poll, selections: Map<String, List<Candidate>>) {

        // The check uses the in-memory set, which also holds polls voted in during earlier
        // sessions because the set is loaded from preferences.
        if (votedPollIds.contains(poll.id)) {
            Toast.makeText(this, "You have already voted in this poll.", Toast.LENGTH_SHORT).show()
            return
        }

        progressDialog.setMessage("Submitting votes...")
        progressDialog.show()

        // The total counts every selected candidate across all keys: {A: [c1, c2], B: [c3]} gives
        // 3, the number of successful replies needed before the success toast.
        var totalVotes = 0
        for (list in selections.values) {
            totalVotes += list.size
        }
        // Every callback captures these two variables and changes them only inside runOnUiThread
        // blocks, so their updates run one at a time on the main thread.
        var successCount = 0
        var errorFlag = false

        // Submit one request per selected candidate
        for ((_, candidates) in selections) {
            for (candidate in candidates) {
                // The request carries only the candidate id, not the poll id.
                val formBody = FormBody.Builder()
                    .add("candidate_id", candidate.id)
                    .build()

                val request = Request.Builder()
                    .url("${NetworkClient.baseUrl}vote.php")
                    .post(formBody)
                    .build()

                // All requests are enqueued at once and may finish in any order; each reply is
                // handled on its own.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            if (!errorFlag) {
                                errorFlag = true
                                progressDialog.dismiss()
                                Toast.makeText(
                                    this@VoteActivity,
                                    "Vote submission failed: ${e.localizedMessage}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The body is read on the OkHttp thread before the switch to the UI
                        // thread.
                        val resp = response.body?.string()
                        runOnUiThread {
                            if (resp != null) {
                                try {
                                    val jsonObj = JSONObject(resp)
                                    if (jsonObj.getString("status") == "success") {
                                        successCount++

                                        // Mark poll as voted once its first vote is counted, so a
                                        // later failure can't lead to the counted ones being sent again
                                        if (votedPollIds.add(poll.id)) {
                                            // add returned true, so this is the poll's first
                                            // counted vote. The whole set is saved, which keeps
                                            // the ids of earlier polls and writes once per poll.
                                            sharedPreferences.edit()
                                                .putStringSet("votedPolls", votedPollIds)
                                                .apply()

                                            // A full refresh lets the adapter, which holds the
                                            // same set, redraw this poll as voted.
                                            adapter.notifyDataSetChanged()
                                        }

                                        // If all votes are successful
                                        if (successCount == totalVotes) {
                                            // This is reached only when every reply succeeded:
                                            // with 3 selections, the third success makes
                                            // successCount 3 and closes the dialog. After any
                                            // failure the count can't reach the total, so only the
                                            // error branch closes the dialog.
                                            Toast.makeText(
                                                this@VoteActivity,
                                                "All votes submitted!",
                                                Toast.LENGTH_LONG
                                            ).show()

                                            progressDialog.dismiss()
                                        }
                                    } else {
                                        // errorFlag lets only the first failure of any kind close
                                        // the dialog and show a message. Later failures stay
                                        // silent, and votes already counted keep the poll marked
                                        // as voted.
                                        if (!errorFlag) {
                                            errorFlag = true
                                            progressDialog.dismiss()
                                            Toast.makeText(
                                                this@VoteActivity,
                                                "Error: ${jsonObj.getString("message")}",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                } catch (e: Exception) {
                                    if (!errorFlag) {
                                        errorFlag = true
                                        progressDialog.dismiss()
                                        Toast.makeText(
                                            this@VoteActivity,
                                            "Parsing error: ${e.localizedMessage}",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            } else {
                                // Here a null body counts as a failure, while fetchPolls simply
                                // ignores one.
                                if (!errorFlag) {
                                    errorFlag = true
                                    progressDialog.dismiss()
                                    Toast.makeText(
                                        this@VoteActivity,
                                        "Empty response from server",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    // Removing the adapter recycles every item, which cancels the running polls' countdowns
    override fun onDestroy() {
        pollsRecyclerView.adapter = null
        super.onDestroy()
    }

    // ---------------- Drawer Navigation ----------------
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_home -> startActivity(Intent(this, MainDashboard::class.java))
            // Choosing Vote starts a new VoteActivity on top of this one instead of staying on
            // this screen.
            R.id.nav_vote -> startActivity(Intent(this, VoteActivity::class.java))
            R.id.nav_profile -> startActivity(Intent(this, ProfileActivity::class.java))
            R.id.nav_logout -> {
                val editor = sharedPreferences.edit()
                // Logout clears only the isLoggedIn flag; votedPolls and the other keys in
                // UserPrefs are kept. MainActivity then opens and this activity finishes.
                editor.putBoolean("isLoggedIn", false)
                editor.apply()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
        // The drawer closes after every item, logout included, and returning true marks the tap as
        // handled.
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onBackPressed() {
        // Back closes an open drawer first; only when the drawer is already closed does it leave
        // the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
}
