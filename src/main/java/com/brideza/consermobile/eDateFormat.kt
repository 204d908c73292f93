/*
 * Defines the two day/month orderings for displaying dates, each with an integer code.
 */
package com.brideza.consermobile

enum class eDateFormat( val value : Int)
{
    JJMMAAAA (0),//21/08/2012
    MMJJAAAA (1); //08/21/2012

    companion object{
        /**
         * Any value other than 0 or 1 falls back to JJMMAAAA.
         */
        fun toDateFormat(intVal: Int ): eDateFormat{

            var dateFormat = eDateFormat.JJMMAAAA
            when(intVal)
            {
                0 -> dateFormat = eDateFormat.JJMMAAAA
                1 -> dateFormat = eDateFormat.MMJJAAAA
            }
            return (dateFormat)
        }
    }
}
