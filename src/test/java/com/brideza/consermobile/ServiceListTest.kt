package com.brideza.consermobile

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The service list of a day, its date picker, its views, the employee picker and the drawer's date format. */
@Config(qualifiers = "h1000dp") // a screen tall enough to show a day's calls
class ServiceListTest : StandInServerTest() {

    /**
     * The actions of tech1's calls for today in the seed. They are used both to check that the
     * list is full and to check that another day or view has replaced it.
     */
    private val todaysCalls = listOf("Yearly oven maintenance", "Replace burner valve", "Mixer noise check", "Install exhaust fan (team job)")

    /**
     * The toolbar title shows the chosen day, or the view's name for the unassigned view.
     */
    private fun ServiceListActivity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    /** Chooses a menu item as the user does, once the list is idle. */
    private fun ServiceListActivity.choose(id: Int) {
        val item = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
        // The item's own enabled state is the signal that the list is idle; choosing it earlier
        // would not act as a user's tap does.
        waitUntil("the menu to be enabled") { item.isEnabled }
        // This fails if the user's rights hide the item; SignOutTest shows that tech1 does not see
        // the select-employee item.
        assertTrue(item.isVisible)
        onOptionsItemSelected(item)
    }

    private fun ServiceListActivity.pickDay(day: LocalDate) {
        choose(R.id.action_time_clicked)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so monthValue is lowered by one; March, which is 3,
        // becomes 2.
        picker.datePicker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        // The positive button runs the dialog's date-set listener, which reloads the list for that
        // day.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun theListShowsTheUsersCallsOfTheChosenDayWithinThePermittedRange() {
        val list = startSignedIn()
        waitUntil("today's calls") { shownTexts(list).containsAll(todaysCalls) }
        // "Lift inspection" is the seed's unassigned call, which must stay out of the user's own
        // view.
        assertFalse(shownTexts(list).contains("Lift inspection"))       // unassigned
        assertTrue(shownTexts(list).contains(app.getString(R.string.viewing_your_services_message)))

        val tomorrow = LocalDate.now().plusDays(1)
        list.pickDay(tomorrow)
        waitUntil("tomorrow's calls") { shownTexts(list).contains("Fridge thermostat") }
        assertFalse(shownTexts(list).any { it in todaysCalls })
        // Day first is the title's date format until the drawer changes it, as the last test does.
        assertEquals(tomorrow.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), list.title())

