/*
 * Checks vote submission on one poll with two President candidates, who allow one pick, and three
 * Senator candidates, who allow two. JUnit builds a new instance, and so a new server, for each
 * test and stops that server after it. Tests tick checkboxes through Screen and press the vote
 * button. They then read the toast, the server's vote counts, the votedPolls set in UserPrefs and
 * the button. Two tests point NetworkClient at a second server after the list has loaded, so the
 * list comes from one server while the votes go to another.
 */
package com.lorrivex.ph_votinghub

import android.content.Context
import com.lorrivex.ph_votinghub.stubs.PollsServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoteTest {
    /**
     * Candidate ids in the order that the vote-count lists below use.
     */
    private val ids = listOf("11", "12", "13", "14", "15")
    private val server = PollsServer(
        JSONArray().put(
            Screen.poll(
                "1", Screen.time(-3_600_000), Screen.time(3_600_000),
                Screen.candidate("11", "President"), Screen.candidate("12", "President"),
                Screen.candidate("13", "Senator", 2), Screen.candidate("14", "Senator", 2), Screen.candidate("15", "Senator", 2)
            )
        )
    )

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Gives null while nothing has been stored under votedPolls.
     */
    private fun votedPolls(activity: VoteActivity) =
        activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getStringSet("votedPolls", null)

    @Test
    fun votesAreCountedAndThePollStaysMarkedVoted() {
        val controller = Screen.launch(server.baseUrl)
        Screen.waitUntil { Screen.list(controller.get()).adapter!!.itemCount == 1 }
        val item = Screen.item(controller.get(), 0)
        // Ticks 11 for President and 13 and 14 for Senator, which keeps each position within its
        // limit.
        listOf("11", "13", "14").forEach { Screen.checkBox(item, it).performClick() }
        Screen.button(item).performClick()

        assertEquals("All votes submitted!", Screen.waitForToast())
        // One vote per ticked candidate: the counts become 1 for 11, 13 and 14 and stay 0 for 12
        // and 15.
        assertEquals(listOf(1, 0, 1, 1, 0), ids.map { server.voteCount(it) })
        assertEquals(setOf("1"), votedPolls(controller.get()))
        assertEquals("Already Voted", Screen.button(Screen.item(controller.get(), 0)).text)
        assertFalse(Screen.button(Screen.item(controller.get(), 0)).isEnabled)

        // The activity is destroyed and a new one launched, so only the stored votedPolls can keep
        // the poll marked as voted.
        controller.pause().stop().destroy()
        val again = Screen.launchList(server.baseUrl, 1)
        assertEquals("Already Voted", Screen.button(Screen.item(again, 0)).text)
    }

    @Test
    fun eachPositionNeedsOneAndAtMostMaxVotes() {
        val activity = Screen.launchList(server.baseUrl, 1)
        val item = Screen.item(activity, 0)
        Screen.button(item).performClick()
        // Both positions lack a pick, and the toast names President, the first one listed.
        assertEquals("Please select at least one candidate for President", Screen.waitForToast())

        listOf("11", "13", "14", "15").forEach { Screen.checkBox(item, it).performClick() }
        Screen.button(item).performClick()
        assertEquals("You can only select up to 2 candidates for Senator", Screen.waitForToast())
        // Neither refused attempt reached the server: all five counts are still zero.
        assertEquals(listOf(0, 0, 0, 0, 0), ids.map { server.voteCount(it) })
    }

    @Test
    fun aVoteCountedBeforeAnotherIsRefusedMarksThePollVoted() {
        val activity = Screen.launchList(server.baseUrl, 1)
        val item = Screen.item(activity, 0)
        listOf("11", "13").forEach { Screen.checkBox(item, it).performClick() }
        // This server knows only candidate 11; the list on screen still comes from the first
        // server.
        val presidentsOnly = PollsServer(JSONArray().put(Screen.poll("1", "", "", Screen.candidate("11", "President"))))
        NetworkClient.baseUrl = presidentsOnly.baseUrl
        Screen.button(item).performClick()
        assertEquals("Error: Unknown candidate 13", Screen.waitForToast())
        // The store can happen after the toast, hence the wait; one vote was counted, and the poll
        // ends up saved as voted.
        Screen.waitUntil { votedPolls(activity) == setOf("1") }
        assertEquals(1, presidentsOnly.voteCount("11"))
        assertFalse(Screen.button(Screen.item(activity, 0)).isEnabled)
        presidentsOnly.stop()
    }

    @Test
    fun refusedAndFailedVotesShowErrorsAndLeaveThePollOpen() {
        val activity = Screen.launchList(server.baseUrl, 1)
        val item = Screen.item(activity, 0)
        listOf("11", "13").forEach { Screen.checkBox(item, it).performClick() }
        // A server with no polls refuses every candidate, so the first request already fails and
        // nothing is counted.
        val otherServer = PollsServer(JSONArray())
        NetworkClient.baseUrl = otherServer.baseUrl
        Screen.button(item).performClick()
        // startsWith accepts either 11 or 13 as the refused id, which leaves the order of sending
        // open.
        assertTrue(Screen.waitForToast().startsWith("Error: Unknown candidate 1"))
        assertNull(votedPolls(activity))
        // With the refusal and no vote counted, votedPolls stays unset and the button still offers
        // a vote.
        assertEquals("Vote Now", Screen.button(item).text)

        otherServer.stop()
        // The stopped server can't be reached, which gives the failure toast instead of an error
        // reply.
        Screen.button(item).performClick()
        assertTrue(Screen.waitForToast().startsWith("Vote submission failed: "))
        assertNull(votedPolls(activity))
    }
}
