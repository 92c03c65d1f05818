package com.dorderio.app.utilities

/**
 * Figures of the team service.
 */
object Service {

    /**
     * Members a workspace holds on the base plan.
     */
    fun baseMemberLimit(): Int = SupportContact.memberLimit
}
