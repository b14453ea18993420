/*
 * Builds a folder tree under the mounted root: phone/Docs with an empty Sub folder, a.pdf and
 * notes.txt. It labels roots through two system properties, launches DocumentMidlet and walks the
 * FileListScreen it shows first. The helpers read the list's strings, select an entry by its
 * current index and press key -5, and poll until the sorted entries match. The walk goes down to
 * Sub and checks that Document info on an empty folder brings up an Alert. It returns with Back to
 * the root labels, then checks that an unmounted root leaves the list at the root with an alert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import com.zesium.comp4me.DocumentMidlet;

import support.Phone;

/** Browsing a folder tree made here, through the file list the reader starts with. */
public class FileListScreenTest {
    private MIDlet midlet;

    @After
    public void tearDown() {
        // The labels are JVM-wide properties and Phone keeps one emulator for the whole JVM, so
        // they are removed to keep them from reaching later tests.
        System.getProperties().remove("contents.efs.miscellaneous");
        System.getProperties().remove("contents.mmc.miscellaneous");
    }

    @Test
    public void browsesFoldersAndPdfFilesFromTheRootLabels() throws Exception {
        File docs = new File(PdfBytes.MOUNT, "phone/Docs");
        new File(docs, "Sub").mkdirs();
        new FileOutputStream(new File(docs, "a.pdf")).close();
        // notes.txt is created but never expected in a listing: the Docs folder is checked to show
        // only Sub/ and a.pdf.
        new FileOutputStream(new File(docs, "notes.txt")).close();
        System.setProperty("contents.efs.miscellaneous", "phone");
        System.setProperty("contents.mmc.miscellaneous", "card");
        // The order matters: the emulator starts before any lcdui or rms use, and the files are
        // mounted before the MIDlet can reach the file registry.
        Phone.start();
        Phone.mountFiles(PdfBytes.MOUNT.getPath());
        midlet = Phone.launch(DocumentMidlet.class);
        FileListScreen list = (FileListScreen) Phone.waitFor(midlet, FileListScreen.class);
        Vector root = items(list);
        assertEquals("My stuff/", root.elementAt(0));
        assertEquals("Memory card/", root.elementAt(1));
        // Only the first two entries have a fixed position; the phone/ entry from the mounted
        // folder is just checked to be present.
        assertTrue(root.toString(), root.contains("phone/"));

        select(list, "My stuff/");
        waitForItems(list, "[Docs/]");
        select(list, "Docs/");
        waitForItems(list, "[Sub/, a.pdf]");
        select(list, "Sub/");
        waitForItems(list, "[]");
        // An empty folder has nothing selected: its document info is not available.
        Phone.command(midlet, list, "Document info");
        Phone.waitFor(midlet, Alert.class);
        // Waiting for the list again after the Alert makes sure Back goes to the list and not to
        // the alert.
        Phone.waitFor(midlet, FileListScreen.class);
        Phone.command(midlet, list, "Back");
        waitForItems(list, "[Sub/, a.pdf]");

        Phone.command(midlet, list, "Back");
        waitForItems(list, "[Docs/]");
        Phone.command(midlet, list, "Back");
        // root keeps the order the list first gave, so it is sorted here to match the sorted text
        // that waitForItems builds.
        waitForItems(list, sorted(root).toString());

        // No root holds the card, so entering it falls back to the root with an alert.
        select(list, "Memory card/");
        Phone.waitFor(midlet, Alert.class);
        assertTrue(list.atRoot);
        // Unlike the waits above, this compares in order, so the list must come back exactly as
        // first shown.
        assertEquals(root, items(list));
    }

    private void select(FileListScreen list, String name) {
        list.setSelectedIndex(items(list).indexOf(name), true);
        Phone.key(midlet, -5);
    }

    private static Vector items(FileListScreen list) {
        Vector v = new Vector();
        for (int i = 0; i < list.size(); i++) {
            v.addElement(list.getString(i));
        }
        return v;
    }

    private static Vector sorted(Vector v) {
        // Sorting a copy leaves root in its shown order for the in-order check at the end.
        Vector copy = new Vector(v);
        java.util.Collections.sort(copy);
        return copy;
    }

    /** Waits (up to 5 s) until the list shows the given items, in any order. */
    private static void waitForItems(FileListScreen list, String expected) throws InterruptedException {
        String seen = null;
        // 250 polls of 20 ms give the 5 s limit; on timeout the assertion reports the last sorted
        // listing seen.
        for (int i = 0; i < 250; i++) {
            seen = sorted(items(list)).toString();
            if (seen.equals(expected)) {
                return;
            }
            Thread.sleep(20);
        }
        assertEquals(expected, seen);
    }
}
