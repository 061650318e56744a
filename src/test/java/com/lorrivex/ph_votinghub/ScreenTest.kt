/*
 * Each test launches VoteActivity through launchWith, which starts a fresh PollsServer holding the
 * given polls and waits until the list shows them all; the After method stops that server. The
 * countdown test moves Robolectric's paused main-looper clock to update the status text. The image
 * test renders with native graphics so that real pixels can be read. The drawer test checks the
 * activity each menu item starts, the back press and logout.
 */
package com.lorrivex.ph_votinghub

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.lorrivex.ph_votinghub.stubs.PollsServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The countdown, the candidates' photos and the drawer. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private var server: PollsServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun launchWith(vararg polls: JSONObject): VoteActivity {
        server = PollsServer(JSONArray(polls.toList()))
        return Screen.launchList(server!!.baseUrl, polls.size)
    }

    @Test
    fun aRunningPollCountsDownAndEnds() {
        val activity = launchWith(Screen.poll("1", Screen.time(-60_000), Screen.time(15_000), Screen.candidate("11", "Mayor")))
        // Reads the seconds from a status such as "Status: Running - 0h 0m 14s"; the poll ends 15
        // s after launch, so hours and minutes are zero.
        val secondsLeft = { Regex("Status: Running - 0h 0m (\\d+)s$").find(Screen.details(Screen.item(activity, 0)))!!.groupValues[1].toInt() }
        val before = secondsLeft()
        // idleFor advances the looper clock by three seconds and runs the updates due in that
        // span, so the shown seconds drop by exactly three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(before - 3, secondsLeft())

        // Another 15 s passes the end time, which was set about 15 s after launch, so the status
        // switches to Ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(Screen.details(Screen.item(activity, 0)).endsWith("\nStatus: Ended"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCandidateImageIsShownCircleCroppedBesideItsCheckbox() {
        // Candidate 11 gets a relative image path, which the server turns into a URL under its
        // base address; candidate 12 has no image.
        val activity = launchWith(
            Screen.poll(
                "1", Screen.time(-60_000), Screen.time(3_600_000),
                Screen.candidate("11", "Mayor", image = "images/red.png"), Screen.candidate("12", "Mayor")
            )
        )
        val item = Screen.item(activity, 0)
        // The photo loads off the main thread, so this polls until the checkbox has a drawable in
        // its start (left) slot.
        Screen.waitUntil { Screen.checkBox(item, "11").compoundDrawables[0] != null }

        val photo = (Screen.checkBox(item, "11").compoundDrawables[0] as BitmapDrawable).bitmap
        // The centre pixel keeps the expected image colour while the corner is transparent, which
        // shows the photo was cropped to a circle.
        assertEquals(Color.rgb(200, 40, 40), photo.getPixel(photo.width / 2, photo.height / 2))
        assertEquals(Color.TRANSPARENT, photo.getPixel(0, 0))
        // A candidate without an image gets no drawable at all.
        assertNull(Screen.checkBox(item, "12").compoundDrawables[0])
    }

    @Test
    fun drawerOpensEachScreenAndLogsOut() {
        // With no polls the helper waits for an empty list, which is enough to reach the drawer.
        val activity = launchWith()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        val screens = mapOf(
            R.id.nav_home to MainDashboard::class.java,
            R.id.nav_vote to VoteActivity::class.java,
            R.id.nav_profile to ProfileActivity::class.java
        )
        for ((item, screen) in screens) {
            menu.performIdentifierAction(item, 0)
            // nextStartedActivity removes and returns the oldest started intent not yet read, so
            // each pass checks the activity that this item started.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, the back press must close it rather than finish the activity, as
        // the isFinishing check below shows.
        activity.onBackPressed()
        // The drawer slides shut on the frames that Robolectric doesn't draw: run them here.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        menu.performIdentifierAction(R.id.nav_logout, 0)
        // The default of true makes a missing isLoggedIn key fail the check, so logout must have
        // stored false.
        assertFalse(activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getBoolean("isLoggedIn", true))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
