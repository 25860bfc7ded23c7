// Stand-in for the AWS SDK's Region (the content store is a local folder, see AmazonS3Client).
package com.amazonaws.regions

class Region private constructor(val name: String) {

    companion object {
        @JvmStatic
        fun getRegion(region: Regions) = Region(region.regionName)
    }
}
