package com.zenrivia.reader.desktop

import java.io.File

/** The app's data folder: the system property zenrivia.dataDir, else .zenrivia-reader in the user's home. */
internal fun desktopDataDir(): File =
    File(System.getProperty("zenrivia.dataDir") ?: File(System.getProperty("user.home"), ".zenrivia-reader").path)
