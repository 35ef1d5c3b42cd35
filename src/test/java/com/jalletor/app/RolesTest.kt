/*
 * Exercises CallDispatcher in several roles: each instance wraps a value and a role number (or
 * other arguments), and is cast to that role's interface. Values runs as plain JUnit tests for
 * roles needing no Android framework. Framework runs under Robolectric for roles that touch views,
 * application info or notification channels. Every check builds its own dispatchers and sinks, so
 * nothing is shared between tests.
 */
package com.jalletor.app

import analytics.MetricsListener
import android.app.NotificationManager.IMPORTANCE_LOW
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.channel.CallDispatcher
import app.transfer.AppListComparator
import app.transfer.NotificationHelper
import bridge.OutputHolder
import bridge.Reply
import buffers.BufferConsumer
import callbacks.ReplyListener
import callbacks.TrackCandidateFactory
import captions.CaptionGroup
import codec.CodecInfo
import codec.CodecScorer
import com.google.common.collect.ImmutableList
import decoder.DecoderStats
import decoder.PlayerCore
import decoder.PlayerInfo
import extractor.SampleOutput
import extractor.StreamInfo
import extractor.TimeConverter
import loading.LoadInfo
import matching.ViewMatcher
import media.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefetch.PrefetchTask
import selection.SelectionParams
import source.LoadData
import subtitle.CueCollector
import subtitle.TimedCues
import util.ItemConsumer
import util.ListenerEvent
import util.ParsableBytes

/**
 * Enclosed runs each nested class with its own runner, so Values has no Android runtime while
 * Framework does.
 */
@RunWith(Enclosed::class)
class RolesTest {
    class Values {
        @Test fun createCandidates() {
            val p = SelectionParams(); val set = TrackSet(3)
            // Role 0 as a candidate factory yields one candidate per entry of the support array,
            // in order: [4, 3, 0] gives track indexes 0 to 2 with those supports.
            val list = (CallDispatcher(p, 0) as TrackCandidateFactory).createCandidates(2, set, intArrayOf(4, 3, 0))
            assertEquals(listOf(0 to 4, 1 to 3, 2 to 0), list.map { it.trackIndex to it.support })
            // Every candidate keeps renderer index 2 and the very same group and params objects,
            // compared by identity.
            assertEquals(listOf(true), list.map { it.rendererIndex == 2 && it.group === set && it.params === p }.distinct())
        }

        @Test fun accept() {
            val out = mutableListOf<Any?>()
            val sink = object : ItemConsumer { override fun accept(obj: Any?) { out += obj } }
            val cues = listOf("a", "b")
            val c = CueCollector(100, sink)
            val con: ItemConsumer = CallDispatcher(c, 3)
            // With a collector at 100, the cues stamped 50 keep their list, while those at 100
            // with a last argument of 0 get an empty list. Only that second group reaches the
            // sink.
            con.accept(TimedCues(50, cues, 10)); con.accept(TimedCues(100, cues, 0))
            assertEquals(listOf(50L to cues, 100L to listOf()), c.groups.map { it.startTime to it.cues })
            assertEquals(listOf(c.groups[1]), out)
            // A collector starting one above Long.MIN_VALUE accepts cues stamped Long.MIN_VALUE,
            // and every group it builds goes to the sink.
            val u = CueCollector(-9223372036854775807L, sink)
            (CallDispatcher(u, 3) as ItemConsumer).accept(TimedCues(Long.MIN_VALUE, cues, 1))
            assertEquals(u.groups, out.drop(1))
            val b = ImmutableList.builder<Any>(); val t = TimedCues(1, cues, 1)
            (CallDispatcher(b, 4) as ItemConsumer).accept(t)
            assertEquals(listOf(t), b.build())
        }

        @Test fun bind() {
            val seen = mutableListOf<Pair<String, Any>>()
            val l = object : PlayerListener {
                override fun onPlayerState(state: PlayerState) { seen += "s" to state }
                override fun onAttributes(attributes: PlayerAttributes) { seen += "a" to attributes }
                override fun onCaptions(captions: CaptionGroup) { seen += "c" to captions }
                override fun onMetadata(metadata: PlayerMetadata) { seen += "m" to metadata }
                override fun onItems(items: List<*>) { seen += "i" to items }
            }
            val s = PlayerState(); val s2 = PlayerState(); val a = PlayerAttributes(); val c = CaptionGroup()
            val md = PlayerMetadata(); val items = listOf(1)
            // Roles 6 to 11 each call one listener method, and role 9 reports the state inside the
            // PlayerCore, s2. Role 16 calls nothing, as the six expected entries show.
            listOf(6 to s, 7 to a, 8 to c, 9 to PlayerCore(PlayerInfo(s2)), 10 to md, 11 to items, 16 to s)
                .forEach { (k, p) -> (CallDispatcher(p, k) as ListenerEvent).bind(l) }
            assertEquals(listOf("s" to s, "a" to a, "c" to c, "s" to s2, "m" to md, "i" to items), seen)
            val m = MetricsListener(); val fs = FrameSize()
            listOf(CallDispatcher(DecoderStats(2, 3), 13), CallDispatcher(DecoderStats(4, 1), 13), CallDispatcher(fs, 14),
                CallDispatcher(null, LoadInfo(), LoadData(7), null, false), CallDispatcher(null, LoadData(9), 5L))
                .forEach { (it as ListenerEvent).bind(m) }
            // Role 13 sums dropped and skipped counts (2+4 gives 6, 3+1 gives 4) and role 14
            // stores the frame size. The five-argument form sets the load data type to 7, which
            // the later LoadData(9) call leaves at 7.
            assertEquals(listOf(6, 4, fs, 7), listOf(m.totalDropped, m.totalSkipped, m.frameSize, m.loadDataType))
        }

