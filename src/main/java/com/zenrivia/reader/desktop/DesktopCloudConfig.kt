package com.zenrivia.reader.desktop

/** The cloud sync configuration. Its members come with the account and sync issue; removing books only hands it on. */
class DesktopCloudConfig