        // tech1 may look 14 days ahead, not 15
        list.pickDay(LocalDate.now().plusDays(15))
        val refusal = dialog()
        // The refusal's message includes the permitted number of days, 14 for tech1.
        assertEquals(app.getString(R.string.can_not_select_future_date, 14), refusal.message())
        refusal.click(DialogInterface.BUTTON_POSITIVE)
        // After the refusal, the title and the calls stay on the day picked before, so the
        // out-of-range day is never applied.
        assertEquals(tomorrow.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), list.title())
        assertTrue(shownTexts(list).contains("Fridge thermostat"))
    }

    @Test
    fun theUnassignedViewShowsTheUnassignedCalls() {
        val list = startSignedIn()
        waitUntil("today's calls") { shownTexts(list).containsAll(todaysCalls) }
        list.choose(R.id.action_unassigned)
        waitUntil("the unassigned calls") { shownTexts(list).contains("Lift inspection") }
        // The unassigned view replaces the user's calls rather than adding to them.
        assertFalse(shownTexts(list).any { it in todaysCalls })
        assertEquals(app.getString(R.string.title_bar_unassigned), list.title())
    }

    @Test
    fun aSecondTapOnTheMenuWhileTheDrawerSlidesInLeavesItInPlace() {
        val list = startSignedIn()
        val drawer = list.findViewById<View>(R.id.drawerFrame)
        // The home item slides the drawer in from translationX -width, its hidden place, to 0, its
        // open place.
        shadowOf(list).clickMenuItem(android.R.id.home)
        // A few frames of the slide
        repeat(6) { shadowOf(Looper.getMainLooper()).runOneTask() }
        // A value strictly between -width and 0 shows that the drawer is part way through its
        // slide.
        assertTrue(drawer.translationX > -drawer.width && drawer.translationX < 0)
        // A second tap during the slide; the drawer must go on opening and not turn back.
        shadowOf(list).clickMenuItem(android.R.id.home)
        waitUntil("the drawer to open") { list.hamburgerMenuOpen }
        // The extra second lets any later animation run, so the drawer's final place is the one
        // that is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, drawer.translationX)
    }

    @Test
    fun anotherEmployeesCallsFromThePickerAndTheDateFormatSurviveARestart() {
        // A desk employee besides office1 herself, for the mobile-only switch to leave out
        reseed { seed -> seed.getAsJsonArray("employees").add(JsonObject().apply {
            // With isMobile false, this employee is left out while the mobile-only switch is on.
            addProperty("_id", "e_office2"); addProperty("name", "Paula Desk"); addProperty("isMobile", false) }) }
        // office1's rights show the select-employee item, which tech1's do not.
        var list = startSignedIn("office1", "secret2")
        waitUntil("office1's calls") { shownTexts(list).contains("Install exhaust fan (team job)") }

        // The picker: mobile users only at first, everyone (but oneself) once the switch is off
        list.choose(R.id.action_select_employee)
        val picker = dialog()
        val spinner = picker.findViewById<Spinner>(R.id.valuesSpinner)!!
        fun names() = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        // Mobile employees only, without the signed-in user.
        assertEquals(listOf("Max Field", "Tom Tech"), names())
        picker.findViewById<Switch>(R.id.filterSwitch)!!.performClick()
        // spinner.count is checked as well as the adapter, so the spinner itself has taken the
        // refilled list.
        waitUntil("everyone") { names() == listOf("Max Field", "Paula Desk", "Tom Tech") && spinner.count == 3 }
        // Index 0 is Max Field in the refilled list.
        spinner.setSelection(0)
        picker.click(AlertDialog.BUTTON_POSITIVE)
        waitUntil("Max Field's calls") { shownTexts(list).contains(app.getString(R.string.viewing_other_employee_message, "Max Field")) }
        assertTrue(shownTexts(list).contains("Install exhaust fan (team job)"))
        // That call belongs to tech1 and has no place in Max Field's view.
        assertFalse(shownTexts(list).contains("Yearly oven maintenance"))

        // The drawer: month first
        shadowOf(list).clickMenuItem(android.R.id.home)
        waitUntil("the drawer to open") { list.hamburgerMenuOpen }
        // The drawer's month-first date option.
        list.findViewById<View>(R.id.dateFormatMMJJAAAA).performClick()
        // A second home tap closes the drawer, and the title is then checked in the new format.
        shadowOf(list).clickMenuItem(android.R.id.home)
        val monthFirst = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
        waitUntil("the date month first") { list.title() == monthFirst && !list.hamburgerMenuOpen }

        // A restart: the same view and the same date format
        restartApp()
        launch(LaunchScreenActivity::class.java)
        // The test goes straight to the list with no sign-in step after the restart.
        list = follow(ServiceListActivity::class.java)
        waitUntil("Max Field's calls again") { shownTexts(list).contains("Install exhaust fan (team job)") }
        assertTrue(shownTexts(list).contains(app.getString(R.string.viewing_other_employee_message, "Max Field")))
        assertEquals(monthFirst, list.title())
        // The drawer's date label ends in the same month-first date as the title.
        assertTrue(list.findViewById<TextView>(R.id.textView6).text.endsWith(monthFirst))
        list.choose(R.id.action_select_employee)
        // The switch turned off before the restart is still off when the picker opens again.
        assertFalse(dialog().findViewById<Switch>(R.id.filterSwitch)!!.isChecked)
    }
}
