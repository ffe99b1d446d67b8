package com.zenrivia.reader.desktop

/** The cloud speech (read-aloud) adapter. Its members come with the AI and speech issue; the library and open paths only hand it on. */
class DesktopGeminiCloudTtsAdapter
