/*
 * Lists the kinds of equipment field, each with a fixed integer code.
 */
package com.brideza.consermobile

/*
** Types of fields
*/
enum class eEquipmentFieldType (val value: Int) {
    eUndefined  (0),

    eLabel      (1),

    eCheckbox   (2),

    eCalendar   (3),

    eNumeric    (4),

    eInput      (5)
}
