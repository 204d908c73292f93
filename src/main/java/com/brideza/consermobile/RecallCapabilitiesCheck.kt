package com.brideza.consermobile

/**
 * Holds only the handler of a getCapabilitiesCheck call, so the check can be reissued after a 401.
 */
internal class RecallCapabilitiesCheck: () -> Unit
{
    private var completionHandler: (Boolean, AuthorizationAnswer) -> Unit

    /**
     * Creates an instance of Recall for repeating the capabilities check
     */
    public constructor ( completionHandler: (Boolean, AuthorizationAnswer) -> Unit )
    {
        this.completionHandler = completionHandler
    }

    /**
     * Recalls the method getCapabilitiesCheck
     */
    public override fun invoke()
    {
        DataSource.getCapabilitiesCheck(this.completionHandler)
    }
}
