/*
 * Shows contact entries in a RecyclerView, where name rows are plain text and every other row is
 * an underlined phone value that can be tapped. Tapping a non-name row on a device with telephony
 * asks needToShowPermissionDialog whether to explain the phone permission first; if so the holder
 * explains and requests CALL_PHONE, otherwise it opens a Call/SMS dialog. Long-pressing any row
 * offers a context menu that copies its value to the clipboard. Dialogs and permission requests go
 * through ConSerApp.currentActivity, so nothing appears while no activity is current.
 */
package com.brideza.consermobile

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.GlobalScope

class ContactRecyclerAdapter(private var contacts: ArrayList<ContactItem>) : RecyclerView.Adapter<ContactRecyclerAdapter.ContactHolder>() {

    /**
     * Keeps the last bound ContactItem so the click handler and dialog buttons act on the row's
     * current value, not the one the view was created for.
     */
    class ContactHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        var view: View = v
        private var contactItem: ContactItem? = null

        override fun onClick(v: View) {
            // Name rows are not dialable, so taps on them do nothing; an unbound holder has a null
            // contactItem, which does not equal eName and passes.
            if ( contactItem?.mItemType != ContactItemType.eName) {
                val cont = ConSerApp.currentActivity
                // Devices without telephony hardware skip the whole flow, so no permission prompt
                // or dialog appears.
                if ( cont != null && cont.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
                    needToShowPermissionDialog(cont, PERMISSION_PHONE) { needToShow ->
                        if ( needToShow ) {
                            askPhonePermission()
                        }else{
                            displayCallSMSDialog()
                        }
                    }
                }
            }
        }

        init {
            v.setOnClickListener(this)

        }

        /**
         * Both branches set input type and underline, because a recycled view keeps the styling of
         * whichever row it showed before.
         */
        fun bindContact(contact: ContactItem) {
            contactItem = contact
            if (contact.mItemType != ContactItemType.eName) {
                view.findViewById<TextView>(R.id.contactValue).inputType = InputType.TYPE_CLASS_PHONE
                // OR-ing UNDERLINE_TEXT_FLAG adds the underline while keeping any other paint
                // flags already set.
                view.findViewById<TextView>(R.id.contactValue).setPaintFlags(view.findViewById<TextView>(R.id.contactValue).getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            } else {
                // A recycled number row loses its number look
                view.findViewById<TextView>(R.id.contactValue).inputType = InputType.TYPE_NULL
                // AND with the inverted flag clears only the underline bit.
                view.findViewById<TextView>(R.id.contactValue).setPaintFlags(view.findViewById<TextView>(R.id.contactValue).getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())
            }
            view.findViewById<TextView>(R.id.contactValue).text = contact.mValue
        }

        private fun askPhonePermission(){
            val title = view.context.getString(R.string.title_permission_prequired)
            val message = view.context.getString(R.string.permission_phone)
            // CALL_PHONE is requested only after the user confirms this explanation dialog.
            App.displayDialog(title, message, "Ok", null,null ){
                val cont = ConSerApp.currentActivity
                if ( cont != null ) {
                    // The grant or denial comes back through the activity's permission result
                    // callback under PERMISSION_REQUEST_PHONE.
                    ActivityCompat.requestPermissions(
                        cont,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        PERMISSION_REQUEST_PHONE
                    )
                    // Remember that the phone permission rationale has been shown
                    LocalStorage.getPermissions(GlobalScope, defaultPermissions) { lclPermissions ->
                        lclPermissions.showedPhoneRational = 1
                        // The stored permissions are loaded, updated and saved in GlobalScope,
                        // which is not tied to this holder's or the activity's lifecycle.
                        LocalStorage.savePermissions(GlobalScope, lclPermissions) {}
                    }
                }
            }

        }

        private fun displayCallSMSDialog() {
            var canCall = false
            var canSMS = false
            // Both options depend on CALL_PHONE alone; without it the method returns and no dialog
            // is shown.
            if ( ContextCompat.checkSelfPermission(view.context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                canCall = true
                canSMS = true
            }
            if ( canCall || canSMS ) {
                val cont = ConSerApp.currentActivity
                // The dialog is built only when an activity is current; otherwise dialog stays
                // null and show is skipped.
                val dialog = cont?.let{
                    val builder = AlertDialog.Builder(it)
                    builder.setTitle(R.string.title_call_sms)
                    builder.setMessage(R.string.question_call_sms)
                    if ( canCall ) {
                        builder.setPositiveButton(R.string.button_call) { _, _ ->
                            val phoneNr = contactItem?.mValue?.replace("-", "", true)
                            // Hyphens are stripped first, so 555-123-4567 becomes tel:5551234567;
                            // ACTION_CALL dials immediately rather than opening the dialer, which
                            // is why CALL_PHONE is needed.
                            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNr"))
                            view.context.startActivity(intent)
                        }
                        if ( canSMS ){
                            builder.setNeutralButton(R.string.button_sms) { _, _ ->
                                val phoneNr = contactItem?.mValue?.replace("-", "", true)
                                // ACTION_SENDTO with an smsto: URI opens a messaging app addressed
                                // to the same hyphen-free number.
                                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phoneNr"))
                                view.context.startActivity(intent)
                            }
                        }
                    }else {
                        builder.setPositiveButton(R.string.button_sms) { _, _ ->
                            val phoneNr = contactItem?.mValue?.replace("-", "", true)
                            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phoneNr"))
                            view.context.startActivity(intent)
                        }
                    }
                    // Cancel adds no action; AlertDialog dismisses itself after any button click.
                    val negativeClick = { _: DialogInterface, _: Int ->

                    }
                    builder.setNegativeButton(R.string.cancel, negativeClick)

                    builder.create()
                }
                dialog?.show()
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactHolder{
        val view = parent.inflate(R.layout.contactlist_item_row, false)
        return ContactHolder(view)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: ContactHolder, position: Int) {
        val itemContact = contacts[position]
        holder.bindContact(itemContact)

        // The listener is reset on every bind so it captures this position's itemContact;
        // otherwise a recycled view would copy the previous row's value.
        holder.view.setOnCreateContextMenuListener { menu, _, _ ->
            menu.add(
                holder.view.context.getString(R.string.context_copy)
            ).setOnMenuItemClickListener { _ ->
                val clipboard =
                    App.applicationContext
                        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Text from ConSer", itemContact.mValue)
                clipboard.setPrimaryClip(clip)
                // Returning true marks the menu click as handled.
                true
            }
        }
    }
    /**
     * Stores the given list reference and rebinds every visible row, because notifyDataSetChanged
     * reports no specific changes.
     */
    fun updateData(newContact: ArrayList<ContactItem>) {
        contacts = newContact
        notifyDataSetChanged()
    }
}
