package com.lorrivex.ph_votinghub

import com.lorrivex.ph_votinghub.stubs.PollsServer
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
    private var server: PollsServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun listsTheServersPollsWithTheirStatusAndButton() {
        server = PollsServer(JSONArray(File("stubs/polls.json").readText()))
        val activity = Screen.launchList(server!!.baseUrl, 3)

        val running = Screen.item(activity, 0)
        assertTrue(Screen.details(running).contains("Status: Running - "))
        assertTrue(Screen.details(running).startsWith("Start: Monday, January 5, 2026 08:00:00 AM\nEnd: "))
        assertEquals("Vote Now", Screen.button(running).text)
        assertTrue(Screen.button(running).isEnabled)
        assertEquals(
            "Maria Santos\nSlogan: Serve with heart\nOrganization: Bagong Lakas",
            Screen.checkBox(running, "11").text.toString()
        )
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
}
