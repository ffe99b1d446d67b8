package com.zenrivia.reader.desktop

/**
 * Where the account and cloud services answer, by setting: zenrivia.cloudUrl for all three, or
 * zenrivia.authUrl, zenrivia.cloudStoreUrl and zenrivia.billingUrl each (default: the local
 * stand-in on this machine, see stubs/CloudServiceStub.kt).
 */
class DesktopCloudConfig(
    val authUrl: String,
    val storeUrl: String,
    val billingUrl: String,
) {
    companion object {
        fun fromSettings(): DesktopCloudConfig {
            val base = System.getProperty("zenrivia.cloudUrl") ?: "http://localhost:8770"
            return DesktopCloudConfig(
                authUrl = System.getProperty("zenrivia.authUrl") ?: base,
                storeUrl = System.getProperty("zenrivia.cloudStoreUrl") ?: base,
                billingUrl = System.getProperty("zenrivia.billingUrl") ?: base,
            )
        }
    }
}
