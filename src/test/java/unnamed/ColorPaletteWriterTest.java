/*
 * Builds a throwaway main folder holding assets/vision_colors.csv and an empty res/values, then
 * runs ColorPaletteWriter in a child JVM from java/com/lanrilor/visionux/ui inside it. The test
 * then checks the color_palette.xml written to res/values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Runs the palette tool as its README says: its own JVM, from a folder five levels below assets/ and res/. */
public class ColorPaletteWriterTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesSortedColorResourcesFromTheCsv() throws Exception {
        File main = folder.newFolder("main");
        File assets = new File(main, "assets");
        // Because of &&, res/values is not created when the assets folder fails, and the assertion
        // then fails.
        assertTrue(assets.mkdirs() && new File(main, "res/values").mkdirs());
        Files.write(new File(assets, "vision_colors.csv").toPath(),
                "Name,Usage,RGB,Hex\nRed2,Dark red,128 0 0,#800000\nRed,Red,255 0 0,#FF0000\n".getBytes(StandardCharsets.UTF_8));
        File workDir = new File(main, "java/com/lanrilor/visionux/ui");
        assertTrue(workDir.mkdirs());

        // The child JVM uses this JVM's java binary and class path, so it finds the same
        // ColorPaletteWriter. inheritIO sends its output to the test's console, and the exit code
        // must be 0.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "unnamed.ColorPaletteWriter")
                .directory(workDir).inheritIO().start();
        assertEquals(0, process.waitFor());

        String xml = new String(Files.readAllBytes(new File(main, "res/values/color_palette.xml").toPath()), StandardCharsets.UTF_8);
        // The CSV lists Red2 before Red, so red appearing first shows that the names are
        // lowercased and sorted. The check red > 0 also requires some text before the first color
        // entry.
        int red = xml.indexOf("<color name=\"red\">#FF0000</color>");
        int red2 = xml.indexOf("<color name=\"red2\">#800000</color>");
        assertTrue(xml, red > 0 && red2 > red);
        // A family comment is written for red but not for red2.
        assertTrue(xml.contains("<!-- red family -->") && !xml.contains("red2 family"));
        assertTrue(xml.trim().endsWith("</resources>"));
    }
}
