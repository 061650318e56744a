package com.lorrivex.ph_votinghub

import okhttp3.OkHttpClient

/**
 * Tests set baseUrl to their own server before launching VoteActivity.
 */
object NetworkClient {
    // The polls server's address; get_polls.php and vote.php are resolved against it.
    var baseUrl = "https://polls-server.example/api/"

    val client = OkHttpClient()
}
