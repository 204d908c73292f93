/*
 * Shows an array of Worksheet records as list rows and opens WorksheetActivity when a row is
 * tapped. onBindViewHolder fills each holder with its worksheet. It also copies the adapter's
 * flags into the holder and passes the adapter itself as the delete delegate. A tap on a row's
 * remove button reaches the adapter's deleteWorksheet, which forwards the row position to
 * parentDeleteWorksheetDelegate. Flags changed on the adapter reach a row only when that row is
 * bound again, for example after updateData.
 */
package com.brideza.consermobile

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class WorksheetRecyclerAdapter(private var worksheets: Array < Worksheet > ): RecyclerView.Adapter<WorksheetRecyclerAdapter.WorksheetHolder>(), DeleteWorksheetDelegate {
    /**
     * Only forwards the position. If no parent delegate is set, the tap does nothing.
     */
    override fun deleteWorksheet(position: Int) {
        parentDeleteWorksheetDelegate?.deleteWorksheet(position)
    }
    /**
     * These four are read at bind time and copied into each holder, so they are not live on rows
     * that are already shown.
     */
    var clickEnabled = true
    var removeButtonVisible = false
    var parentDeleteWorksheetDelegate: DeleteWorksheetDelegate? = null
    var readOnlyActivity = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorksheetHolder {
        val view = parent.inflate(R.layout.worksheetlist_item_row, false)
        return WorksheetHolder(view)
    }

    override fun onBindViewHolder(holder: WorksheetHolder, position: Int) {
        holder.bindWorksheet(worksheets[position])
        // setAttributes stores this position as the holder's viewIndex. The remove button later
        // sends that index to the delete delegate.
        holder.setAttributes(position, clickEnabled, removeButtonVisible, this, readOnlyActivity)
    }

    override fun getItemCount(): Int {
        return worksheets.size
    }

    // given an array of worksheet, replace the worksheets array and the UI updates automatically
    fun updateData(newWorksheet: Array < Worksheet > ) {
        this.worksheets = newWorksheet
        // notifyDataSetChanged rebinds every visible row, which also pushes the current adapter
        // flags into each holder.
        notifyDataSetChanged()
    }

    fun getItems(): Array < Worksheet > {
        // Returns the adapter's own array, not a copy.
        return worksheets
    }

    class WorksheetHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        private var worksheet: Worksheet? = null
        var viewIndex: Int = 0
        var clickEnabled: Boolean = true
        var parentDeleteWorksheetDelegate: DeleteWorksheetDelegate? = null
        var readOnlyActivity: Boolean = false

        init {
            v.setOnClickListener(this)
            // The listener is attached once, when the holder is created. It reads
            // parentDeleteWorksheetDelegate and viewIndex at click time, so it uses whatever the
            // last setAttributes stored.
            v.findViewById<Button>(R.id.removeWorksheetButton).setOnClickListener { parentDeleteWorksheetDelegate?.deleteWorksheet(this.viewIndex) }
        }

        fun setAttributes(index: Int, clickable: Boolean, visible: Boolean, deleteWorksheetDelegate: DeleteWorksheetDelegate, readOnlyActivity: Boolean) {
            this.viewIndex = index
            this.clickEnabled = clickable
            // GONE also removes the button's space from the row layout, not just its image.
            view.findViewById<Button>(R.id.removeWorksheetButton).visibility = if (visible) View.VISIBLE else View.GONE
            this.parentDeleteWorksheetDelegate = deleteWorksheetDelegate
            this.readOnlyActivity = readOnlyActivity
        }

        override fun onClick(v: View) {
            val context = itemView.context
            // The activity opens only when id, name, client and report IDs are all present,
            // otherwise the tap is ignored. A missing version is left to the activity's default.
            if (this.clickEnabled && worksheet != null && worksheet!!._id != null && worksheet!!.name != null && worksheet!!.clientObjectID != null && worksheet!!.reportObjectID != null) {
                val showWorksheetIntent = Intent(context, WorksheetActivity::class.java)
                showWorksheetIntent.putExtra("worksheetID", worksheet!!._id!!)
                // Goes in as a Long extra, matching the activity's getLongExtra("version", 0).
                worksheet!!.version?.let { showWorksheetIntent.putExtra("version", it) }
                showWorksheetIntent.putExtra("clientID", worksheet!!.clientObjectID!!)
                showWorksheetIntent.putExtra("reportID", worksheet!!.reportObjectID!!)
                showWorksheetIntent.putExtra("documentTemplateName", worksheet!!.name!!)
                showWorksheetIntent.putExtra("readOnlyActivity", this.readOnlyActivity)
                context.startActivity(showWorksheetIntent)
            }
        }

        fun bindWorksheet(worksheet: Worksheet) {
            // The user's chosen date format from preferences, used for both date columns.
            val dateFormat = App.preferences.prefDateFormat
            this.worksheet = worksheet

            // Holders are reused across rows, so the texts are cleared first. This stops a
            // worksheet with null fields from showing the previous row's values.
            this.view.findViewById<TextView>(R.id.WSName).text = ""
            this.view.findViewById<TextView>(R.id.worksheetCounter).text = ""
            this.view.findViewById<TextView>(R.id.createdValue).text = ""
            this.view.findViewById<TextView>(R.id.changedValue).text = ""

            if (worksheet.name != null)
                this.view.findViewById<TextView>(R.id.WSName).text = worksheet.name

            if (worksheet.worksheetCounter != null)
                this.view.findViewById<TextView>(R.id.worksheetCounter).text = "# " + worksheet.worksheetCounter

            if (worksheet._creationDate != null)
                // Shows the date in the preferred format, then a space, then the time. Each read
                // of _creationDate parses the stored string again.
                this.view.findViewById<TextView>(R.id.createdValue).text = worksheet._creationDate!!.getDateAsString(dateFormat) + " " + worksheet._creationDate!!.getTimeAsString()

            if (worksheet._lastModificationDate != null)
                this.view.findViewById<TextView>(R.id.changedValue).text = worksheet._lastModificationDate!!.getDateAsString(dateFormat) + " " + worksheet._lastModificationDate!!.getTimeAsString()
        }
    }
}
