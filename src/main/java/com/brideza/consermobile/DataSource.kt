/*
 * Holds the stored login credentials and the DataSource singleton, which calls the service's REST
 * API through Volley and keeps the in-memory state that screens pass to each other. Each public
 * request method builds a URL from baseURL and serializes any body with Gson. It then passes a
 * response-handler object to one of the private http* helpers, which wrap it in Volley listeners,
 * set a ten-second timeout with no retries and queue the request on VolleySingleton. Results come
 * back asynchronously through the completionHandler lambdas. UpdateServiceResponseHandler and
 * UpdateWorksheetResponseHandler answer a 401 by calling authenticate with their retry object, and
 * authenticate invokes that object only after logging in again from the stored credentials. The
 * push/pop members and the current*List properties are plain shared fields: each push overwrites
 * them and no pop clears them.
 */
package com.brideza.consermobile

import io.sentry.Sentry
import io.sentry.protocol.User
import javax.crypto.BadPaddingException
import android.os.Build
import android.webkit.CookieManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject

/**
 * Key under which the KeychainPasswordItem is kept in App.secureStorage; getPasswordItem,
 * getUsername and setPasswordItem must all use this same key or stored credentials will not be
 * found.
 */
val storedCredentialsKey = "storedCredentials"

/**
 * True only when both the stored user name and the stored password are non-empty. A missing or
 * unreadable entry comes back from getPasswordItem as the empty default, so the result is then
 * false.
 */
fun isStoredCredentials() : Boolean {
    val keychainPasswordItem = getPasswordItem()
    return keychainPasswordItem.userName.isNotEmpty() && keychainPasswordItem.password.isNotEmpty()
}

/**
 * Returns a new KeychainPasswordItem built from the stored one. It returns an item with two empty
 * strings when secureStorage is null, when getObject yields null, or when decryption throws
 * BadPaddingException, so callers test for empty strings instead of null.
 */
fun getPasswordItem(): KeychainPasswordItem {
    val defaultPassword = KeychainPasswordItem("","")
    val nullablePassword:KeychainPasswordItem? = try {
        App.secureStorage?.getObject(storedCredentialsKey, KeychainPasswordItem::class.java)
    } catch (e: BadPaddingException){
        null
    }
    return nullablePassword?.let {
        KeychainPasswordItem(nullablePassword.userName, nullablePassword.password)
    } ?: defaultPassword
}

/**
 * Writes through to secureStorage under storedCredentialsKey; when secureStorage is null the call
 * silently does nothing.
 */
fun setPasswordItem(item:KeychainPasswordItem){
    App.secureStorage?.storeObject(storedCredentialsKey,item)
}

/**
 * Same read path and same BadPaddingException handling as getPasswordItem, but returns only the
 * user name, or an empty string when no readable entry exists.
 */
fun getUsername(): String {
    val nullablePassword:KeychainPasswordItem? = try {
        App.secureStorage?.getObject(storedCredentialsKey, KeychainPasswordItem::class.java)
    } catch (e: BadPaddingException){
        null
    }
     return nullablePassword?.let {
        it.userName
    }?:""
}

/**
 * Logs in with the stored credentials and calls completionHandler only after a successful login.
 * When the user name or password is empty, or the login fails, it shows the login screen and
 * completionHandler never runs, so retry objects passed here are dropped in those cases.
 */
fun authenticate(completionHandler: ()-> Unit) {
    var passwordItem = getPasswordItem()
    // Set before any login attempt, so App.currentUser holds the stored name, possibly empty, even
    // when the login later fails.
    App.currentUser = passwordItem.userName
    if ( passwordItem.userName.isEmpty() || passwordItem.password.isEmpty() )
        App.displayLoginScreen()
    else {
        // Login to the server
        DataSource.logIn( username = passwordItem.userName,
            password = passwordItem.password) { success, statusCode ->
            if (success) {
                // On success the user name is attached to Sentry, so events reported after this
                // point carry that user.
                var user = User()
                user.username = passwordItem.userName
                Sentry.setUser(user)
                // Call completion handler
                completionHandler()
            }
            else {
                // The status code is ignored here; any failed login, whatever its code, sends the
                // user back to the login screen.
                App.displayLoginScreen()
            }
        }
    }
}

/**
 * Singleton holding the HTTP helpers, one wrapper per server endpoint, and app-wide state such as
 * the employee IDs, the current service and the cached file lists. Every request method returns at
 * once and reports later through its completionHandler.
 */
object DataSource {
    /**
     * User-Agent header value sent by UploadJPGObjectRequest: the app name and number, then a
     * space and the http.agent system property when that property is set, or nothing more when it
     * is null.
     */
    var userAgent = "consermobile/1.8.1" + (System.getProperty("http.agent")?.run { " ${this}" }?:"")

    init {
        // To access Cookies
        CookieManager.getInstance().acceptCookie()
    }

