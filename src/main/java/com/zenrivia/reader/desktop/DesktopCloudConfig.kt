package com.zenrivia.reader.desktop

/**
 * Where the account and cloud services answer, by setting: zenrivia.cloudUrl for all three, or
 * zenrivia.authUrl, zenrivia.cloudStoreUrl and zenrivia.billingUrl each (default: the local
 * stand-in on this machine, see stubs/CloudServiceStub.kt).
 */
class DesktopCloudConfig(
    val authUrl: String = desktopCloudSetting("zenrivia.authUrl"),
    val storeUrl: String = desktopCloudSetting("zenrivia.cloudStoreUrl"),
    val billingUrl: String = desktopCloudSetting("zenrivia.billingUrl"),
)

private fun desktopCloudSetting(name: String): String =
    System.getProperty(name) ?: System.getProperty("zenrivia.cloudUrl") ?: "http://localhost:8770"
