// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: the content store is a local folder (see AmazonS3Client), so no credentials are fetched.
package com.amazonaws.auth

import android.content.Context
import com.amazonaws.regions.Regions

class CognitoCachingCredentialsProvider(
    context: Context,
    accountId: String,
    identityPoolId: String,
    unauthRoleArn: String,
    authRoleArn: String,
    region: Regions
)
