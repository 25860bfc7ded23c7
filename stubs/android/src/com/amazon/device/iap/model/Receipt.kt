// Stand-in for the Amazon In-App Purchasing SDK's Receipt (the store is not rebuilt).
package com.amazon.device.iap.model

import java.util.Date

class Receipt(val receiptId: String, val sku: String, val purchaseDate: Date)
