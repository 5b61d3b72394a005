/*
 * A one-screen store whose offer text and product name, "vip" or "coins", both follow the is_sub
 * extra, which is false when absent.
 */
package com.belledor.tikget.ui.store

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.belledor.tikget.R

/** Sells VIP when opened with is_sub, else coin packs; an unpaid purchase changes nothing and says so. */
class StoreActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        val isSub = intent.getBooleanExtra("is_sub", false)
        findViewById<TextView>(R.id.tvOffer).setText(if (isSub) R.string.store_vip else R.string.store_coins)
        findViewById<Button>(R.id.btnBuy).setOnClickListener {
            // Only a false result shows a toast; this screen writes no coins or VIP state itself,
            // which theStoreAnswersUnpaid checks.
            if (!BillingClient.purchase(if (isSub) "vip" else "coins")) {
                Toast.makeText(this, R.string.purchase_unpaid, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
