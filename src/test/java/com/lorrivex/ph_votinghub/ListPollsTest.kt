/*
 * Checks how VoteActivity lists polls fetched from PollsServer, driving it through Screen. It
 * covers the details text, status and vote button for running, not-yet-started and ended polls,
 * and a start time that no date pattern reads. It also covers the toasts for an error reply, a
 * body that isn't JSON and a server that can't be reached. The tests that use PollsServer keep it
 * in server so that the After method stops it even when an assertion fails.
 */
package com.lorrivex.ph_votinghub

import com.lorrivex.ph_votinghub.stubs.PollsServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListPollsTest {
    /**
     * Nullable because only some tests create a server, so stopServer skips it when none was made.
     */
    private var server: PollsServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun listsTheServersPollsWithTheirStatusAndButton() {
        // The file is read relative to the working directory, and the assertions below need its
        // first three polls to be running, not yet started and ended, in that order.
        server = PollsServer(JSONArray(File("stubs/polls.json").readText()))
        val activity = Screen.launchList(server!!.baseUrl, 3)

        val running = Screen.item(activity, 0)
        assertTrue(Screen.details(running).contains("Status: Running - "))
        // The start is expected in a long weekday, date and 12-hour form, not in the yyyy-MM-dd
        // HH:mm:ss pattern the server sends.
        assertTrue(Screen.details(running).startsWith("Start: Monday, January 5, 2026 08:00:00 AM\nEnd: "))
        assertEquals("Vote Now", Screen.button(running).text)
        assertTrue(Screen.button(running).isEnabled)
        // A candidate with a slogan and an organization shows them as extra lines under the name
        // in its checkbox.
        assertEquals(
            "Maria Santos\nSlogan: Serve with heart\nOrganization: Bagong Lakas",
            Screen.checkBox(running, "11").text.toString()
        )
        // Without slogan or organization lines, the checkbox text is the bare name.
        assertEquals("Ramon Garcia", Screen.checkBox(running, "14").text.toString())

        val notStarted = Screen.item(activity, 1)
        assertTrue(Screen.details(notStarted).endsWith("Status: Not Started"))
        assertEquals("Poll Not Started", Screen.button(notStarted).text)
        assertFalse(Screen.button(notStarted).isEnabled)

        val ended = Screen.item(activity, 2)
        assertTrue(Screen.details(ended).endsWith("Status: Ended"))
        assertEquals("Poll Ended", Screen.button(ended).text)
        assertFalse(Screen.button(ended).isEnabled)
    }

    @Test
    fun aTimestampThatDoesNotParseShowsUnknownBesideAGoodPoll() {
        // Poll 1 has a start of free text that no date pattern parses, while poll 2 started an
        // hour ago and ends in an hour.
        server = PollsServer(
            JSONArray()
                .put(Screen.poll("1", "next week", Screen.time(3_600_000), Screen.candidate("11", "Mayor")))
                .put(Screen.poll("2", Screen.time(-3_600_000), Screen.time(3_600_000), Screen.candidate("21", "Mayor")))
        )
        val activity = Screen.launchList(server!!.baseUrl, 2)

        val bad = Screen.item(activity, 0)
        assertTrue(Screen.details(bad).startsWith("Start: next week\nEnd: "))
        assertTrue(Screen.details(bad).endsWith("\nStatus: Unknown"))
        assertEquals("Unavailable", Screen.button(bad).text)
        assertFalse(Screen.button(bad).isEnabled)
        // The well-formed poll after the bad one is still listed and votable, so one unparseable
        // time doesn't stop the rest of the list.
        assertEquals("Vote Now", Screen.button(Screen.item(activity, 1)).text)
    }

    @Test
    fun fetchErrorsShowTheirToasts() {
        // MockWebServer answers each request with the next queued response, so the first launch
        // gets the error JSON and the second gets the HTML body.
        val mock = MockWebServer()
        mock.enqueue(MockResponse().setBody("""{"status":"error","message":"No polls today"}"""))
        mock.enqueue(MockResponse().setBody("<html>Server busy</html>"))
        val url = mock.url("/").toString()

        Screen.launch(url)
        // A reply whose status is error shows its message after "Error: ".
        assertEquals("Error: No polls today", Screen.waitForToast())
        Screen.launch(url)
        assertTrue(Screen.waitForToast().startsWith("Parsing error: "))
        mock.shutdown()
        // After shutdown this request can't connect, so the toast comes from the failed request
        // rather than from a reply.
        Screen.launch(url)
        assertTrue(Screen.waitForToast().startsWith("Error fetching polls: "))
    }
}
