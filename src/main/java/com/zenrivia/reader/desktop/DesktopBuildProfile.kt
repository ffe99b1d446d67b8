package com.zenrivia.reader.desktop

/** What this build of the app enables. Its members come with the issues that read them; the open and remove paths only hand it on. */
class DesktopBuildProfile
