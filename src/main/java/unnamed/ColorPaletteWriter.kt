/*
 * Builds an Android color resource XML from a CSV of colors. buildColorPalette reads the CSV rows,
 * keeps the first and fourth fields as name and hex, and sorts by lowercased name. writeColors
 * then truncates the output file and appends the header, each entry and the footer, in that order.
 * Both paths are relative to the working directory.
 */
package unnamed

import android.annotation.SuppressLint
import java.io.File
import java.io.IOException

object ColorPaletteWriter {
    @Throws(IOException::class)
    private fun clearFile(outputFile: File) {
        outputFile.writeText("")
    }

    @SuppressLint("DefaultLocale")
    @Throws(IOException::class)
    @JvmStatic
    fun buildColorPalette() {
        val csvFilePath = "../../../../../assets/vision_colors.csv"
        val lines = readCsvLines(csvFilePath)

        val colors = lines.map { it.split(",") }
            .map {
                // A row with fewer than four comma-separated fields throws
                // IndexOutOfBoundsException here.
                ColorEntry(name = it[0].trim().lowercase(), hex = it[3].trim())
            }
            .sortedBy { it.name }

        writeColors(colors)
    }

    @Throws(IOException::class)
    private fun writeColors(colors: List<ColorEntry>) {
        val outputFile = File("../../../../../res/values/color_palette.xml")
        writeResourcesHeader(outputFile)
        for (color in colors) {
            // A digit-free name opens a family comment, so after sorting "red" heads a group that
            // "red1" and "red2" follow.
            if (!color.name.contains("[0-9]".toRegex())) {
                outputFile.appendText("\n    <!-- " + color.name + " family -->\n")
            }
            outputFile.appendText("    $color\n")
            println(color)
        }
        writeResourcesFooter(outputFile)
    }

    private fun readCsvLines(filePath: String): List<String> {
        val file = File(filePath)
        // An empty or header-only file yields an empty list.
        return file.readLines().drop(1) // Skip header
    }

    @Throws(IOException::class)
    private fun writeResourcesFooter(outputFile: File) {
        outputFile.appendText("</resources>\n")
    }

    @Throws(IOException::class)
    private fun writeResourcesHeader(outputFile: File) {
        // Truncating first keeps later appends from stacking onto the previous run's output.
        clearFile(outputFile)
        outputFile.appendText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        outputFile.appendText(
            """
<!--
  ~ Copyright (c) 2019. Examplesoft Inc. All rights reserved.
  ~ This product is protected by copyright and intellectual property laws in
  ~ the United States and other countries as well as by international treaties.
  ~ Examplesoft products may be covered by one or more patents listed at
  ~ http://www.examplesoft.example/go/patents.
  -->

"""
        )
        outputFile.appendText("<resources xmlns:tools=\"http://schemas.android.com/tools\">\n")
    }

    @Throws(IOException::class)
    @JvmStatic

    fun main(args: Array<String>) {
        buildColorPalette()
    }
}
