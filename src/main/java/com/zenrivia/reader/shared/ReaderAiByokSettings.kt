package com.zenrivia.reader.shared

/** The user's own AI keys. Its members come with the AI and speech issue; opening a book only hands it on. */
class ReaderAiByokSettings
