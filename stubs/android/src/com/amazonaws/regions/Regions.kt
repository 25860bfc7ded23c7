// Stand-in for the AWS SDK's Regions (the content store is a local folder, see AmazonS3Client).
package com.amazonaws.regions

enum class Regions(val regionName: String) {
    US_EAST_1("us-east-1"),
}