        @Test fun scaleTime() {
            val t: TimeConverter = CallDispatcher(StreamInfo(44100, 50000), 0)
            // Through StreamInfo(44100, 50000), 100000 maps to 4410, 2000000 to 49999 and -1 to 0.
            assertEquals(listOf(49999L, 4410L, 0L), listOf(2_000_000L, 100_000L, -1L).map(t::scaleTime))
        }

        @Test fun matchTarget() {
            fun m(mime: String, w: Int, h: Int, codec: String) =
                (CallDispatcher(TrackFormat(mime, w, h), 0) as CodecScorer).matchTarget(CodecInfo(codec, 1920, 1080))
            // Against 1920 by 1080 codecs: 1280 by 720 avc gives 1, 3840 by 2160 avc gives 0,
            // eac3-joc against eac3 gives 1, and hevc against avc gives 0.
            assertEquals(listOf(1, 0, 1, 0), listOf(m("video/avc", 1280, 720, "video/avc"), m("video/avc", 3840, 2160, "video/avc"),
                m("audio/eac3-joc", -1, -1, "audio/eac3"), m("video/hevc", 1280, 720, "video/avc")))
        }

        @Test fun fillBuffer() {
            class Out : SampleOutput {
                val got = mutableListOf<Any>()
                override fun sampleData(data: ParsableBytes, length: Int) { got.add(data.readBytes(length).toList()) }
                override fun sampleMetadata(timeUs: Long, size: Int) { got += timeUs to size }
            }
            // Builds one block from a fixed header, a four-letter id, three fixed bytes and six
            // payload bytes counting up from d.
            fun cc(id: String, d: Int) = listOf(4, 16, 0xB5, 0, 0x31) + id.map { it.code } + listOf(3, 0x42, 0xFF) + (d until d + 6)
            val bytes = (listOf(5, 3, 1, 2, 3) + cc("GA94", 10) + cc("DTG1", 20) + 0x80).map { it.toByte() }.toByteArray()
            val outs = arrayOf(Out(), Out())
            (CallDispatcher(OutputHolder(arrayOf(*outs)), 0) as BufferConsumer).fillBuffer(77, ParsableBytes(bytes))
            // Each output receives the GA94 block's payload, 10 to 15, then metadata at time 77
            // with size 6. The DTG1 block adds nothing.
            outs.forEach { assertEquals(listOf((10..15).map { it.toByte() }, 77L to 6), it.got) }
        }
    }

    @RunWith(RobolectricTestRunner::class)
    class Framework {
        private val ctx = RuntimeEnvironment.getApplication()

        @Test fun replyHandled() {
            val got = mutableListOf<Boolean>()
            val reply = object : Reply { override fun onResponse(handled: Boolean) { got += handled } }
            // The inner dispatcher wraps the Reply, and the outer one is used as the listener that
            // reads handled from the JSON.
            val r: ReplyListener = CallDispatcher(CallDispatcher(reply, 0), 0)
            listOf(JSONObject("{\"handled\":true}"), null, JSONObject()).forEach(r::replyHandled)
            // Only an explicit handled true gives true; a null object or one lacking the key gives
            // false.
            assertEquals(listOf(true, false, false), got)
        }

        @Test fun matchesViewType() {
            fun m(v: View, vararg c: Class<*>) = (CallDispatcher(arrayOf(*c), 0) as ViewMatcher).matchesViewType(v)
            // True when the view is an instance of any listed class. A plain View matches neither
            // class, and an empty list matches nothing.
            assertEquals(listOf(true, false, false), listOf(m(TextView(ctx), Button::class.java, TextView::class.java),
                m(View(ctx), Button::class.java, TextView::class.java), m(TextView(ctx))))
        }

        @Test fun appListOrder() {
            fun p(v: View?, i: Boolean, vel: Int, d: Int) = PrefetchTask().apply { view = v; immediate = i; velocity = vel; distance = d }
            // Listed in the expected order: a task with a view, then an immediate one, then higher
            // velocity before lower, then shorter distance. Sorting the reversed list must restore
            // it.
            val tasks = listOf(p(View(ctx), false, 0, 9), p(null, true, 0, 9), p(null, false, 8, 9), p(null, false, 2, 1), p(null, false, 2, 5))
            assertEquals(tasks, tasks.reversed().sortedWith(AppListComparator(1) as Comparator<Any>))
            val apps = listOf(1, 0, 1, 0).map { f -> ApplicationInfo().apply { flags = f } }
            // Flags 0 sort before flags 1, and equals keep their input order, giving indexes 1, 3,
            // 0, 2.
            assertEquals(listOf(1, 3, 0, 2).map(apps::get), apps.sortedWith(AppListComparator(0) as Comparator<Any>))
        }

        @Test fun notificationHelper() {
            val ch = NotificationHelper.createTransferChannel()
            assertEquals("transfer_channel" to IMPORTANCE_LOW, ch.id to ch.importance)
            val v = TextView(ctx)
            NotificationHelper.enableAutofill(v)
            // The transfer channel has a fixed id and low importance, and enableAutofill marks the
            // view as important for autofill.
            assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, v.importantForAutofill)
        }
    }
}
