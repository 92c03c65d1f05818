/*
 * Three TestKey objects grouped under button, each reached by qualified path.
 */
package com.dorderio.app.utilities.test

object pdfShowcase {
    object button {
        object goToPdfEditor : TestKey()
        object claimFreeTrial : TestKey()
        object learnMore : TestKey()
    }
}
