package com.zenrivia.reader.desktop

/** Cloud sync of books and annotations. Its members come with the account and sync issue; removing books only hands it on. */
class DesktopCloudSync
