package com.brideza.consermobile

/*
 * UpdateEquipmentRetry
 * Runs an HTTP request to update custom equipment data.
 *
 * @param equipment Updated custom equipment.
 * @param completionHandler An HTTP completionHandler.
 * @property equipment Updated custom equipment.
 * @property completionHandler An HTTP completionHandler.
 */
class UpdateEquipmentRetry(
    private val equipment: Equipment,
    private val completionHandler: (Boolean, Int) -> Unit
) : () -> Unit
{
    /*
     * Runs an HTTP request to update custom equipment data.
     */
    override fun invoke()
    {
        // Resends the same equipment with the original handler, so a retry reports back to the
        // first caller.
        DataSource.updateEquipment(this.equipment, this.completionHandler)
    }
}