    /**
     * Shared body of httpPost and httpPut. verb selects Volley's POST or PUT method, and
     * completionHandler receives a status code and a string from either the response listener or
     * the error listener.
     */
    private fun httpPostOrPut(
        pURL: String,
        body: JSONObject,
        verb: Int,
        completionHandler: (Int, String) -> Unit
    ) {
        // Request a string response from the provided URL.
        val stringRequest = HttpPostOrPutRequest(
            verb, pURL, body, completionHandler,
            verb,
            pURL,
            body,
            HttpPostOrPutResponseListener(completionHandler),
            HttpPostOrPutErrorListener(completionHandler)
        )

        // A 10000 ms timeout, 0 retries and a backoff multiplier of 1.0 mean a slow server fails
        // once after ten seconds and the request is not re-sent. The other http* helpers use the
        // same policy.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                0,
                1.0f
            )
        )

        // Add the request to the RequestQueue.
        ConSerApp.ctx?.run {
            // The request is queued only when ConSerApp.ctx is non-null. Otherwise nothing is sent
            // and completionHandler is never called.
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
        }
    }

    /**
     * Internal rather than private so that UploadPositionsHandler can post positions directly.
     */
    internal fun httpPost(
        pURL: String,
        body: JSONObject,
        completionHandler: (Int, String) -> Unit
    ) {
        httpPostOrPut(
            pURL,
            body,
            Request.Method.POST,
            completionHandler
        )
    }

    /**
     * PUT variant used by updateEquipment and updateWorksheet; it shares every rule of
     * httpPostOrPut.
     */
    private fun httpPut(
        pURL: String,
        body: JSONObject,
        completionHandler: (Int, String) -> Unit
    ) {
        httpPostOrPut(
            pURL,
            body,
            Request.Method.PUT,
            completionHandler
        )
    }

    /**
     * GET with a null body; completionHandler receives the status code and a string from
     * HttpGetSuccessListener or HttpGetErrorListener.
     */
    internal fun httpGet(
        pURL: String,
        completionHandler: (Int, String) -> Unit
    ) {
        // Request a string response from the provided URL.
        val stringRequest = HttpGetRequest(
            pURL,
            completionHandler,
            Request.Method.GET,
            pURL,
            null,
            HttpGetSuccessListener(completionHandler),
            HttpGetErrorListener(completionHandler)
        )

        // Same ten-second, no-retry policy as httpPostOrPut.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                0,
                1.0f
            )
        )

        // Add the request to the RequestQueue.
        ConSerApp.ctx?.run {
            // Same null-context rule as httpPostOrPut: with no ConSerApp.ctx the request is
            // dropped and no callback fires.
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
        }
    }

    /**
     * GET that delivers raw bytes through InputStreamVolleyRequest; getFileObject uses it to
     * download from a complete URL.
     */
    private fun httpGetBinary(
        pURL: String,
        completionHandler: (Int, ByteArray) -> Unit
    ) {
        // Request a binary response from the provided URL.
        val stringRequest = InputStreamVolleyRequest(
            Request.Method.GET,
            pURL,
            HttpGetBinaryResponseListener(completionHandler),
            HttpGetBinaryErrorListener(completionHandler)
        )

        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                0,
                1.0f
            )
        )

        // Add the request to the RequestQueue.
        ConSerApp.ctx?.run {
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
        }
    }

    /**
     * GET used by the list endpoints (services, attachments, equipment, equipment types,
     * worksheets, reports, employees); completionHandler receives the status code and a string.
     */
    private fun httpGetArray(
        pURL: String,
        completionHandler: (Int, String) -> Unit
    ) {
        // Request a string response from the provided URL.
        val stringRequest = HttpGetArrayRequest(
            pURL,
            completionHandler,
            Request.Method.GET,
            pURL,
            null,
            HttpGetArraySuccessListener(completionHandler),
            HttpGetArrayErrorListener(completionHandler)
        )

        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                0,
                1.0f
            )
        )

        // Add the request to the RequestQueue.
        ConSerApp.ctx?.run {
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
        }
    }

    /**
     * DELETE with a null body; completionHandler receives only a status code, with no reply text.
     */
    private fun httpDelete(pURL: String, completionHandler: (Int) -> Unit) {
        // Request a string response from the provided URL.
        val stringRequest = HttpDeleteRequest(
            pURL,
            completionHandler,
            Request.Method.DELETE,
            pURL,
            null,
            HttpDeleteSuccessListener(completionHandler),
            HttpDeleteErrorListener(completionHandler)
        )

        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                0,
                1.0f
            )
        )

        // Add the request to the RequestQueue.
        ConSerApp.ctx?.run {
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
        }
    }

    /**
     * Posts the JPEG bytes as a multipart form to uploadURL.URL, with the form fields taken from
     * uploadURL.params by UploadJPGObjectRequest. uploadURL.URL must be non-null, because the !!
     * throws NullPointerException otherwise.
     */
    internal fun uploadJPGObject(
        uploadURL: UploadURL,
        jpgImage: ByteArray,
        completionHandler: (Int) -> Unit
    ) {
        // Request a string response from the provided URL.
        val stringRequest = UploadJPGObjectRequest(
            uploadURL,
            jpgImage,
            completionHandler,
            Request.Method.POST,
            uploadURL.URL!!,
            UploadJPGObjectResponseListener(completionHandler),
            UploadJPGObjectErrorListener(completionHandler)
        )

        // 1000 * 10 gives 10000 ms, the same timeout and zero retries as the other helpers.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(1000 * 10, 0, 1.0f))

        // Add the request to the RequestQueue.
        ConSerApp.ctx?.run {
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
        }
    }



    /**
     * Prefix for every endpoint URL built in this object and in UploadPositionsHandler.
     * getFileObject is the exception, because it uses its URL as given. Since baseURL is a var,
     * assigning it redirects all later requests.
     */
    var baseURL = "https://service.example"

    /**
     * Chooses whose services getServiceList fetches and whether getCurrentDateSpan widens the day
     * range; it starts as assignedToMe.
     */
    var viewWhatService: ViewWhatService = ViewWhatService.assignedToMe

    /**
     * Posts the user name and password as a JSON object to /login.html. LogInResponseHandler
     * receives the reply together with completionHandler.
     */
    fun logIn(username: String, password: String, completionHandler: (Boolean, Int) -> Unit) {
        // Only the login form is posted here. The current-employee URL is handed to
        // LogInResponseHandler, not requested here.
        val loginURL = baseURL + "/login.html"
        val currentEmployeeURL = baseURL + "/api/v1/employees/current"

        val gson = Gson()
        val requestValues = JSONObject().apply {
            put("username", username)
            put("password", password)
        }

        httpPost(
            loginURL, requestValues,
            LogInResponseHandler(gson, currentEmployeeURL, completionHandler)
        )
    }

    /**
     * Plain GET on /logout; the reply and completionHandler go to LogOutResponseHandler.
     */
    fun logOut(completionHandler: (Boolean) -> Unit) {
        httpGet(
            baseURL + "/logout",
            LogOutResponseHandler(completionHandler)
        )
    }

    /**
     * Posts the platform name, the OS SDK level and the app number to the mobile check endpoint.
     * For example, a device with SDK_INT 33 sends "33". completionHandler receives a success flag
     * and an AuthorizationAnswer.
     */
    fun getCapabilitiesCheck(completionHandler: (Boolean, AuthorizationAnswer) -> Unit) {
        val urlString = baseURL + "/api/v1/mobile/check"
        val requestValues = CurrentAppVersion(
            "Android",
            Build.VERSION.SDK_INT.toString(),
            "1.8.1"
        )

        val gson = Gson()
        // Gson turns CurrentAppVersion into a string, and JSONObject re-parses that string because
        // the http helpers only accept a JSONObject body.
        httpPost(
            urlString,
            JSONObject(
                gson.toJson(
                    requestValues,
                    CurrentAppVersion::class.java
                )
            ),
            GetCapabilitiesCheckResponse(
                gson,
                RecallCapabilitiesCheck(completionHandler),
                completionHandler
            )
        )
    }

    /**
     * ID of the signed-in employee. getServiceList uses it for assignedToMe and for the preferred
     * filter, savePosition stores nothing while it is empty, and UploadPositionsHandler uploads
     * only positions recorded under it.
     */
    var employeeID: String = ""
    /**
     * Employee ID whose services form the two unassigned views in getServiceList.
     */
    var unassignedEmployeeID: String = ""
    /**
     * Employee ID whose services getServiceList lists when viewWhatService is assignedToEmployee.
     */
    var otherEmployeeID: String = ""
    var otherEmployeeDisplayName: String = ""

    /**
     * GET on the unassigned-employee endpoint; UnassignedEmployeeHandler receives the reply and
     * completionHandler.
     */
    fun getUnassignedEmployee(completionHandler: (Boolean, String, Int) -> Unit) {
        val urlString = baseURL + "/api/v1/employees/unassigned"

        val gson = Gson()
        httpGet(
            urlString,
            UnassignedEmployeeHandler(gson, completionHandler)
        )
    }

    fun getCurrentUserPermissions(completionHandler: (Boolean, UserPermissions?) -> Unit) {
        val urlString = baseURL + "/api/v1/users/current/permissions"

        // Starting value handed to the response handler: mobile-app permission false.
        var userPermissions: UserPermissions? =
            UserPermissions(MobileAppUserPermissions(false))

        val gson = Gson()
        httpGet(
            urlString,
            GetCurrentUserPermissionsResponse(
                userPermissions,
                gson,
                GetCurrentUserPermissionsRecall(completionHandler),
                completionHandler
            )
        )
    }

    /**
     * Alias for worksheetListForCurrentService. Reading or assigning either name touches the same
     * array, so the two never differ.
     */
    var currentServiceWorksheetList: Array<Worksheet>
        get() = worksheetListForCurrentService
        set(newWorksheetList: Array<Worksheet>) {
            worksheetListForCurrentService = newWorksheetList
        }

    var worksheetListForCurrentService: Array<Worksheet> = arrayOf()


    /**
     * Alias for fileListForCurrentService, sharing the same array.
     */
    var currentServiceFileList: Array<FileEntry>
        get() = fileListForCurrentService
        set(newFileList) {
            fileListForCurrentService = newFileList
        }

    var fileListForCurrentService: Array<FileEntry> = arrayOf()


    /**
     * Alias for fileListForCurrentClient, sharing the same array.
     */
    var currentClientFileList: Array<FileEntry>
        get() = fileListForCurrentClient
        set(newFileList) {
            fileListForCurrentClient = newFileList
        }

    var fileListForCurrentClient: Array<FileEntry> = arrayOf()


    /**
     * Alias for fileListForCurrentEquipment, sharing the same array.
     */
    var currentEquipmentFileList: Array<FileEntry>
        get() = fileListForCurrentEquipment
        set(newFileList) {
            fileListForCurrentEquipment = newFileList
        }

    var fileListForCurrentEquipment: Array<FileEntry> = arrayOf()


    /**
     * Fetches every service of a client from getBeginningOfTime to getEndOfTime. Only the day part
     * (first) of each getJSONDayAndOffset pair goes into the URL, and no timeshift or now
     * parameter is sent.
     */
    fun getServiceHistory(clientID: String, completionHandler: (Boolean, ArrayList<Service?>?) -> Unit) {
        val beginningDayAndOffset = getJSONDayAndOffset(getBeginningOfTime())
        val from = beginningDayAndOffset.first
        val endDayAndOffset = getJSONDayAndOffset(getEndOfTime())
        val to = endDayAndOffset.first

        var serviceList: ArrayList<Service?>? = arrayListOf()

        // The Gson handed to the handler uses serviceDeserializer for Service instead of Gson's
        // default field mapping.
        val gson = GsonBuilder().registerTypeAdapter(Service::class.java, serviceDeserializer).create()

        val urlString = baseURL + "/api/v1/services/?query=client&id=${clientID}&from=${from}&to=${to}&" +
                "pc=true&fp=true&preventProxyServiceCreation=true"

        httpGetArray(
            urlString, ServiceHistoryHandler(
                serviceList,
                gson,
                ServiceHistoryRecall(clientID, completionHandler),
                completionHandler
            )
        )
    }

    /**
     * Turns a date into the from, to and timeShift values for getServiceList. For any view other
     * than unassigned and unassignedPreferred, from and to are both the date's own day. For the
     * two unassigned views, the range becomes the week or the month holding the date, per
     * App.preferences.viewUnassignedTimeRange. timeShift is always the offset half of the given
     * date's pair, even when from and to come from other days.
     */
    fun getCurrentDateSpan(date: ConserDate): DateSpan {
        val dayAndOffset = getJSONDayAndOffset(date)
        val fromThisDate = dayAndOffset.first

        val from: String
        val to: String

        from = fromThisDate
        to = fromThisDate

        // Unassigned views span a week or a month, depending on the preferences
        return if (viewWhatService == ViewWhatService.unassigned ||
            viewWhatService == ViewWhatService.unassignedPreferred
        ) {

            if (App.preferences.viewUnassignedTimeRange == UnassignedTimeRange.Week.value) {
                val firstDayAndOffset = getJSONDayAndOffset(getFirstDayOfTheWeek(date))
                // These from and to shadow the outer ones, which still hold the single day used by
                // the fallback branches.
                val from = firstDayAndOffset.first
                val lastDayAndOffset = getJSONDayAndOffset(getLastDayOfTheWeek(date))
                val to = lastDayAndOffset.first
                DateSpan(from, to, dayAndOffset.second)
            } else if (App.preferences.viewUnassignedTimeRange == UnassignedTimeRange.Month.value) {
                // With the Month preference, from is the first day of the date's month and to is
                // the last day of that month.
                val firstDayAndOffset = getJSONDayAndOffset(getFirstDayOfTheMonth(date))
                val from = firstDayAndOffset.first
                val lastDayAndOffset = getJSONDayAndOffset(getLastDayOfTheMonth(date))
                val to = lastDayAndOffset.first
                DateSpan(from, to, dayAndOffset.second)
            } else {
                // A stored preference matching neither Week nor Month falls back to the single
                // day.
                DateSpan(from, to, dayAndOffset.second)
            }
        } else {
            DateSpan(from, to, dayAndOffset.second)
        }
    }

    /**
     * Queries the services of the employee chosen by viewWhatService between from and to. It also
     * sends timeShift and today's day string as now.
     */
    fun getServiceList(from: String, to: String, timeShift: String, completionHandler: (Boolean, ArrayList<Service?>?) -> Unit) {
        val nowDayAndOffset = getJSONDayAndOffset(ConserDate())
        val nowString = nowDayAndOffset.first

        var serviceList: ArrayList<Service?>? = arrayListOf()

        val gson = GsonBuilder().registerTypeAdapter(Service::class.java, serviceDeserializer).create()

        // This local employeeID shadows the property, which is why the signed-in employee's ID is
        // written as DataSource.employeeID below.
        var employeeID: String = ""
        var preferredFilter: String = ""
        when(viewWhatService) {
            ViewWhatService.unassigned -> {
                employeeID = unassignedEmployeeID
            }
            // Lists the unassigned employee's services and adds filterPreferedEmployeeID set to
            // the signed-in employee's ID.
            ViewWhatService.unassignedPreferred -> {
                employeeID = unassignedEmployeeID
                preferredFilter = "&filterPreferedEmployeeID=${DataSource.employeeID}"
            }
            ViewWhatService.assignedToMe -> {
                employeeID = DataSource.employeeID
            }
            ViewWhatService.assignedToEmployee -> {
                employeeID = otherEmployeeID
            }
            // Needed by Kotlin's (non exhaustive) when()
            else -> { }
        }

        // Example: unassignedPreferred with employeeID E1 and unassignedEmployeeID U1 yields
        // ...?query=employee&id=U1&from=…&to=…&pc=true&timeshift=…&now=…&fp=true&filterPreferedEmployeeID=E1.
        // A view value not matched above sends an empty id.
        val urlString = baseURL + "/api/v1/services/?query=employee&id=${employeeID}&from=${from}&to=${to}&pc=true&" +
                "timeshift=${timeShift}&now=${nowString}&fp=true${preferredFilter}"

        httpGetArray(
            urlString, ServiceListHandler(
                serviceList,
                gson,
                ServiceListRequest(from ,to ,timeShift, completionHandler),
                completionHandler
            )
        )
    }

    /**
     * Fetches one service by ID. The empty Service() and the custom Gson are handed to
     * ServiceByIdResponse along with a retry object built from _id.
     */
    fun getServiceByID(_id: String, completionHandler: (Boolean, Service?) -> Unit) {
        val urlString = baseURL + "/api/v1/services/${_id}?pc=true"

        var service: Service? = Service()

        val gson = GsonBuilder().registerTypeAdapter(Service::class.java, serviceDeserializer).create()

        httpGet(
            urlString, ServiceByIdResponse(
                service,
                gson,
                ServiceByIdRecall(_id, completionHandler),
                completionHandler
            )
        )
    }

    /**
     * Sends only the fields a status change needs: a fresh Service with ID, status, DHTMLXStatus
     * "updated" and version 1. The URL always carries fo=true, the flag that updateService adds
     * only when force is set.
     */
    fun setServiceStatus(status: ServiceCallState, serviceID: Long, completionHandler: (Boolean) -> Unit) {
        val urlString = "${baseURL}/api/v1/services/?editing=true&bc=true&fo=true&jr=true"

        val service = Service()
        val gson = Gson()

        val setServiceStatusCallback = SetServiceStatusRetry(status, serviceID, completionHandler)
        service.DHTMLXStatus = "updated"
        service.version = 1L

        service.ID = serviceID
        service.status = status.value

        // The location is read once so every branch uses the same string. For eInProgress,
        // eCompleted and eTechInTransit, a new ConserDate() and this location fill the matching
        // real start, end or transit fields. Any other state sends no time or location.
        val lastLocationAsString = App.locationHandler.lastLocationAsString
        when(status) {
            ServiceCallState.eInProgress -> {
                service.realStartDate = ConserDate()
                service.realStartDateGeocode = lastLocationAsString
            }
            ServiceCallState.eCompleted -> {
                service.realEndDate = ConserDate()
                service.realEndDateGeocode = lastLocationAsString
            }
            ServiceCallState.eTechInTransit -> {
                service.realTransitStartDate = ConserDate()
                service.realTransitStartGeocode = lastLocationAsString
            }
            else -> {
            }
        }

        httpPost(urlString, JSONObject(gson.toJson(service, Service::class.java)),
            SetServiceStatusResponseHandler(setServiceStatusCallback, completionHandler))
    }

    /**
     * Reassigns a service to employeeID by sending a sparse Service through updateService with
     * force true, so completionHandler follows UpdateServiceResponseHandler's status rules.
     */
    fun setServiceAssignation(employeeID: String, serviceID: Long, completionHandler: (Boolean, Int) -> Unit) {
        val service = Service()
        service.ID = serviceID
        service.DHTMLXStatus = "updated"
        service.version = 1L
        service.employeeObjectID = employeeID

        updateService(service, true, completionHandler);
    }

    /**
     * Posts the whole service as JSON, and force appends &fo=true to the query.
     * UpdateServiceResponseHandler treats 200 as success. On 401 it passes the UpdateServiceRetry
     * to authenticate, which runs the retry only after a successful re-login, and
     * completionHandler is not called for that 401.
     */
    fun updateService(service: Service, force: Boolean, completionHandler: (Boolean, Int) -> Unit) {
        val urlString =  "${baseURL}/api/v1/services/?editing=true&bc=true&jr=true"

        val gson = Gson()
        val forceSuffix = if (force) "&fo=true" else ""

        val callback = UpdateServiceRetry(service, force, completionHandler)
        httpPost(urlString+forceSuffix, JSONObject(gson.toJson(service, Service::class.java)),
            UpdateServiceResponseHandler(callback, completionHandler))
    }

    var currentService: Service? = null
    var moreServiceAfter: Boolean = false

    fun pushCurrentService(service: Service?, hasMoreServiceAfter: Boolean) {
        currentService = service
        moreServiceAfter = hasMoreServiceAfter
    }

    /**
     * Replaces only the service; moreServiceAfter keeps the value from the last push.
     */
    fun updateCurrentServiceWithEdits(service: Service) {
        currentService = service
    }

    /**
     * Reads without clearing, so repeated pops return the same pair until the next
     * pushCurrentService.
     */
    fun popCurrentService(): Pair<Service?, Boolean> {
        return Pair(currentService, moreServiceAfter)
    }


    var openNextService: Boolean = false
    var setInTransitState: Boolean = false

    fun setOpenNextService(doOpen: Boolean, setInTransit: Boolean) {
        this.openNextService = doOpen
        this.setInTransitState = setInTransit
    }

    /**
     * Returns the flags from the last setOpenNextService; they stay set until that method is
     * called again.
     */
    fun getNextServiceToOpen() : Pair<Boolean, Boolean> {
        return Pair(openNextService, setInTransitState)
    }


    var currentEquipment: Equipment? = null
    var currentEquipmentType: EquipmentType? = null

    fun pushCurrentEquipment(equipment: Equipment?, equipmentType: EquipmentType?) {
        currentEquipment = equipment
        currentEquipmentType = equipmentType
    }

    /**
     * Returns the pair last pushed and does not clear it.
     */
    fun popCurrentEquipment(): Pair<Equipment?, EquipmentType?> {
        return Pair(currentEquipment, currentEquipmentType)
    }



    /**
     * Null until pushWorksheetRequiredFieldsValue is first called; each call overwrites it.
     */
    var worksheetRequiredFieldsValue: String? = null

    fun pushWorksheetRequiredFieldsValue(requiredFieldsValue: String?) {
        worksheetRequiredFieldsValue = requiredFieldsValue
    }




    /**
     * Lists the files attached to objectID. The handler starts from an empty array and receives a
     * retry object built from objectID.
     */
    fun getAttachmentsFor(objectID: String, completionHandler: (Boolean, Array<FileEntry>?) -> Unit) {
        val urlString = "${baseURL}/api/v1/files?objectId=${objectID}"

        var fileEntryArray: Array<FileEntry>? = arrayOf()

        val gson = Gson()

        httpGetArray(
            urlString, GetAttachmentsForResponse(
                fileEntryArray,
                gson,
                RecallGetAttachmentsForService(objectID, completionHandler),
                completionHandler
            )
        )
    }

    /**
     * Asks the server for a download URL for fileID on objectID with forceAttachment=false. The
     * handler starts from an empty string and reports the URL to completionHandler.
     */
    fun getAttachmentsURLFor(objectID: String, fileID: String, completionHandler: (Boolean, String?) -> Unit) {
        val urlString = "${baseURL}/api/v1/files/download/url?file=${fileID}&objectId=${objectID}&forceAttachment=false"

        var downloadURLString: String? = ""

        val gson = Gson()

        httpGet(
            urlString, GetAttachmentsURLForResponse(
                gson,
                downloadURLString,
                RecallGetAttachmentsURLFor(objectID, fileID, completionHandler),
                completionHandler
            )
        )
    }

    /**
     * Downloads canonicalURL as bytes. Unlike every other call here, the URL is used exactly as
     * given and is not prefixed with baseURL.
     */
    fun getFileObject(canonicalURL: String, completionHandler: (Boolean, ByteArray?) -> Unit) {
        val canonicalDownloadURLString: String = canonicalURL

        var downloadedFile: ByteArray? = byteArrayOf()

        httpGetBinary(
            canonicalDownloadURLString, FileObjectResponse(
                downloadedFile,
                FileObjectRecall(canonicalURL, completionHandler),
                completionHandler
            )
        )
    }

    /**
     * Deletes the file named fileName from object ID by HTTP DELETE. completionHandler receives a
     * success flag and a nullable status code.
     */
    fun deleteAttachment(fileName: String, ID: String, completionHandler: (Boolean, Int?) -> Unit) {
        val urlString = "${baseURL}/api/v1/files/${fileName}?objectId=${ID}&jr=true"

        val deleteAttachmentCallback = RecallDeleteAttachments(fileName, ID, completionHandler)

        httpDelete(urlString, DeleteAttachmentResponse(deleteAttachmentCallback, completionHandler))
    }

    /**
     * Fetches an UploadURL for a new file; the code here reads its URL, params and fileGUID. null
     * is the handler's starting value.
     */
    fun getAttachmentUploadURL(completionHandler: (Boolean, UploadURL?) -> Unit) {
        val urlString = "${baseURL}/api/v1/files/upload/url"

        var attachmentUploadURL: UploadURL? = null

        val gson = Gson()

        val getAttachmentUploadURLCallback =
            RecallGetAttachmentUploadURL(completionHandler)

        httpGet(
            urlString, GetAttachmentUploadURLResponse(
                attachmentUploadURL,
                gson,
                getAttachmentUploadURLCallback,
                completionHandler
            )
        )
    }

    /**
     * Runs a three-step upload. getAttachmentUploadURL comes first. UploadAttachmentHandler then
     * reads fileDir/fileName and posts it with uploadJPGObject. Last, confirmFileUpload registers
     * the file's GUID on object ID. completionHandler receives false if either of the first two
     * steps fails, and otherwise the confirmation's result.
     */
    fun uploadAttachment(
        fileDir: File,
        fileName: String,
        ID: String,
        confirmation: FileUploadConfirmation,
        completionHandler: (Boolean) -> Unit
    ) {
        getAttachmentUploadURL(
            UploadAttachmentHandler(
                fileDir,
                fileName,
                confirmation,
                ID,
                completionHandler
            )
        )
    }

    /**
     * Posts the confirmation as the JSON body, with targetID as objectId, fileID as fileGUID and
     * unique=true in the query.
     */
    fun confirmFileUpload(confirmation: FileUploadConfirmation, targetID: String, fileID: String, completionHandler: (Boolean) -> Unit) {
        val urlString = "${baseURL}/api/v1/files/upload/confirm?objectId=${targetID}&fileGUID=${fileID}&unique=true"

        val gson = Gson()

        val confirmFileUploadCallback = RecallConfirmFileUpload(confirmation, targetID, fileID,
            completionHandler)

        httpPost(urlString, JSONObject(gson.toJson(confirmation, FileUploadConfirmation::class.java)),
            ConfirmFileUploadResponse(confirmFileUploadCallback, completionHandler))
    }




    /**
     * Stores a position locally instead of sending it; uploadPositions sends stored positions
     * later in batches. Nothing is stored while employeeID is still empty.
     */
    fun savePosition(longitude: Double, latitude: Double) {
        if (employeeID.length > 0) {
            with(LocalStorage) {
                // GlobalScope ties the write to the process rather than to a screen, so leaving a
                // screen does not cancel it.
                savePosition(GlobalScope, employeeID, longitude, latitude, SavePositionAction)
            }
        }
    }

    /**
     * Starts the upload loop. LocalStorage fetches positions using batchSize, and
     * UploadPositionsHandler posts them, deletes them and calls this method again. The loop ends
     * when an empty batch arrives or a post does not return 200.
     */
    internal fun uploadPositions(batchSize: Int) {
        with(LocalStorage) {
            getPositions(GlobalScope, batchSize, UploadPositionsHandler(batchSize))
        }
    }




    /**
     * Lists a customer's equipment; the query sends incdeleted=false and asstr=false.
     */
    fun getEquipmentListForClient(customerObjectID: String, completionHandler: (Boolean, Array<Equipment?>?) -> Unit) {
        val urlString = baseURL + "/api/v1/equipments/?id=${customerObjectID}&incdeleted=false&asstr=false"
        
        var equipmentList: Array<Equipment?>? = emptyArray()

        val gson = Gson()

        httpGetArray(
            urlString, EquipmentListForClientResponse(
                equipmentList,
                gson,
                EquipmentListForClientRecall(customerObjectID, completionHandler),
                completionHandler
            )
        )
    }

    /**
     * Sets DHTMLXStatus to "updated" on the caller's own equipment object, so the change remains
     * after the call, and then PUTs it. UpdateEquipmentRetry keeps the arguments for a retry.
     */
    fun updateEquipment(equipment: Equipment, completionHandler: (Boolean, Int) -> Unit) {
        val urlString = "${baseURL}/api/v1/equipments/?editing=true&io=true&jr=true"

        val gson = Gson()

        val updateEquipmentCallback = UpdateEquipmentRetry(equipment, completionHandler)
        equipment.DHTMLXStatus = "updated"

        httpPut(urlString, JSONObject(gson.toJson(equipment, Equipment::class.java)),
            UpdateEquipmentResponseHandler(updateEquipmentCallback, completionHandler))
    }

    fun getEquipmentTypeListFor(equipmentTypeIDs: Array<String>, completionHandler: (Boolean, Array<EquipmentType?>?) -> Unit) {
        val urlString = "${baseURL}/api/v1/equipments_type/withids/"

        var equipmentTypeList: Array<EquipmentType?>? = arrayOf()

        val gson = Gson()

        var ids: String = ""
        // Joins the IDs with commas into the path. For example, ["a","b","c"] gives
        // .../withids/a,b,c?asstr=false, and an empty array gives .../withids/?asstr=false.
        for ((idx, id) in equipmentTypeIDs.withIndex()) {
            if (idx > 0) {
                ids += ","
            }
            ids += id
        }
        val suffix = "${ids}?asstr=false"

        val getEquipmentTypesCallback = EquipmentTypeListForRecall(equipmentTypeIDs, completionHandler)

        httpGetArray(urlString+suffix, EquipmentTypeListForResponse(equipmentTypeList, gson, getEquipmentTypesCallback, completionHandler))
    }



    /**
     * GETs the assignable employees; completionHandler receives only a success flag.
     */
    fun updateEmployeesCache(completionHandler: (Boolean) -> Unit) {
        val urlString = "${baseURL}/api/v1/employees/assignable"

        val gson = Gson()

        val updateEmployeesCacheCallback = UpdateEmployeesCacheRetry(completionHandler)

        httpGetArray(
            urlString,
            UpdateEmployeesCacheResponseHandler(
                gson,
                updateEmployeesCacheCallback,
                completionHandler
            )
        )
    }



    /**
     * Lists the worksheets of the given ID using query=service.
     */
    fun getWorksheetsForService(customerObjectID: String, completionHandler: (Boolean, Array<Worksheet?>?) -> Unit) {
        val urlString = "$baseURL/api/v1/worksheet/?query=service&id=${customerObjectID}"

        var worksheetList: Array<Worksheet?>? = arrayOf()

        val gson = Gson()

        httpGetArray(urlString, WorksheetsForServiceHandler(worksheetList, gson,
            WorksheetsForServiceRequest(customerObjectID, completionHandler), completionHandler))
    }


    /**
     * Fetches one worksheet; an empty Worksheet() is the handler's starting value.
     */
    fun getWorksheet(worksheetID: String, completionHandler: (Boolean, Worksheet?) -> Unit) {
        val urlString = "$baseURL/api/v1/worksheet/${worksheetID}"

        var worksheet: Worksheet? = Worksheet()

        val gson = Gson()

        httpGet(urlString, WorksheetHandler(worksheet, gson, WorksheetRequest(worksheetID,
            completionHandler), completionHandler))
    }


    /**
     * PUTs the worksheet in its string form with asstr=true, appending &fo=true when force is set.
     * UpdateWorksheetResponseHandler decides which status codes reach completionHandler.
     */
    fun updateWorksheet(worksheet: WorksheetAsString, force: Boolean, completionHandler: (Boolean, Int) -> Unit) {
        val urlString =  "${baseURL}/api/v1/worksheet?asstr=true"

        val gson = Gson()
        val forceSuffix = if (force) "&fo=true" else ""

        val callback = UpdateWorksheetRetry(worksheet, force, completionHandler)
        httpPut(urlString+forceSuffix, JSONObject(gson.toJson(worksheet, WorksheetAsString::class.java)),
            UpdateWorksheetResponseHandler(callback, completionHandler))
    }


    /**
     * POSTs a worksheet as JSON to the collection URL, with a SaveWorksheetRetry kept for a retry.
     */
    fun saveWorksheet(worksheet: Worksheet, completionHandler: (Boolean, Int) -> Unit) {
        val urlString =  "${baseURL}/api/v1/worksheet/"

        val gson = Gson()

        val callback = SaveWorksheetRetry(worksheet, completionHandler)
        httpPost(urlString, JSONObject(gson.toJson(worksheet, Worksheet::class.java)),
            SaveWorksheetResponseHandler(callback, completionHandler))
    }


    /**
     * Deletes a worksheet by ID with HTTP DELETE, with a retry object built from the ID.
     */
    fun deleteWorksheet(worksheetID: String, completionHandler: (Boolean) -> Unit) {
        val urlString = "${baseURL}/api/v1/worksheet/${worksheetID}"

        val deleteWorksheetCallback = RecallDeleteWorksheet(worksheetID, completionHandler)

        httpDelete(urlString, DeleteWorksheetResponse(deleteWorksheetCallback, completionHandler))
    }



    /**
     * Lists report models of the given type for print media, using reportType.value in the query.
     */
    fun getReportModelList(reportType: ReportType, completionHandler: (Boolean, Array<Report?>?) -> Unit) {
        val urlString = "${baseURL}/api/v1/reports/?mediaType=mediaTypePrint&reportType=${reportType.value}"

        var modelList: Array<Report?>? = arrayOf()

        val gson = Gson()

        val getReportModelListCallback =
            ReportModelListRecall(reportType, completionHandler)

        httpGetArray(urlString, ReportModelListResponse(modelList, gson,
            getReportModelListCallback, completionHandler))
    }



}
