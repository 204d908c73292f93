/*
 * Service call states, each with a fixed integer code from 1 to 6.
 */
package com.brideza.consermobile

enum class ServiceCallState(val value:Int){
    eUnconfirmed(1),
    eConfirmed(2),
    eInProgress(3),
    eCompleted(4),
    eTechInTransit(5),
    eWaitingClientCallback(6);
}
