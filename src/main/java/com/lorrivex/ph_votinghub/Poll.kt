/*
 * Holds one poll and its candidates; the field names match the JSON keys that Screen.poll and
 * Screen.candidate build.
 */
package com.lorrivex.ph_votinghub

data class Poll(
    val id: String,
    val title: String,
    val start_time: String,
    val end_time: String,
    val category: String,
    val created_at: String,
    val options: List<Candidate>
)

/**
 * max_votes caps how many candidates of the same position one ballot may tick.
 */
data class Candidate(
    val id: String,
    val position: String,
    val candidate_name: String,
    val candidate_slogan: String,
    val candidate_image: String,
    val vote_count: Int,
    val candidate_organization: String,
    val max_votes: Int
)
