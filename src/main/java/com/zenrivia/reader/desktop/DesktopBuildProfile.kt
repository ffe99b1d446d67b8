package com.zenrivia.reader.desktop

/** What this build of the app enables; the open and remove paths only hand it on. */
class DesktopBuildProfile
