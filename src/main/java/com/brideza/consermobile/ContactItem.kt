/*
 * Pairs one kind of contact field with its text, and defaults to an empty name.
 */
package com.brideza.consermobile

data class ContactItem(
    var mItemType: ContactItemType = ContactItemType.eName,
    var mValue: String = ""
)
