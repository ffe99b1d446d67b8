package com.zenrivia.reader.desktop

fun main() {
}
