package com.brideza.consermobile

import android.animation.Animator
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brideza.consermobile.ui.login.LoginScreenActivity

import java.lang.reflect.Field

import kotlinx.coroutines.GlobalScope

/**
 * Main service list screen. Menu items are disabled between startProgress and stopProgress, and
 * while the drawer is open.
 */
class ServiceListActivity : AppCompatActivity(), ProgressInterface
{
    // The services being displayed
    lateinit var serviceList: ArrayList<Service>
    lateinit var adapter: ServiceRecyclerAdapter

    // Layout manager for the recycler view
    private lateinit var linearLayoutManager: LinearLayoutManager

    // Menu options reference stored here so we can prep them
    private var optionMenu: Menu? = null

    // Drawer layout
    private var drawerLayout: DrawerLayout? = null

    // Navigation menu is currently closed
    var hamburgerMenuOpen = false

    // Duration should be read from the config
    private var shortAnimationDuration: Int = 0

    // Date format options
    var dateFormatCandidate = eDateFormat.JJMMAAAA

    // If the current user can see others services
    var canSeeOtherEmployeeServices = false

    // Unassigned service time range
    var unassignedTimeRangeCandidate = UnassignedTimeRange.Day

    // Has the very first view used the service permission
    // to get the canSeeOtherEmployeeServices flag?
    private var permissionChecked = false

