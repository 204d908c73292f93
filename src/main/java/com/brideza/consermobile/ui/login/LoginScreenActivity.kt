package com.brideza.consermobile.ui.login

import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.brideza.consermobile.App
import com.brideza.consermobile.DataSource
import com.brideza.consermobile.KeychainPasswordItem
import com.brideza.consermobile.LocalStorage
import com.brideza.consermobile.R
import com.brideza.consermobile.getUsername
import com.brideza.consermobile.isStoredCredentials
import com.brideza.consermobile.setPasswordItem

import io.sentry.Sentry
import io.sentry.protocol.User

import kotlinx.coroutines.GlobalScope

/**
 * Signs the user in, stores the credentials and both employee ids, then closes so the screen
 * underneath reloads.
 */
class LoginScreenActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_screen)

        // The last user name is offered again
        findViewById<EditText>(R.id.loginUserName).setText(getUsername())

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            logInClicked()
        }
    }

    // Without credentials Back leaves the app, otherwise the list would show this screen again
    override fun onBackPressed() {
        if (!isStoredCredentials())
            finishAffinity()
        else
            super.onBackPressed()
    }

    private fun logInClicked() {
        val user = findViewById<EditText>(R.id.loginUserName).text.toString().trim()
        val pass = findViewById<EditText>(R.id.loginPassword).text.toString()

        // Both are needed before asking the server
        if (user.isEmpty() || pass.isEmpty()) {
            showError(getString(R.string.message_login_empty)) { }
            return
        }

        DataSource.logIn(user, pass) { success, code ->
            if (success) {
                // Store the credentials and the user, as authenticate() does after its own log in
                setPasswordItem(KeychainPasswordItem(user, pass))
                App.currentUser = user
                val sentryUser = User()
                sentryUser.username = user
                Sentry.setUser(sentryUser)

                // Both employee ids are kept for the next start of the app
                DataSource.getUnassignedEmployee { unassignedFound, message, _ ->
                    LocalStorage.saveCurrentEmployee(GlobalScope, DataSource.employeeID, DataSource.unassignedEmployeeID)
                    if (unassignedFound)
                        finish()
                    else
                        showError(message) { finish() }
                }
            } else {
                // 0 = refused, 1 = employee not found, anything else = no connection
                val message = when (code) {
                    0 -> R.string.message_login_refused
                    1 -> R.string.message_login_employee_not_found
                    else -> R.string.message_login_no_connection
                }
                showError(getString(message)) { }
            }
        }
    }

    private fun showError(message: String, completionHandler: () -> Unit) {
        App.displayDialog(getString(R.string.title_login_error), message, getString(R.string.ok), null, null) {
            completionHandler()
        }
    }
}
