package com.zenrivia.reader.desktop

/** The cloud file repository. Its members come with the account and sync issue; the OPDS download only hands it on. */
class DesktopGoogleDriveRepository