    /*---------------------------------------------------------------------------------
    |
    |   onCreate
    |
    |   Starting point on startup. Hooks up layout
    |
    ---------------------------------------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Call the base class implementation
        super.onCreate(savedInstanceState)

        // Hook up the content view and support actionbar
        setContentView(R.layout.activity_main)
        // Must run before any supportActionBar use, which is null until a toolbar is set.
        setSupportActionBar(findViewById(R.id.toolbar))

        // Build an empty list first
        serviceList = arrayListOf()

        // Get a vertical layout and pass in linear layout manager to recycler view
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.serviceListView).layoutManager = linearLayoutManager

        // Create an adapter with the service list and pass up to the recycler view
        adapter = ServiceRecyclerAdapter(serviceList)
        // The adapter takes the stored view before the first load so rows are styled for the right
        // view.
        adapter.viewWhatService = DataSource.viewWhatService
        findViewById<RecyclerView>(R.id.serviceListView).adapter = adapter

        // Get the short animation duration
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Set the current date to today
        App.currentDate = ConserDate()

        // Enable the up button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Set up a white hamburger indicator
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)

        // Hook up log out button
        findViewById<Button>(R.id.logOutButton).setOnClickListener { logOutButtonClicked() }

        // Set up the date choice buttons. MM/JJ/AAAA or JJ/MM/AAAA
        findViewById<Button>(R.id.dateFormatMMJJAAAA).setOnClickListener {
            // Only the candidate changes here. App.preferences is updated when the drawer closes.
            dateFormatCandidate = eDateFormat.MMJJAAAA
            updateDateFormatButtons()
        }

        findViewById<Button>(R.id.dateFormatJJMMAAAA).setOnClickListener {
            dateFormatCandidate = eDateFormat.JJMMAAAA
            updateDateFormatButtons()
        }

        // Set up the range choice for fetching unassigned services
        findViewById<Button>(R.id.unassignedTimeRangeChoiceDay).setOnClickListener {
            // Only the candidate changes here. The time range preference is written when the
            // drawer closes.
            unassignedTimeRangeCandidate = UnassignedTimeRange.Day
            updateUnassignedTimeRangeButtons()
        }

        findViewById<Button>(R.id.unassignedTimeRangeChoiceWeek).setOnClickListener {
            unassignedTimeRangeCandidate = UnassignedTimeRange.Week
            updateUnassignedTimeRangeButtons()
        }

        findViewById<Button>(R.id.unassignedTimeRangeChoiceMonth).setOnClickListener {
            unassignedTimeRangeCandidate = UnassignedTimeRange.Month
            updateUnassignedTimeRangeButtons()
        }

        // Pull to refresh
        findViewById<SwipeRefreshLayout>(R.id.container).setOnRefreshListener(
            ServiceListActivityOnRefreshListener(
                this,
                findViewById(R.id.container)
            )
        )
    }



    /*---------------------------------------------------------------------------------
    |
    |   onCreateOptionsMenu
    |
    |   Called to inflate the menu
    |
    ---------------------------------------------------------------------------------*/
    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // true makes the menu display.
        return true
    }



    /*---------------------------------------------------------------------------------
    |
    |   onPrepareOptionsMenu
    |
    |   Called to prepare the menu right before it is drawn. Visibility, enabled
    |   state and icons of the items are set here.
    |
    ---------------------------------------------------------------------------------*/
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean
    {
        // Call the base class implementation
        val retVal = super.onPrepareOptionsMenu(menu)

        // Store the menu so the items can be enabled or disabled later
        optionMenu = menu
        // Set to 1 only when the reflection below succeeds. The check icons are changed only in
        // that case, since they would not be shown otherwise.
        var bOk = 0

        if (menu != null)
        {
            // Make the icons visible in the overflow menu through reflection
            if (menu is MenuBuilder)
            {
                try
                {
                    // The overflow menu hides item icons by default, so this sets the private
                    // MenuBuilder field mOptionalIconsVisible through reflection. If the field is
                    // missing or cannot be set, the exception is caught, bOk stays 0 and no check
                    // icons are assigned below.
                    val field: Field = menu.javaClass.getDeclaredField("mOptionalIconsVisible")
                    field.isAccessible = true
                    field.setBoolean(menu, true)

                    bOk = 1
                }
                catch (e: Exception)
                {
                    bOk = 0
                }

            }

            // Fast access to relevant menu items
            val assignedToMe                = menu.findItem(R.id.action_assigned_to_me)
            val unassigned                  = menu.findItem(R.id.action_unassigned)
            val unassignedPreferred         = menu.findItem(R.id.action_unassigned_preferred)
            val assignedToEmployee          = menu.findItem(R.id.action_employee)
            val selEmployee                 = menu.findItem(R.id.action_select_employee)

            // canSeeOtherEmployeeServices starts false and is set by checkPermissions, so both
            // employee entries stay hidden until the permission result arrives and the menu is
            // prepared again.
            if (canSeeOtherEmployeeServices)
            {
                // action_employee and action_select_employee are used without a null check, so
                // menu_main must contain both. The other three items use ?. and may be absent.
                assignedToEmployee.setVisible(true)
                selEmployee.setVisible(true)
            }
            else
            {
                assignedToEmployee.setVisible(false)
                selEmployee.setVisible(false)
            }

            // Edit the assigned to employee title bar per previous choice
            if (DataSource.otherEmployeeDisplayName.count() > 0 && DataSource.otherEmployeeID.count() > 0)
            {
                // Both the name and the ID must be non-empty. Otherwise the entry shows the
                // default string and is disabled, matching the guard in onOptionsItemSelected.
                assignedToEmployee.title = DataSource.otherEmployeeDisplayName
                assignedToEmployee.setEnabled(true)
            }
            else
            {
                assignedToEmployee.title = getString(R.string.action_employee)
                assignedToEmployee.setEnabled(false)
            }

            // Set the icon here depending on what is displayed
            if (bOk == 1)
            {
                // The select employee entry always gets the transparent check so its text lines up
                // with the items that can show a real check.
                selEmployee.setIcon(R.drawable.ic_check_transparent_24dp)

                // This is a statement, so a view value not listed here leaves every icon as it
                // was.
                when (DataSource.viewWhatService)
                {
                    ViewWhatService.assignedToMe ->
                    {
                        assignedToMe?.setIcon(R.drawable.ic_check_blue_24dp)
                        unassigned?.setIcon(R.drawable.ic_check_transparent_24dp)
                        unassignedPreferred?.setIcon(R.drawable.ic_check_transparent_24dp)
                        assignedToEmployee.setIcon(R.drawable.ic_check_transparent_24dp)

                        // Items shown as actions get a white check instead
                        if (assignedToMe != null && assignedToMe.showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM)
                            assignedToMe.setIcon(R.drawable.ic_check_white_24dp)

                    }
                    ViewWhatService.unassigned ->
                    {
                        assignedToMe?.setIcon(R.drawable.ic_check_transparent_24dp)
                        unassigned?.setIcon(R.drawable.ic_check_blue_24dp)
                        unassignedPreferred?.setIcon(R.drawable.ic_check_transparent_24dp)
                        assignedToEmployee.setIcon(R.drawable.ic_check_transparent_24dp)

                        // Items shown as actions get a white check instead
                        if (unassigned != null && unassigned.showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM)
                            unassigned.setIcon(R.drawable.ic_check_white_24dp)
                    }
                    ViewWhatService.unassignedPreferred ->
                    {
                        assignedToMe?.setIcon(R.drawable.ic_check_transparent_24dp)
                        unassigned?.setIcon(R.drawable.ic_check_transparent_24dp)
                        unassignedPreferred?.setIcon(R.drawable.ic_check_blue_24dp)
                        assignedToEmployee.setIcon(R.drawable.ic_check_transparent_24dp)

                        // Items shown as actions get a white check instead
                        if (unassignedPreferred != null && unassignedPreferred.showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM)
                            unassignedPreferred.setIcon(R.drawable.ic_check_white_24dp)
                    }
                    ViewWhatService.assignedToEmployee ->
                    {
                        assignedToMe?.setIcon(R.drawable.ic_check_transparent_24dp)
                        unassigned?.setIcon(R.drawable.ic_check_transparent_24dp)
                        unassignedPreferred?.setIcon(R.drawable.ic_check_transparent_24dp)
                        assignedToEmployee.setIcon(R.drawable.ic_check_blue_24dp)

                        // Items shown as actions get a white check instead
                        if (assignedToEmployee.showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM)
                            assignedToEmployee.setIcon(R.drawable.ic_check_white_24dp)
                    }
                }
            }
        }

        // Return it so it is displayed
        return retVal
    }



    /*---------------------------------------------------------------------------------
    |
    |   onResume
    |
    |   Always make sure we are authenticated first when coming here.
    |
    ---------------------------------------------------------------------------------*/
    override fun onResume()
    {
        // Call the base class implementation
        super.onResume()

        // Credentials are checked on every resume. The permission request runs only once per
        // activity instance.
        if (!isStoredCredentials())
        {
            // Show the login screen
            App.displayLoginScreen(this)
        }
        else
        {
            // Check the user permissions, run the daily refresh when it is due, and then continue
            // through the completion handler
            checkPermissions(ServiceListActivityReloadAction(this, ServiceListActivityOnResumeAction(this)))
        }
    }



    /*---------------------------------------------------------------------------------
    |
    |   onOptionsItemSelect
    |
    |   Called for handling the proper viewing of date
    |
    ---------------------------------------------------------------------------------*/
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        when (id)
        {
            // Show the left hamburger menu
            android.R.id.home ->
            {
                // hamburgerMenuOpen becomes true only when the open animation ends.
                if (hamburgerMenuOpen)
                    closeHambergerMenu()
                else
                    openHambergerMenu()
            }
            // Fetch our services again
            R.id.action_assigned_to_me ->
            {
                // ID and name are passed empty. viewService stores them in DataSource only for
                // assignedToEmployee.
                viewService(ViewWhatService.assignedToMe, "", "")
            }
            // Unassigned services
            R.id.action_unassigned ->
            {
                viewService(ViewWhatService.unassigned, "", "")
            }
            // Unassigned preferred services
            R.id.action_unassigned_preferred ->
            {
                viewService(ViewWhatService.unassignedPreferred, "", "")
            }
            // Service assigned to previous chosen employee
            R.id.action_employee ->
            {
                // Quick check don't crash if previous name isn't set
                if (DataSource.otherEmployeeID.count() > 0 && DataSource.otherEmployeeDisplayName.count() > 0)
                    // Same test as in onPrepareOptionsMenu, so a disabled entry could not switch
                    // the view to an empty employee.
                    viewService(ViewWhatService.assignedToEmployee, DataSource.otherEmployeeID, DataSource.otherEmployeeDisplayName)
            }
            // Select a new employee to see services of
            R.id.action_select_employee ->
            {
                // Get the employees to show and build a dialog
                val selectionDialog = ItemSelectionDialog(
                    getString(R.string.title_select_employee),
                    getString(R.string.select_employee),
                    getString(R.string.viewing_mobile_user_only)
                )

                // Set the initial switch to match persistant state
                selectionDialog.filterSwitchChecked = (App.preferences.viewMobileUserOnly == 1)

                // Add a load handler that is called when the full employee
                // list should be replaced.
                selectionDialog.loadValueCallback = { onlyMobile, completionHandler ->
                    reloadEmployeeValues(onlyMobile, completionHandler)
                }

                // Compare an item with the previous employee selection
                selectionDialog.previousValueComp = ::isPreviousEmployeeSelection

                // Persist mobile only filter state.
                selectionDialog.saveFilterState = { useFilter, completionHandler ->
                    saveMobileOnlyFilterState(useFilter, completionHandler)
                }

                // Show with presentation context
                selectionDialog.show(this) {buttonClicked, id, displayName ->

                    // Change to employee that was chosen
                    if (buttonClicked == DialogButton.Positive)
                        // Only the positive button switches the view. Any other button leaves the
                        // current view unchanged.
                        viewService(ViewWhatService.assignedToEmployee, id, displayName)
                }
            }
            // Select a day from calendar picker
            R.id.action_time_clicked ->
            {
                changeDate()
            }
            else -> super.onOptionsItemSelected(item)
        }

        // true is returned for every item, including those passed to the base class, whose result
        // is ignored.
        return true
    }


    /*---------------------------------------------------------------------------------
    |
    |   saveMobileOnlyFilterState
    |
    |   Saves the new state and then calls completion handler
    |
    ---------------------------------------------------------------------------------*/
    private fun saveMobileOnlyFilterState(isMobileOnly: Boolean, completionHandler: () -> Unit)
    {
            // Is there any work to do?
            if ((isMobileOnly && App.preferences.viewMobileUserOnly == 0) || !isMobileOnly && App.preferences.viewMobileUserOnly == 1)
            {
                // Update blob if we have a change
                App.preferences.viewMobileUserOnly = if (isMobileOnly) 1 else 0

                // Save the changed blob on a background thread
                LocalStorage.savePreferences(GlobalScope, App.preferences, SaveMobileOnlyFilterStateCompletion(completionHandler))
            }
            else
            {
                // No change: nothing is written, and the handler runs at once on the calling
                // thread.
                completionHandler()
            }
    }


    /*---------------------------------------------------------------------------------
    |
    |   isPreviousEmployeeSelection
    |
    |   True when the item matches the previously chosen employee
    |
    ---------------------------------------------------------------------------------*/
    private fun isPreviousEmployeeSelection(item: String): Boolean
    {
        // Matches on display name, not ID, so employees sharing a name all match.
        return item == DataSource.otherEmployeeDisplayName
    }


    /*---------------------------------------------------------------------------------
    |
    |   reloadEmployeeValues
    |
    |   Callback when reloading is necessary
    |
    ---------------------------------------------------------------------------------*/
    private fun reloadEmployeeValues(onlyMobileUser: Boolean, completionHandler: (newList: ArrayList<Pair<String, String>>) -> Unit)
    {
        // Exclude ourselves
        val excludeIDs = arrayListOf<String>()
        // The current user's own ID is excluded, so users cannot select themselves.
        excludeIDs.add(DataSource.employeeID)

        // Get employees
        LocalStorage.getEmployees(GlobalScope, onlyMobileUser, excludeIDs, ServiceListActivityEmployeeValues(completionHandler))
    }


    /*---------------------------------------------------------------------------------
    |
    |   changeDate
    |
    ---------------------------------------------------------------------------------*/
    private fun changeDate()
    {
        val listener = ServiceListActivityDateSetListener(this)

        // Get the current date; the picker counts months from 0 for January
        val date = App.currentDate

        // Show the picker with the dialog theme
        DatePickerDialog(this, R.style.DialogTheme, listener, date.getYear(), date.getMonth() -1, date.getDayOfMonth()).show()
    }



    /*---------------------------------------------------------------------------------
    |
    |   viewService
    |
    |   Sets the selected service view on the adapter, and stores the setting
    |
    ---------------------------------------------------------------------------------*/
    private fun viewService(serviceType: ViewWhatService, otherEmployeeID: String, otherEmployeeDisplayName: String)
    {
        // Reload only when the view type changes, or when the type is assignedToEmployee and
        // either the ID or the display name differs from the stored one. Choosing the view already
        // shown does nothing: no save, no reload and no title update.
        if (serviceType != DataSource.viewWhatService || serviceType == ViewWhatService.assignedToEmployee && (otherEmployeeID != DataSource.otherEmployeeID || otherEmployeeDisplayName != DataSource.otherEmployeeDisplayName))
        {
            // Change DataSource settings for retrieving services
            DataSource.viewWhatService = serviceType

            // If the service type is for assignedToEmployee, setup the values
            if (serviceType == ViewWhatService.assignedToEmployee)
            {
                // The employee fields are written only for assignedToEmployee. After switching to
                // another view, the last chosen employee is kept for the action_employee item and
                // the menu title.
                DataSource.otherEmployeeID = otherEmployeeID
                DataSource.otherEmployeeDisplayName = otherEmployeeDisplayName
            }

            // Set the style on the adapter to match
            adapter.viewWhatService = serviceType

            // Persist the new setting
            LocalStorage.saveWhatEmployeeToView(GlobalScope, serviceType, otherEmployeeID, otherEmployeeDisplayName)

            // Get the data and update UI
            reloadServiceList(completionHandler = { updateTitleBar() })
        }
    }



    /*---------------------------------------------------------------------------------
    |
    |   openHambergerMenu
    |
    |   Open the left hand drawer
    |
    ---------------------------------------------------------------------------------*/
    private fun openHambergerMenu()
    {
        // Animate out the drawer frame
        val drawerFrame = findViewById<FrameLayout>(R.id.drawerFrame)
        val currentUserLabel = findViewById<TextView>(R.id.currentUser)
        currentUserLabel.setText(App.currentUser)

        // Set the current date choice
        dateFormatCandidate = App.preferences.prefDateFormat
        // The candidates are reloaded from preferences on every open. Choices made in the drawer
        // are written back only in closeHambergerMenu.
        updateDateFormatButtons()

        // Set range choice if set
        unassignedTimeRangeCandidate = App.preferences.prefUnassignedTimeRange
        updateUnassignedTimeRangeButtons()

        val versionLabel = findViewById<TextView>(R.id.versionLabel)
        versionLabel.text = "v1.8.1"

        // Slide the drawer in
        drawerFrame.animate().translationX(0f).setListener(object : android.animation.Animator.AnimatorListener
        {
            // Runs only after the drawer has finished sliding in. Only then are the flag set and
            // the menu and list clicks turned off. The slide ends at the open place wherever it
            // starts, so a second tap during the slide does not move the drawer past it.
            override fun onAnimationEnd(animation: Animator)
            {
                // Cleared again when the close animation ends, through ServiceListActivityCloseMenuListener.
                hamburgerMenuOpen = true
                setMenuEnable(false)
                adapter.enableClick(false)
            }

            override fun onAnimationRepeat(animation: Animator?)
            {

            }

            override fun onAnimationCancel(animation: Animator?)
            {

            }

            override fun onAnimationStart(animation: Animator?)
            {

            }
        })
    }



    /*---------------------------------------------------------------------------------
    |
    |   closeHambergerMenu
    |
    |   Close the left hand drawer
    |
    ---------------------------------------------------------------------------------*/
    private fun closeHambergerMenu()
    {
        // Animate out the drawer frame
        val drawerFrame = findViewById<FrameLayout>(R.id.drawerFrame)

        // Save settings
        App.preferences.dateFormat = dateFormatCandidate.value
        // The candidates are written into App.preferences on every close, including the close done
        // by log out.
        App.preferences.viewUnassignedTimeRange = unassignedTimeRangeCandidate.value

        // Slide the drawer out
        drawerFrame.animate().translationX(-1 * drawerFrame.width.toFloat()).setListener(ServiceListActivityCloseMenuListener(this))

        // Enable clicking in list
        findViewById<View>(R.id.serviceListView).isEnabled = true
    }



    /*---------------------------------------------------------------------------------
    |
    |   setMenuEnable
    |
    |   The menu options in the left drawer shouldn't be clickable when the drawer is
    |   drawn
    |
    ---------------------------------------------------------------------------------*/
    public fun setMenuEnable(bEnable: Boolean)
    {
        // Copied to a local val so the null check smart casts. It is null until
        // onPrepareOptionsMenu has run, and then nothing is changed. The employee entries are not
        // toggled here.
        val menu = optionMenu

        if (menu != null)
        {
            // All four IDs must exist in the menu, because findItem results are used without a
            // null check.
            menu.findItem(R.id.action_assigned_to_me).isEnabled = bEnable
            menu.findItem(R.id.action_unassigned).isEnabled = bEnable
            menu.findItem(R.id.action_unassigned_preferred).isEnabled = bEnable
            menu.findItem(R.id.action_time_clicked).isEnabled = bEnable
        }
    }



    /*---------------------------------------------------------------------------------
    |
    |   logOutButtonClicked
    |
    ---------------------------------------------------------------------------------*/
    private fun logOutButtonClicked()
    {
        // First hide the drawer
        closeHambergerMenu()

        // Forget the password (the user name stays for the login screen) before the server does, so
        // that no call answered 401, such as the reload that the drawer's close starts, signs the
        // user in again
        setPasswordItem(KeychainPasswordItem(getUsername(), ""))

        // Plug in the call to deauthenticate and navigate to login screen
        DataSource.logOut { success ->

            // Reset the last time info was fetched
            App.lastInfoFetchTimestamp = ConserDate(1980,1,1)

            // The next user's permissions are read again at the next sign-in
            permissionChecked = false

            // The login screen opens whatever the success value is.
            val intent = Intent(this, LoginScreenActivity::class.java)
            startActivity(intent)
        }
    }



    /*---------------------------------------------------------------------------------
    |
    |   updateDateFormatButtons
    |
    |   Updates the state of the date format buttons as the user changes them.
    |
    ---------------------------------------------------------------------------------*/
    private fun updateDateFormatButtons()
    {
        // References to the UI elements
        val mmjj = findViewById<Button>(R.id.dateFormatMMJJAAAA)
        val mmjjContainer = findViewById<FrameLayout>(R.id.dateChoiceContainerMMJJ)
        val jjmm = findViewById<Button>(R.id.dateFormatJJMMAAAA)
        val jjmmContainer = findViewById<FrameLayout>(R.id.dateChoiceContainerJJMM)

        // Any format other than MMJJAAAA is shown as JJMMAAAA.
        if (dateFormatCandidate == eDateFormat.MMJJAAAA)
        {
            mmjj.setTextColor(ContextCompat.getColor(this, R.color.whiteTextColor))
            mmjjContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            jjmm.setTextColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            jjmmContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackground))
        }
        else
        {
            mmjj.setTextColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            mmjjContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackground))
            jjmm.setTextColor(ContextCompat.getColor(this, R.color.whiteTextColor))
            jjmmContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
        }
    }



    /*---------------------------------------------------------------------------------
    |
    |   updateUnassignedTimeRangeButtons
    |
    |   Call when the user changes the range of unassigned services
    |
    ---------------------------------------------------------------------------------*/
    private fun updateUnassignedTimeRangeButtons()
    {
        // References to the day, week and month buttons
        val dayButton               = findViewById<Button>(R.id.unassignedTimeRangeChoiceDay)
        val dayContainer            = findViewById<FrameLayout>(R.id.unassignedTimeRangeChoiceDayContainer)
        val weekButton              = findViewById<Button>(R.id.unassignedTimeRangeChoiceWeek)
        val weekContainer           = findViewById<FrameLayout>(R.id.unassignedTimeRangeChoiceWeekContainer)
        val monthButton             = findViewById<Button>(R.id.unassignedTimeRangeChoiceMonth)
        val monthContainer          = findViewById<FrameLayout>(R.id.unassignedTimeRangeChoiceMonthContainer)

        // Any range other than Day or Week is shown as Month.
        if (unassignedTimeRangeCandidate == UnassignedTimeRange.Day)
        {
            dayButton.setTextColor(ContextCompat.getColor(this, R.color.whiteTextColor))
            dayContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            weekButton.setTextColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            weekContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackground))
            monthButton.setTextColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            monthContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackground))
        }
        else if (unassignedTimeRangeCandidate == UnassignedTimeRange.Week)
        {
            weekButton.setTextColor(ContextCompat.getColor(this, R.color.whiteTextColor))
            weekContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            dayButton.setTextColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            dayContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackground))
            monthButton.setTextColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            monthContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackground))
        }
        else
        {
            monthButton.setTextColor(ContextCompat.getColor(this, R.color.whiteTextColor))
            monthContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            dayButton.setTextColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            dayContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackground))
            weekButton.setTextColor(ContextCompat.getColor(this, R.color.buttonConSerColor))
            weekContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteBackground))
        }
    }


    /*---------------------------------------------------------------------------------
    |
    |   reloadServiceList
    |
    |   Plug in a initial implementation for re-fetching the list of services.
    |   Any errors reported here are proper application error so use a friendly message.
    |
    |   - Parameter completionHandler When the service list has been persisted to disk
    |
    ---------------------------------------------------------------------------------*/
    fun reloadServiceList(showProgress: Boolean = true, completionHandler: () -> Unit)
    {
        // Get the start date and end date for the current app services view.
        val (startDate, endDate, timeShift) = DataSource.getCurrentDateSpan(App.currentDate)

        // Wrap the completion handler with show and hide progress
        startProgress(showProgress, ReloadServiceListFetch(this,startDate,endDate,timeShift, showProgress, completionHandler))
    }



    /*---------------------------------------------------------------------------------
    |
    |   checkPermissions
    |
    ---------------------------------------------------------------------------------*/
    private fun checkPermissions(completionHandler: () -> Unit)
    {
        // Don't do this check twice
        if (permissionChecked)
        {
            // Later resumes skip the request and continue straight away with the stored flag.
            completionHandler()
            return
        }

        // Update our flag
        DataSource.getCurrentUserPermissions { success, permissionsBlob ->

            // If it worked, make sure we parse the object
            if (success)
            {
                val mobilePermissionObject = permissionsBlob?.mobileAppUser

                // A missing mobileAppUser object grants the view of other employees' services.
                // Only an explicit viewOtherUsersEnabled value can turn it off.
                if (mobilePermissionObject != null)
                    canSeeOtherEmployeeServices = mobilePermissionObject.viewOtherUsersEnabled
                else
                    canSeeOtherEmployeeServices = true
            }

            // Marked as checked even when the request fails. In that case
            // canSeeOtherEmployeeServices keeps its value, false on first run, and the request is
            // not repeated for this activity instance.
            permissionChecked = true

            // Prepare the menu again so the employee entries follow the flag
            invalidateOptionsMenu()

            // Invoke actual completion handler
            completionHandler()
        }
    }



    /*---------------------------------------------------------------------------------
    |
    |   startProgress
    |
    |   Called when our service are being fetched in a background thread from web service
    |
    ---------------------------------------------------------------------------------*/

    override fun startProgress(showProgress: Boolean, completionHandler: () -> Unit)
    {
        // Disable the menu buttons while busy
        setMenuEnable(false)

        // The menu is disabled even when no progress is shown. The handler then runs at once,
        // without the fade.
        if (!showProgress)
        {
            completionHandler()
            return
        }

        val progressBarHolder: FrameLayout = findViewById<FrameLayout>(R.id.contentProgressBarHolder)

        // Show the progress bar
        progressBarHolder.alpha = 0f
        // Alpha is reset to 0 before showing, so every call fades in from transparent to 0.8, even
        // if a previous run left it at 0.8.
        progressBarHolder.visibility = View.VISIBLE

        // Animate the progress layout
        progressBarHolder.animate().alpha(0.8f).setDuration(shortAnimationDuration.toLong()).setListener(object : Animator.AnimatorListener
        {
            // The work starts only after the progress overlay has faded in.
            override fun onAnimationEnd(animation: Animator?)
            {
                completionHandler()
            }

            override fun onAnimationRepeat(animation: Animator?)
            {

            }

            override fun onAnimationCancel(animation: Animator?)
            {

            }

            override fun onAnimationStart(animation: Animator?)
            {

            }
        })
    }



    /*---------------------------------------------------------------------------------
    |
    |   stopProgress
    |
    |   Called when our service are being fetched in a background thread
    |
    ---------------------------------------------------------------------------------*/
    override fun stopProgress(showProgress: Boolean, completionHandler: () -> Unit)
    {
        // Enable the menu buttons again
        setMenuEnable(true)

        // The menu is re-enabled even when no progress was shown, matching startProgress.
        if (!showProgress)
        {
            completionHandler()
            return
        }

        // Hide the progress bar
        val progressBarHolder: FrameLayout = findViewById<FrameLayout>(R.id.contentProgressBarHolder)
        // Hidden at once with no fade. Alpha stays at 0.8 until the next startProgress resets it.
        progressBarHolder.visibility = View.GONE

        completionHandler()
    }



    /*---------------------------------------------------------------------------------
    |
    |   updateTitleBar
    |
    |   When we start up or change the date range we want to update title and number
    |   of services found for this date range or current date we are viewing.
    |
    ---------------------------------------------------------------------------------*/
    public fun updateTitleBar()
    {
        // Change the title bar to the current date, and the message bar to the day
        // of week and date in the preferred date format

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // Number of services text
        val servicesFoundMessage = findViewById<TextView>(R.id.message)

        // Date text
        val dateTitle = findViewById<TextView>(R.id.textView6)

        // The date format
        val dateFormat = App.preferences.prefDateFormat

        // White is the default. The bad date color applies only outside the unassigned view, and
        // only when the current date is not today. The unassigned title ignores the date.
        var titleFontColor = ContextCompat.getColor(this, R.color.titleBarWhite)

        if (DataSource.viewWhatService == ViewWhatService.unassigned)
        {
            supportActionBar?.title = getString(R.string.title_bar_unassigned)
            toolbar?.setTitleTextColor(ContextCompat.getColor(this, R.color.titleBarWhite))
        }
        else
        {
            // Use the bad date color when not viewing today
            if (!App.currentDate.isToday())
                titleFontColor = ContextCompat.getColor(this, R.color.badDateColor)

            supportActionBar?.title = App.currentDate.getDateAsString(dateFormat)

            toolbar?.setTitleTextColor(titleFontColor)
        }

        // Update date label
        if (DataSource.viewWhatService == ViewWhatService.unassigned || DataSource.viewWhatService == ViewWhatService.unassignedPreferred)
        {
            if (DataSource.viewWhatService == ViewWhatService.unassigned)
                servicesFoundMessage.text = getString(R.string.viewing_unassigned_message)
            else
                servicesFoundMessage.text = getString(R.string.viewing_unassigned_preferred_message)

            var displayString = ""

            // This reads the saved preference, not the candidate, so a range chosen in the drawer
            // shows here only after the drawer has closed. For Week the text reads "<day> <first
            // date> to <day> <last date>".
            if (App.preferences.viewUnassignedTimeRange == UnassignedTimeRange.Week.value)
            {
                displayString = getDayOfWeekAsString(getFirstDayOfTheWeek(App.currentDate)) + " "
                displayString += getFirstDayOfTheWeek(App.currentDate).getDateAsString(dateFormat) + " "
                displayString += getString(R.string.to) + " "
                displayString += getDayOfWeekAsString(getLastDayOfTheWeek(App.currentDate)) + " "
                displayString += getLastDayOfTheWeek(App.currentDate).getDateAsString(dateFormat)
            }
            else if (App.preferences.viewUnassignedTimeRange == UnassignedTimeRange.Month.value)
            {
                displayString = getDayOfWeekAsString(getFirstDayOfTheMonth(App.currentDate)) + " "
                displayString += getFirstDayOfTheMonth(App.currentDate).getDateAsString(dateFormat) + " "
                displayString += getString(R.string.to) + " "
                displayString += getDayOfWeekAsString(getLastDayOfTheMonth(App.currentDate)) + " "
                displayString += getLastDayOfTheMonth(App.currentDate).getDateAsString(dateFormat)
            }
            else
            {
                // Any range value other than Week or Month, including Day, shows a single day.
                displayString = getDayOfWeekAsString(App.currentDate) + " "
                displayString += App.currentDate.getDateAsString(dateFormat)
            }

            dateTitle.text = displayString
        }
        else if (DataSource.viewWhatService == ViewWhatService.assignedToEmployee)
        {
            val messageFormat = getString(R.string.viewing_other_employee_message)
            // The string resource must hold exactly one format argument, which receives the
            // display name.
            val messageWithSubs = String.format(messageFormat, DataSource.otherEmployeeDisplayName)
            servicesFoundMessage.text = messageWithSubs
            dateTitle.text = getDayOfWeekAsString(App.currentDate) + " " + App.currentDate.getDateAsString(dateFormat)
        }
        else
        {
            servicesFoundMessage.text = getString(R.string.viewing_your_services_message)
            dateTitle.text = getDayOfWeekAsString(App.currentDate) + " " + App.currentDate.getDateAsString(dateFormat)
        }
    }



    /*---------------------------------------------------------------------------------
    |
    |   getDayOfWeekAsString
    |
    ---------------------------------------------------------------------------------*/
    private fun getDayOfWeekAsString(forDate: ConserDate): String
    {
        // 1 is Sunday through 6 Friday. Every other value, not only 7, gives Saturday.
        return when (forDate.getDayOfWeekAsInt())
        {
            1 -> getString(R.string.sunday)
            2 -> getString(R.string.monday)
            3 -> getString(R.string.tuesday)
            4 -> getString(R.string.wednesday)
            5 -> getString(R.string.thursday)
            6 -> getString(R.string.friday)
            else -> getString(R.string.saturday)
        }
    }


    /*---------------------------------------------------------------------------------
    |
    |   runOnceADay
    |
    ---------------------------------------------------------------------------------*/
    fun runOnceADay(showProgress: Boolean = true, completionHandler: () -> Unit)
    {
        // Get a handle to the smart reset action
        val action = RunOnceADayPermission(this,showProgress, completionHandler)

        // Call with auto progress
        startProgress(showProgress, action)
    }
}

// reads the hidden show-as-action flags of the menu item by reflection
val MenuItem.showAsAction: Int
    get() {
        // getDeclaredField searches only the runtime class itself, so a subclass lacking this
        // field throws.
        val f: Field = javaClass.getDeclaredField("mShowAsAction")
        f.isAccessible = true
        return f.getInt(this)
    }


/**
 * Defaults to not attaching, as RecyclerView item views must not be attached here.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
