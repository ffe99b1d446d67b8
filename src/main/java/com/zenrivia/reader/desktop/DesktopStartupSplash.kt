package com.zenrivia.reader.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.GraphicsEnvironment
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow

/**
 * The small window shown from the program's start until the main window has loaded the library:
 * the app's icon and name. Without a display there is none.
 */
class DesktopStartupSplash {
    private val window: JWindow? = if (GraphicsEnvironment.isHeadless()) null else JWindow().apply {
        contentPane = JPanel(BorderLayout(0, 12)).apply {
            background = Color.WHITE
            border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(24, 48, 24, 48))
            add(JLabel(ImageIcon(DesktopStartupSplash::class.java.getResource("/${EpistemeDesktopApp.mainWindowDefaults.iconResourcePath}"))), BorderLayout.CENTER)
            add(JLabel("${EpistemeDesktopApp.mainWindowDefaults.title}: loading the library…"), BorderLayout.SOUTH)
        }
        pack()
        setLocationRelativeTo(null)
        isVisible = true
    }

    fun close() {
        window?.dispose()
    }
}
