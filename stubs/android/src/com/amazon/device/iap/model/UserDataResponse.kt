// Stand-in for the Amazon In-App Purchasing SDK's UserDataResponse (the store is not rebuilt; the app reads none of its members).
package com.amazon.device.iap.model

class UserDataResponse
