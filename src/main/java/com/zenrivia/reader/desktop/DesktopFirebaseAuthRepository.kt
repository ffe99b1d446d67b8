package com.zenrivia.reader.desktop

/** The account sign-in repository. Its members come with the account and sync issue; removing books only hands it on. */
class DesktopFirebaseAuthRepository
