/*
 * Exercises the discovery, invite and relay methods through Host, checking results, error codes
 * and the events the app emits. ok asserts that a call succeeded and returns its value. data
 * collects the JSON payloads of all events of one type.
 */
package com.jalletor.app

import app.bridge.EventBridge
import golib.Golib
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val host = Host()
    private fun ok(method: String, vararg args: Pair<String, Any?>) = host.call(method, mapOf(*args)).also { assertEquals("ok", it.kind) }.value
    private fun data(type: String) = host.events.map { it as Map<*, *> }.filter { it["type"] == type }.map { JSONObject(it["data"] as String) }

    @Test
    fun discoveryFindsThisDeviceAndInvites() {
        ok("init")
        ok("setDeviceName", "name" to "Desk")
        ok("startDiscovery")
        ok("rescanDiscovery")
        ok("onNetworkChange")
        val found = data("device_found")
        // startDiscovery, rescanDiscovery and onNetworkChange must each emit a device_found event
        // for this device, three in all.
        assertEquals(listOf("Desk", "Desk", "Desk"), found.map { it["name"] })
        val fp = found[0].getString("fingerprint")
        // Probing a found fingerprint returns the same JSON as the event did.
        assertEquals(found[0].toString(), JSONObject(ok("probeDevice", "fingerprint" to fp) as String).toString())
        // An invite returns null and emits an "invite" event that carries the fingerprint.
        assertEquals(null, ok("sendInvite", "fingerprint" to fp))
        val invite = host.events.last() as Map<*, *>
        assertEquals("event" to "invite", invite["type"] to invite["eventType"])
        assertEquals(fp, JSONObject(invite["data"] as String)["fingerprint"])
        // The unknown fingerprint "0" fails with a method-specific code.
        assertEquals("INVITE_ERROR", host.call("sendInvite", mapOf("fingerprint" to "0")).code)
        assertEquals("DISCOVERY_ERROR", host.call("probeDevice", mapOf("fingerprint" to "0")).code)
        // Once the event listener is cancelled, later rescans and invites still succeed but add no
        // events.
        EventBridge.listener(host.activity.eventChannelName)!!.onCancel()
        val n = host.events.size
        ok("rescanDiscovery")
        ok("sendInvite", "fingerprint" to fp)
        assertEquals(n, host.events.size)
    }

    @Test
    fun settingsShowInDiscoveryAndStats() {
        ok("init")
        ok("setDeviceName", "name" to "Desk")
        // An empty name does not replace Desk, as the device_found check below shows.
        ok("setDeviceName", "name" to "")
        ok("setExtraSubnets", "subnets" to "[\"10.1.0.0/24\",\"10.2.0.0/24\"]")
        ok("setRelay", "relayAddr" to "relay.example:7000")
        ok("startDiscovery")
        assertEquals("Desk", data("device_found").single()["name"])
        val stats = JSONObject(ok("udpStats") as String)
        // Stats count the two extra subnets and echo the relay address.
        assertEquals(2 to "relay.example:7000", stats["extraSubnets"] to stats["relay"])
        assertEquals(Golib.version(), ok("version"))
    }

    @Test
    fun relayReachableOrNot() {
        // Gets a loopback port whose listener is already closed, for the failing calls below.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
            val addr = "127.0.0.1:${it.localPort}"
            // While a listener is open, testRelay reports its address and retryRelay returns null.
            assertEquals(addr, JSONObject(ok("testRelay", "relayAddr" to addr) as String)["addr"])
            assertEquals(null, ok("retryRelay", "relayAddr" to addr))
        }
        for ((m, code) in listOf("testRelay" to "TEST_RELAY_ERROR", "retryRelay" to "RETRY_FAILED"))
            // Against the closed port, each relay method fails with its own code.
            assertEquals(code, host.call(m, mapOf("relayAddr" to "127.0.0.1:$closed")).code)
    }
}
