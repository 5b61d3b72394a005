// Stand-in for Google Play Billing, which needs the Play Store: every purchase answers unpaid.
package com.android.billingclient.api

object BillingClient {
    /**
     * The real BillingClient has no such call; purchases go through launchBillingFlow and a later
     * listener callback.
     */
    fun purchase(productId: String): Boolean = false
}
