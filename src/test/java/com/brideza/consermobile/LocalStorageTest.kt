/*
 * Robolectric tests run LocalStorage against its Room database, turning its callback API into
 * blocking reads. Preferences, permissions, the current employee and the viewed employee are each
 * saved twice, to check that the second save replaces the first. The employee cache is filled,
 * queried and replaced. Stored positions are read in order, limited and deleted.
 */
package com.brideza.consermobile

import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The data layer's local storage on the real Room database: each kind saved twice, read back. */
class LocalStorageTest : StandInServerTest() {

    /**
     * Blocks until the storage callback hands over a value and calls done; the value!! fails the
     * test if the callback never set one.
     */
    private fun <T> read(call: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        runBlockingStorage { done -> call { value = it; done() } }
        return value!!
    }

    @Test
    fun preferencesAndPermissionsAreKeptAndASecondSaveReplacesTheFirst() {
        // The two entries differ in every field, so a replacement that kept any old field would
        // fail the comparison.
        for (p in listOf(Preferences(0, eDateFormat.JJMMAAAA.value, MapApp.GoogleMap.value, "2024-01-02T03:04:05.000Z", 1, UnassignedTimeRange.Day.value),
                Preferences(0, eDateFormat.MMJJAAAA.value, MapApp.Waze.value, "2024-05-06T07:08:09.000Z", 0, UnassignedTimeRange.Month.value))) {
            runBlockingStorage { done -> LocalStorage.savePreferences(GlobalScope, p.copy()) { done() } }
            // Saved with id 0 and read back with id 1 both times, so there is one stored row and
            // the second save replaces it.
            assertEquals(p.copy(id = 1), read<Preferences> { LocalStorage.getPreferences(GlobalScope, defaultPreferences, it) })
        }
        for (p in listOf(Permissions(0, 1, 0, 1, 0), Permissions(0, 0, 1, 0, 1))) {
            runBlockingStorage { done -> LocalStorage.savePermissions(GlobalScope, p.copy()) { done() } }
            assertEquals(p.copy(id = 1), read<Permissions> { LocalStorage.getPermissions(GlobalScope, defaultPermissions, it) })
        }
    }

    @Test
    fun currentAndViewedEmployeeAreKeptAndASecondSaveReplacesTheFirst() {
        // Before any save, the current employee reads back with status false.
        assertEquals(false, read<CurrentEmployeeRetVal> { LocalStorage.getCurrentEmployee(GlobalScope, it) }.status)
        for (id in listOf("e_tech1", "e_tech2")) {
            // The save reports true at once, while the write lands later, so the read is polled.
            assertTrue(LocalStorage.saveCurrentEmployee(GlobalScope, id, "e_unassigned_$id"))
            waitUntil("$id stored") { read<CurrentEmployeeRetVal> { LocalStorage.getCurrentEmployee(GlobalScope, it) } ==
                    CurrentEmployeeRetVal(true, id, "e_unassigned_$id") }
        }
        for ((what, id, name) in listOf(Triple(ViewWhatService.assignedToEmployee, "e_tech2", "Max Field"),
                Triple(ViewWhatService.unassignedPreferred, "", ""))) {
            assertTrue(LocalStorage.saveWhatEmployeeToView(GlobalScope, what, id, name))
            waitUntil("$what stored") { read<ViewEmployeeRetVal> { LocalStorage.getWhatEmployeeToView(GlobalScope, it) } ==
                    ViewEmployeeRetVal(true, what, id, name) }
        }
    }

    @Test
    fun employeeCacheIsReplacedAndQueriedForMobileOnlyExclusionsAndIDs() {
        fun employees(mobileOnly: Boolean, exclude: List<String>) =
            read<List<AssignableEmployee>> { LocalStorage.getEmployees(GlobalScope, mobileOnly, exclude, it) }.map { it._id }.sorted()
        // The ID with a quote checks that the exclusion and ID queries handle quotes. The third
        // argument decides the mobile-only filter: e_c has 0.
        val first = listOf(AssignableEmployee("e_a", "Ann", 1, "ann", "u_a"), AssignableEmployee("e_b\"q", "Bob", 1, "bob", "u_b"),
            AssignableEmployee("e_c", "Cid", 0, "cid", "u_c"))
        LocalStorage.updateEmployeesCache(GlobalScope, first)
        waitUntil("the cache") { employees(false, listOf()).size == 3 }
        // Mobile only keeps the employees whose flag is 1.
        assertEquals(listOf("e_a", "e_b\"q"), employees(true, listOf()))
        assertEquals(listOf("e_b\"q"), employees(true, listOf("e_a")))
        assertEquals(listOf("e_c"), employees(false, listOf("e_a", "e_b\"q")))
        // e_x is not in the cache and is skipped. The result is sorted before comparing because
        // its order is not relied on.
        assertEquals(first.filter { it._id != "e_a" },
            read<List<AssignableEmployee>> { LocalStorage.getEmployeesWithEmployeeID(GlobalScope, listOf("e_c", "e_b\"q", "e_x"), it) }.sortedBy { it._id })

        // The new list replaces the whole cache rather than adding to it.
        LocalStorage.updateEmployeesCache(GlobalScope, listOf(AssignableEmployee("e_d", "Dan", 1, "dan", "u_d")))
        waitUntil("the cache replaced") { employees(false, listOf()) == listOf("e_d") }
    }

    @Test
    fun positionsQueueUpInOrderAndGoWhenDeleted() {
        for ((i, employee) in listOf("e_tech1", "e_tech2").withIndex()) {
            // Both values grow by i, so the second position is 3.35, 49.85.
            runBlockingStorage { done -> LocalStorage.savePosition(GlobalScope, employee, 2.35 + i, 48.85 + i) { done() } }
        }
        val stored = read<ArrayList<GeolocationLocalStorage>> { LocalStorage.getPositions(GlobalScope, 128, it) }
        assertEquals(listOf("e_tech1" to (2.35 to 48.85), "e_tech2" to (3.35 to 49.85)),
            stored.map { it.employee_id to (it.longitude to it.latitude) })
        // Each timestamp must be within a minute of now; the timestamp itself is the failure
        // message.
        stored.forEach { assertTrue(it.timestamp, Math.abs(ConserDate(it.timestamp).toEpochMilli() - System.currentTimeMillis()) < 60000) }
        // The limit caps how many positions are read: with 1, only one of the two comes back.
        assertEquals(1, read<ArrayList<GeolocationLocalStorage>> { LocalStorage.getPositions(GlobalScope, 1, it) }.size)

        // Deleting the first row leaves only the second one stored.
        runBlockingStorage { done -> LocalStorage.deletePositionObjects(GlobalScope, arrayListOf(stored[0])) { done() } }
        assertEquals(listOf(stored[1]), read<ArrayList<GeolocationLocalStorage>> { LocalStorage.getPositions(GlobalScope, 128, it) })
    }
}
