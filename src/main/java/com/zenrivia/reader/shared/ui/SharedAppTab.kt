package com.zenrivia.reader.shared.ui

/** The main window's tabs. */
enum class SharedAppTab(val label: String) {
    LIBRARY("Library"),
    CATALOGS("Catalogs"),
    SETTINGS("Settings"),
}
