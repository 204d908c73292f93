package com.brideza.consermobile

import io.sentry.Sentry
import io.sentry.protocol.User
import javax.crypto.BadPaddingException

val storedCredentialsKey = "storedCredentials"

fun isStoredCredentials() : Boolean {
    val keychainPasswordItem = getPasswordItem()
    // Both a user name and a password must be stored; if either is empty, there are no
    // credentials.
    return keychainPasswordItem.userName.isNotEmpty() && keychainPasswordItem.password.isNotEmpty()
}

fun getPasswordItem(): KeychainPasswordItem {
    val defaultPassword = KeychainPasswordItem("","")
    // A BadPaddingException while reading, or a null secureStorage, yields empty credentials
    // instead of throwing.
    val nullablePassword:KeychainPasswordItem? = try {
        App.secureStorage?.getObject(storedCredentialsKey, KeychainPasswordItem::class.java)
    } catch (e: BadPaddingException){
        null
    }
    return nullablePassword?.let {
        KeychainPasswordItem(nullablePassword.userName, nullablePassword.password)
    } ?: defaultPassword
}

fun setPasswordItem(item:KeychainPasswordItem){
    App.secureStorage?.storeObject(storedCredentialsKey,item)
}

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

fun authenticate(completionHandler: ()-> Unit) {
    var passwordItem = getPasswordItem()
    // currentUser is set before logging in, even if no user name is stored or the login then
    // fails.
    App.currentUser = passwordItem.userName
    // With missing credentials the login screen is shown and completionHandler never runs.
    if ( passwordItem.userName.isEmpty() || passwordItem.password.isEmpty() )
        App.displayLoginScreen()
    else {
        // Login to the server
        DataSource.logIn( username = passwordItem.userName,
            password = passwordItem.password) { success, statusCode ->
            if (success) {
                var user = User()
                user.username = passwordItem.userName
                // The Sentry user is set only after a successful login.
                Sentry.setUser(user)
                // Call completion handler
                completionHandler()
            }
            else {
                // A failed login shows the login screen, and completionHandler is not called.
                App.displayLoginScreen()
            }
        }
    }
}
