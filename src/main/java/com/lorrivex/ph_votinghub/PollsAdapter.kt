/*
 * Shows each poll as a scrollable card with its title, start and end times, a status line,
 * candidate checkboxes grouped by position, and a vote button. Binding parses the poll's two
 * timestamps, compares them with the current time to choose one of three statuses, and uses that
 * status to colour the details text and to set the button's text and enabled state. While a poll
 * is running, a per-holder countdown timer rewrites the details text every second. The click
 * handler walks back through the views it built to collect the checked candidates, checks each
 * group's limits and passes a position-to-candidates map to the supplied callback. The timer is
 * cancelled before every rebind and when a holder is recycled.
 */
package com.lorrivex.ph_votinghub

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes a fixed list of polls, the ids of polls already voted on, and a callback that receives the
 * poll and the chosen candidates keyed by position.
 */
class PollsAdapter(
    private val polls: List<Poll>,
    private val votedPollIds: Set<String>,
    private val onVote: (Poll, Map<String, List<Candidate>>) -> Unit
) : RecyclerView.Adapter<PollsAdapter.PollViewHolder>() {

    /**
     * Used with a ParsePosition, so text that does not match the pattern yields null instead of
     * throwing.
     */
    private val parseFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Output uses the device locale, so day and month names follow the user's language.
     */
    private val displayFormat = SimpleDateFormat("EEEE, MMMM d, yyyy hh:mm:ss a", Locale.getDefault())

    /**
     * These strings are shown to the user and are also compared by equality to choose colours and
     * button labels.
     */
    companion object {
        private const val STATUS_NOT_STARTED = "Not Started"
        private const val STATUS_RUNNING = "Running"
        private const val STATUS_ENDED = "Ended"
    }

    /**
     * Holds one poll card and the timer that belongs to it; the details view is public because the
     * timer callbacks write to it.
     */
    inner class PollViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val pollTitleTextView: TextView = itemView.findViewById(R.id.pollTitleTextView)
        val pollDetailsTextView: TextView = itemView.findViewById(R.id.pollDetailsTextView)
        private val candidateGroupsContainer: LinearLayout = itemView.findViewById(R.id.candidateOptionsContainer)
        private val voteButton: Button = itemView.findViewById(R.id.voteButton)
        /**
         * At most one timer per holder. It is replaced on each bind of a running poll.
         */
        private var countDownTimer: CountDownTimer? = null

        fun bind(poll: Poll) {
            pollTitleTextView.text = poll.title
            pollTitleTextView.setTextColor(Color.parseColor("#FFA31A"))

            // A reused holder may still have a timer ticking for the previous poll, which would
            // overwrite this poll's text.
            cancelCountdown()

            // A separate ParsePosition starting at 0 is created for each call because parsing
            // advances it.
            val startDate = parseFormat.parse(poll.start_time, ParsePosition(0))
            val endDate = parseFormat.parse(poll.end_time, ParsePosition(0))
            val now = Date()

            // When a timestamp fails to parse, the raw string is shown unchanged.
            val formattedStart = startDate?.let { displayFormat.format(it) } ?: poll.start_time
            val formattedEnd = endDate?.let { displayFormat.format(it) } ?: poll.end_time

            // Stays "Unknown" when either date fails to parse; the status is then shown in gray
            // and the button reads "Unavailable".
            var statusString = "Unknown"
            var timeDifference: Long = 0

            // With start 10:00, end 12:00 and now 11:00, the poll is Running and timeDifference is
            // 3,600,000 ms. At exactly the end time, after() is false, so the status is Running
            // with 0 ms left.
            if (startDate != null && endDate != null) {
                if (now.before(startDate)) {
                    statusString = STATUS_NOT_STARTED
                    timeDifference = startDate.time - now.time
                } else if (now.after(endDate)) {
                    statusString = STATUS_ENDED
                    timeDifference = 0
                } else {
                    statusString = STATUS_RUNNING
                    timeDifference = endDate.time - now.time
                }
            }

            val spannable = SpannableStringBuilder()
            spannable.append("Start: ")
            // Marks where the value begins, so only the value is coloured and the "Start: " label
            // keeps the default colour.
            var labelStart = spannable.length
            spannable.append(formattedStart)
            spannable.setSpan(ForegroundColorSpan(Color.GREEN), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            spannable.append("\nEnd: ")
            labelStart = spannable.length
            spannable.append(formattedEnd)
            spannable.setSpan(ForegroundColorSpan(Color.RED), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // In this branch the details text is set by the timer's onTick and onFinish callbacks,
            // not here.
            if (statusString == STATUS_RUNNING) {
                startCountdown(timeDifference, formattedStart, formattedEnd)
            } else {
                spannable.append("\nStatus: ")
                labelStart = spannable.length
                spannable.append(statusString)
                val statusColor = when (statusString) {
                    STATUS_NOT_STARTED -> Color.BLUE
                    STATUS_ENDED -> Color.RED
                    else -> Color.GRAY
                }
                spannable.setSpan(ForegroundColorSpan(statusColor), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                pollDetailsTextView.text = spannable
            }

            // Dynamically add candidate groups grouped by position.
            candidateGroupsContainer.removeAllViews()
            // groupBy keeps positions in the order they first appear in poll.options, so headers
            // follow the data order.
            val groupedCandidates = poll.options.groupBy { it.position }
            for ((position, candidates) in groupedCandidates) {
                // Use the max_votes from the first candidate in this position group.
                val max = candidates.firstOrNull()?.max_votes ?: 1

                // Header for the position group.
                val headerView = TextView(itemView.context).apply {
                    // The limit shown here comes from the first candidate in the group.
                    text = "$position (Select up to $max)"
                    textSize = 18f
                    setTextColor(Color.parseColor("#FFA31A"))
                    // Padding values are raw pixels, not dp.
                    setPadding(0, 8, 0, 4)
                }
                candidateGroupsContainer.addView(headerView)

                // Container for candidates in this group.
                val groupLayout = LinearLayout(itemView.context).apply {
                    // The click handler tells groups apart from headers by this LinearLayout type.
                    orientation = LinearLayout.VERTICAL
                }
                for (candidate in candidates) {
                    // Build candidate text with name, slogan (if provided), and organization (if provided).
                    val optionText = buildString {
                        append(candidate.candidate_name)
                        // Blank or whitespace-only slogans and organizations are left out of the
                        // label.
                        if (candidate.candidate_slogan.trim().isNotEmpty())
                            append("\nSlogan: ${candidate.candidate_slogan}")
                        if (candidate.candidate_organization.trim().isNotEmpty())
                            append("\nOrganization: ${candidate.candidate_organization}")
                    }
                    val checkBox = CheckBox(itemView.context).apply {
                        text = optionText
                        // The Candidate is stored on the checkbox so the click handler can read it
                        // back.
                        tag = candidate
                    }
                    // If an image URL is provided, use Glide to load a circular image.
                    if (candidate.candidate_image.isNotEmpty()) {
                        // Loads asynchronously; when the bitmap arrives, it is placed to the left
                        // of the checkbox text as a circle-cropped drawable.
                        Glide.with(itemView.context)
                            .asBitmap()
                            .load(candidate.candidate_image)
                            .circleCrop()
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    val drawable = BitmapDrawable(itemView.context.resources, resource)
                                    checkBox.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                                    checkBox.compoundDrawablePadding = 16
                                }
                                // Nothing to release, because the bitmap is handed to a
                                // BitmapDrawable that the checkbox keeps.
                                override fun onLoadCleared(placeholder: Drawable?) {}
                            })
                    }
                    // Only checkboxes go into the group, so every child of a group layout is a
                    // candidate.
                    groupLayout.addView(checkBox)
                }
                candidateGroupsContainer.addView(groupLayout)
            }

            // Set the vote button state based on poll status and vote history.
            if (statusString == STATUS_RUNNING) {
                // Votes are blocked only for poll ids in the set passed at construction; the set
                // is not updated here after a vote.
                if (votedPollIds.contains(poll.id)) {
                    voteButton.isEnabled = false
                    voteButton.text = "Already Voted"
                } else {
                    voteButton.isEnabled = true
                    voteButton.text = "Vote Now"
                }
            } else {
                // Not Started, Ended and Unknown all disable the button, each with its own label.
                voteButton.isEnabled = false
                voteButton.text = when (statusString) {
                    STATUS_NOT_STARTED -> "Poll Not Started"
                    STATUS_ENDED -> "Poll Ended"
                    else -> "Unavailable"
                }
            }

            // Set up vote button click listener.
            voteButton.setOnClickListener {
                // Build a map of position to list of selected Candidate objects.
                val selectedVoteMap = mutableMapOf<String, MutableList<Candidate>>()
                // Stays true only if every group passes both checks.
                var isValid = true

                // Loop through each position group container.
                for (i in 0 until candidateGroupsContainer.childCount) {
                    // Header TextViews also sit in this container and are skipped by the type
                    // check below.
                    val child = candidateGroupsContainer.getChildAt(i)
                    // Candidate groups are added as LinearLayout.
                    if (child is LinearLayout) {
                        val selectedCandidates = mutableListOf<Candidate>()
                        // Default to the group's position so the message can name it when nothing is checked.
                        var posName = ((child.getChildAt(0) as? CheckBox)?.tag as? Candidate)?.position ?: ""
                        // Any number of checkboxes may be checked in a group; the limit is
                        // enforced only when the button is clicked.
                        for (j in 0 until child.childCount) {
                            val checkBox = child.getChildAt(j) as? CheckBox
                            if (checkBox?.isChecked == true) {
                                // The cast is safe because every checkbox in a group was given a
                                // Candidate tag when it was built.
                                val candidate = checkBox.tag as Candidate
                                selectedCandidates.add(candidate)
                                posName = candidate.position
                            }
                        }
                        // Every position needs at least one selection; the first empty group stops
                        // validation and shows one toast.
                        if (selectedCandidates.isEmpty()) {
                            isValid = false
                            Toast.makeText(itemView.context, "Please select at least one candidate for $posName", Toast.LENGTH_SHORT).show()
                            break
                        }
                        // The limit comes from the first selected candidate. With max_votes 2 and
                        // three boxes checked, 3 > 2 rejects the whole vote.
                        val max = selectedCandidates.first().max_votes
                        if (selectedCandidates.size > max) {
                            isValid = false
                            Toast.makeText(itemView.context, "You can only select up to $max candidates for $posName", Toast.LENGTH_SHORT).show()
                            break
                        }
                        // Keyed by the position name, so candidates that share a position end up
                        // under one entry.
                        selectedVoteMap[posName] = selectedCandidates
                    }
                }
                // The callback runs only once every group passes; with no candidate groups at all,
                // the map is empty and nothing is sent.
                if (isValid && selectedVoteMap.isNotEmpty()) {
                    onVote(poll, selectedVoteMap)
                }
            }
        }

        /**
         * Ticks every 1000 ms until the poll's end time and then shows Ended, rebuilding the whole
         * details text each time.
         */
        private fun startCountdown(timeDifference: Long, formattedStart: String, formattedEnd: String) {
            countDownTimer = object : CountDownTimer(timeDifference, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Each tick rebuilds the Start and End lines as well, because the TextView
                    // text is replaced as a whole.
                    val countdownString = countdownTime(millisUntilFinished)
                    val spannable = SpannableStringBuilder()
                    spannable.append("Start: ")
                    var labelStart = spannable.length
                    spannable.append(formattedStart)
                    spannable.setSpan(ForegroundColorSpan(Color.GREEN), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.append("\nEnd: ")
                    labelStart = spannable.length
                    spannable.append(formattedEnd)
                    spannable.setSpan(ForegroundColorSpan(Color.RED), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.append("\nStatus: ")
                    labelStart = spannable.length
                    spannable.append(STATUS_RUNNING)
                    spannable.setSpan(ForegroundColorSpan(Color.GREEN), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.append(" - ")
                    labelStart = spannable.length
                    spannable.append(countdownString)
                    spannable.setSpan(ForegroundColorSpan(Color.GREEN), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    pollDetailsTextView.text = spannable
                }
                // Runs when the poll's end time is reached. It updates only the text; the vote
                // button keeps its current state until the card is bound again.
                override fun onFinish() {
                    val spannable = SpannableStringBuilder()
                    spannable.append("Start: ")
                    var labelStart = spannable.length
                    spannable.append(formattedStart)
                    spannable.setSpan(ForegroundColorSpan(Color.GREEN), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.append("\nEnd: ")
                    labelStart = spannable.length
                    spannable.append(formattedEnd)
                    spannable.setSpan(ForegroundColorSpan(Color.RED), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.append("\nStatus: ")
                    labelStart = spannable.length
                    spannable.append(STATUS_ENDED)
                    spannable.setSpan(ForegroundColorSpan(Color.RED), labelStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    pollDetailsTextView.text = spannable
                }
            }.start()
        }

        /**
         * Hours are not wrapped at 24. For example, 3,723,000 ms gives 1h 2m 3s and 90,000,000 ms
         * gives 25h 0m 0s.
         */
        fun countdownTime(millis: Long): String {
            val seconds = (millis / 1000) % 60
            val minutes = (millis / (1000 * 60)) % 60
            val hours = millis / (1000 * 60 * 60)
            return "${hours}h ${minutes}m ${seconds}s"
        }

        /**
         * Stops any pending ticks. The field is not cleared, so calling this again, or after the
         * timer has finished, is harmless.
         */
        fun cancelCountdown() {
            countDownTimer?.cancel()
        }
    }

    /**
     * Each row inflates item_poll without attaching it, so RecyclerView can attach it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PollViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_poll, parent, false)
        return PollViewHolder(view)
    }

    override fun onBindViewHolder(holder: PollViewHolder, position: Int) {
        // Rebinding rebuilds the candidate views and restarts the timer for this position's poll.
        holder.bind(polls[position])
    }

    /**
     * Item count is the list size fixed at construction; the adapter does not change the list.
     */
    override fun getItemCount(): Int = polls.size

    override fun onViewRecycled(holder: PollViewHolder) {
        super.onViewRecycled(holder)
        // Stops the timer so a detached holder no longer updates its text every second.
        holder.cancelCountdown()
    }
}
