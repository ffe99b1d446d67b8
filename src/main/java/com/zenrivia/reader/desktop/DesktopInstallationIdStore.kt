package com.zenrivia.reader.desktop

/** This installation's id for cloud sync. Its members come with the account and sync issue; removing books only hands it on. */
class DesktopInstallationIdStore
