// Stand-in for the Amazon In-App Purchasing SDK's Product (the store is not rebuilt).
package com.amazon.device.iap.model

class Product(val sku: String, val price: String)
