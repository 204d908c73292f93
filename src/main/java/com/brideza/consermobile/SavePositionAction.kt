package com.brideza.consermobile

/*
 * SavePositionAction
 * Runs an HTTP request to upload stored positions.
 */
internal object SavePositionAction : () -> Unit
{
    /*
     * Runs an HTTP request to upload up to 128 stored positions.
     */
    override fun invoke()
    {
        // Takes no arguments so it can be handed on as a plain () -> Unit callback.
        DataSource.uploadPositions(128)
    }
}
