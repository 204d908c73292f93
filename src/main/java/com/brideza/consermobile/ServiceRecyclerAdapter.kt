/*
 * Feeds a RecyclerView with one row per Service and opens ServiceDetailActivity when a row is
 * tapped. On each bind, the adapter passes itself into the holder as ServiceUIState, together with
 * the row's position and the list size. A holder therefore reads the click switch and view mode at
 * tap time, not at bind time. updateData swaps the backing list and redraws every row.
 */
package com.brideza.consermobile

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class ServiceRecyclerAdapter(private var services: ArrayList<Service>) :
        RecyclerView.Adapter<ServiceRecyclerAdapter.ServiceHolder>(),
        ServiceUIState {

    /**
     * Holders read this through isClickEnabled on every tap, so enableClick can turn taps off
     * without rebinding any row.
     */
    var clickEnabled = true
    /**
     * Its value goes to the detail screen as the ViewWhatService intent extra.
     */
    var viewWhatService: ViewWhatService = ViewWhatService.assignedToMe

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceHolder {
        val inflatedView = parent.inflate(R.layout.servicelist_item_row, false)
        return ServiceHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return services.size
    }

    override fun onBindViewHolder(holder: ServiceHolder, position: Int) {
        val itemService = services[position]
        // The index and size let the holder tell, on tap, whether another service follows this
        // one.
        holder.bindService(itemService, this, position, services.size)
    }

    fun enableClick(enabled: Boolean) {
        clickEnabled = enabled
    }

    class ServiceHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private lateinit var service: Service
        private var serviceIndex = 0
        private var serviceCount = 0
        /**
         * Null until the first bind, and onClick returns early while it is null.
         */
        private var serviceUIState: ServiceUIState? = null
        private val view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val serviceDisplayState = serviceUIState ?: return
            if (!serviceDisplayState.isClickEnabled()) {
                return
            }
            val context = itemView.context
            val showServiceDetailIntent = Intent(context, ServiceDetailActivity::class.java)
            showServiceDetailIntent.putExtra("ViewWhatService", serviceDisplayState.viewWhat().value)
            // The flag is true only when a later item exists. With 5 services, index 3 gives 5 >
            // 4, true, and index 4 gives 5 > 5, false.
            DataSource.pushCurrentService(service, serviceCount > serviceIndex + 1)

            context.startActivity(showServiceDetailIntent)
        }

        /**
         * Uses the company if it is non-empty. Otherwise it walks the names and keeps the first
         * entry that yields text, written as last, comma, first, space, middle: last L, first F
         * and empty middle give "L, F". With no profile or no text, it returns an empty string.
         */
        fun getContact(service: Service) : String {
            var contactName = ""
            service.customerObjectID?.profile?.let { profile ->
                if(profile.company.isNotEmpty()) {
                    contactName = profile.company
                } else {
                    profile.names?.let { names ->
                        for (name in names) {
                            if(name.lastName.isNotEmpty()) {
                                contactName = name.lastName
                                if (name.firstName.isNotEmpty() || name.middleName.isNotEmpty()) {
                                    contactName += ", "
                                }
                            }
                            if(name.firstName.isNotEmpty()) {
                                contactName += name.firstName
                                if (name.middleName.isNotEmpty()) {
                                    contactName += " "
                                }
                            }
                            if(name.middleName.isNotEmpty()) {
                                contactName += name.middleName
                            }

                            // Entries that yield nothing leave contactName empty, so each later
                            // entry starts from nothing.
                            if (contactName.isNotEmpty()) {
                                break
                            }
                        }
                    }
                }
            }
            return contactName
        }

        fun bindService(service: Service, serviceUIState: ServiceUIState, serviceIndex: Int, serviceCount: Int) {
            this.service = service
            this.serviceUIState = serviceUIState
            this.serviceIndex = serviceIndex
            this.serviceCount = serviceCount

            // Holders are reused across rows, so both fields are blanked first. Duration is set
            // only when both dates exist.
            view.findViewById<TextView>(R.id.appointmentTime).text = ""
            view.findViewById<TextView>(R.id.appointmentDuration).text = ""
            service.startDate?.let { start ->
                view.findViewById<TextView>(R.id.appointmentTime).text = start.getTimeLocal()
                service.endDate?.let { end ->
                    view.findViewById<TextView>(R.id.appointmentDuration).text =
                            getTimeInterval(start, end)
                }
            }
            view.findViewById<TextView>(R.id.contact).text = getContact(service)
            view.findViewById<TextView>(R.id.action).text = service.action ?: ""
            view.findViewById<TextView>(R.id.address).text = service.eventLocation ?: ""

            // Completed calls get the light blue background and any other status gets white. A
            // null status leaves the background unchanged.
            val stateColor = service.status?.let { state ->
                if(state == ServiceCallState.eCompleted.value) {
                    ContextCompat.getColor(view.context, R.color.lightBlueBackground)
                } else {
                    ContextCompat.getColor(view.context, R.color.whiteBackground)
                }
            }
            if (stateColor != null) {
                view.setBackgroundColor(stateColor)
            }
        }
    }

    fun updateData(newServices: ArrayList<Service>) {
        services = newServices
        // The adapter keeps the passed list itself and rebinds every row.
        notifyDataSetChanged()
    }

    override fun isClickEnabled(): Boolean {
        return clickEnabled
    }

    override fun viewWhat(): ViewWhatService {
        return viewWhatService
    }
}
