/*
 * Calls DataSource directly, once signed in, and checks two rules of its requests. A call answered
 * 401 logs in again with the stored credentials and is repeated. A list endpoint answering 404
 * yields success with an empty array. The answer helper turns a callback-style call into a
 * returned value by polling until the callback has fired.
 */
package com.brideza.consermobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** DataSource against the stand-in: a refused session is renewed, a 404 list is an empty list. */
class DataSourceTest : StandInServerTest() {

    /** Runs a DataSource call and waits for its answer. */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        // value stays null until the callback runs, so a callback that passes null would never end
        // the wait.
        var value: T? = null
        call { value = it }
        waitUntil("the answer") { value != null }
        return value!!
    }

    @Test
    fun aCallAnswered401SignsInAgainWithTheStoredCredentialsAndIsRepeated() {
        val list = startSignedIn()
        waitUntil("today's calls") { shownTexts(list).contains("Replace burner valve") }
        // A larger /login.html count afterwards proves that a new sign-in took place.
        val signIns = server.requestCount("/login.html")

        // A list read
        server.dropSessions()
        // With the sessions dropped, the first read is refused, yet it still answers ok with both
        // files after the renewed login.
        val files = answer<Pair<Boolean, Array<FileEntry>?>> { done -> DataSource.getAttachmentsFor("s_1002") { ok, list -> done(ok to list) } }
        assertTrue(files.first)
        assertEquals(setOf("burner-before.jpg", "quote-Q-2031.pdf"), files.second!!.map { it.name }.toSet())
        assertTrue(server.requestCount("/login.html") > signIns)

        // A write: the status is stored once the session is renewed
        val signInsBefore = server.requestCount("/login.html")
        server.dropSessions()
        // A write takes the same path: the in-transit status for call 1005 reaches the server.
        assertTrue(answer<Boolean> { done -> DataSource.setServiceStatus(ServiceCallState.eTechInTransit, 1005L, done) })
        assertEquals(ServiceCallState.eTechInTransit.value, server.service("s_1005")["status"].asInt)
        assertTrue(server.requestCount("/login.html") > signInsBefore)
    }

    @Test
    fun aListThatAnswers404IsAnEmptyList() {
        startSignedIn()
        // s_none and c_none have no records, and each read must come back as true with zero items.
        val files = answer<Pair<Boolean, Array<FileEntry>?>> { done -> DataSource.getAttachmentsFor("s_none") { ok, list -> done(ok to list) } }
        assertEquals(true to 0, files.first to files.second!!.size)
        val worksheets = answer<Pair<Boolean, Array<Worksheet?>?>> { done -> DataSource.getWorksheetsForService("s_none") { ok, list -> done(ok to list) } }
        assertEquals(true to 0, worksheets.first to worksheets.second!!.size)
        val equipment = answer<Pair<Boolean, Array<Equipment?>?>> { done -> DataSource.getEquipmentListForClient("c_none") { ok, list -> done(ok to list) } }
        assertEquals(true to 0, equipment.first to equipment.second!!.size)
        val calls = answer<Pair<Boolean, ArrayList<Service?>?>> { done -> DataSource.getServiceHistory("c_none") { ok, list -> done(ok to list) } }
        assertEquals(true to 0, calls.first to calls.second!!.size)
    }
}
