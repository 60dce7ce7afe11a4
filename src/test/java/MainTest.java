/*
 * The window's jobs, started through Main.main under a display (xvfb-run). Images are made here:
 * a sparse data track of the exact size with the header that loadCue checks on sector 0.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh window in open and disposes it in close. Swing state is read and changed
 * only through edt. A click that opens a modal dialog is posted with invokeLater instead, because
 * edt would block until the dialog closed; the test thread then finds and answers that dialog by
 * polling.
 */
class MainTest {
    @TempDir File tmp;
    Main w;

    @BeforeEach void open() throws Exception {
        File desk = new File(tmp, "home/Desktop"); desk.mkdirs();
        // user.home is set to the parent of the temporary Desktop folder, and windowOpens expects
        // the output label to end with that Desktop path.
        System.setProperty("user.home", desk.getParent());
        // Frames that already exist are remembered so the lookup below picks the window this main
        // call opened, not one left over from an earlier test.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        Main.main(new String[0]);
        // Polled because the frame may not be showing yet when main returns; the probe yields null
        // until a new showing Main exists.
        w = (Main) waitFor(() -> Arrays.stream(Frame.getFrames())
            .filter(f -> f instanceof Main && f.isShowing() && !before.contains(f)).findFirst().orElse(null));
    }
    @AfterEach void close() throws Exception { edt(() -> { w.dispose(); return null; }); }

    @Test void windowOpens() throws Exception {
        assertEquals(3, w.radios.length);
        assertTrue(edt(() -> w.radios[0].isSelected() && w.radios[0].getText().startsWith("Europe")));
        assertFalse(edt(() -> w.btnCreate.isEnabled()));
        String desk = new File(tmp, "home/Desktop").getAbsolutePath();
        // The label keeps only the last 31 characters of the path after "...", so a 50-character
        // path shows characters 19 to 49.
        assertEquals("Dossier de sortie : ..." + desk.substring(desk.length() - 31), edt(() -> w.lblOut.getText()));
    }

    @Test void chooseCueChecksTheImage() throws Exception {
        File cue = image(tmp, "disc", Main.SIZE_T1, "SEGADISCSYSTEM  MANSION", 'U');
        // Posted, not run through edt, since the click opens a modal chooser that choose must
        // answer from this thread.
        SwingUtilities.invokeLater(w.btnChoose::doClick);
        choose(cue);
        // Polled because the status may be set only after the chooser has closed.
        waitFor(() -> edt(() -> w.lblStatus.getText()).contains("Image valide") ? true : null);
        assertTrue(edt(() -> w.btnCreate.isEnabled()));

        // Each case name is also its folder name, paired with the status prefix that case must
        // produce.
        String[][] bad = {
            { "one", "✗ CUE inattendu" }, { "missing", "✗ Fichier introuvable" },
            { "size", "✗ Mauvaise taille" }, { "header", "✗ Ce disque n'est pas" }, { "zone", "✗ Ce disque n'est pas" } };
        for (String[] b : bad) {
            File dir = new File(tmp, b[0]);
            // "size" makes Track 1 one raw sector short, "header" changes the name after the
            // marker, and "zone" writes 'E' instead of 'U' at byte 512.
            File c = image(dir, "d", b[0].equals("size") ? Main.SIZE_T1 - Main.RAW : Main.SIZE_T1,
                b[0].equals("header") ? "SEGADISCSYSTEM  OTHER GAME" : "SEGADISCSYSTEM  MANSION", b[0].equals("zone") ? 'E' : 'U');
            // "one" leaves a cue with a single FILE entry; "missing" removes the Track 2 file the
            // cue names.
            if (b[0].equals("one")) Files.writeString(c.toPath(), "FILE \"d (Track 1).bin\" BINARY\n");
            if (b[0].equals("missing")) new File(dir, "d (Track 2).bin").delete();
            // Here loadCue is called directly, bypassing the chooser, so the status is final when
            // edt returns.
            edt(() -> { w.loadCue(c); return null; });
            assertTrue(edt(() -> w.lblStatus.getText()).startsWith(b[1]), b[0]);
            assertEquals(Main.RED, edt(() -> w.lblStatus.getForeground()), b[0]);
            assertFalse(edt(() -> w.btnCreate.isEnabled()), b[0]);
        }
    }

    @Test void chooseOutputFolder() throws Exception {
        File dir = new File(tmp, "a folder with a rather long name/sortie"); dir.mkdirs();
        SwingUtilities.invokeLater(w.btnOut::doClick);
        choose(dir);
        String p = dir.getAbsolutePath();
        assertEquals("Dossier de sortie : ..." + p.substring(p.length() - 31), edt(() -> w.lblOut.getText()));
        assertEquals(dir, w.outDir);
    }

    @Test void chooseZone() throws Exception {
        for (Main.Zone z : new Main.Zone[] { Main.Zone.JAPON, Main.Zone.USA, Main.Zone.EUROPE })
            assertEquals(z, edt(() -> { w.radios[z.ordinal()].doClick(); return w.zone(); }));
    }

    @Test void createPatchedImageForEachZone() throws Exception {
        File cue = image(tmp, "disc", Main.SIZE_T1, "SEGADISCSYSTEM  MANSION", 'U'), out = new File(tmp, "out");
        // Sector 0 of the source is kept to compare with each zone's output.
        byte[] s0 = sector0(new File(tmp, "disc (Track 1).bin"));
        out.mkdirs();
        edt(() -> { w.loadCue(cue); w.outDir = out; return null; });
        waitFor(() -> edt(() -> w.btnCreate.isEnabled()) ? true : null);
        for (Main.Zone z : Main.Zone.values()) {
            edt(() -> { w.radios[z.ordinal()].doClick(); return null; });
            SwingUtilities.invokeLater(w.btnCreate::doClick);
            // pane fails the test at once if the window reports an error dialog instead of the
            // result.
            JOptionPane done = pane();
            String msg = String.valueOf(done.getMessage());
            // Setting the value answers the dialog so the next click can open a new one.
            edt(() -> { done.setValue(JOptionPane.OK_OPTION); return null; });
            assertTrue(msg.startsWith("Terminé"), msg);
            assertTrue(msg.contains("Vérification SHA-1 : aucune référence pour cette zone"), msg);

            // The output folder name ends with " FR (" and the zone's short name, and the files
            // inside reuse the folder name as their base.
            File dir = Arrays.stream(out.listFiles()).filter(f -> f.getName().endsWith(" FR (" + z.shortName + ")")).findFirst().get();
            String base = dir.getName();
            File t1 = new File(dir, base + " (Track 1).bin"), t2 = new File(dir, base + " (Track 2).bin");
            // A mismatch of -1 means Track 2 was copied byte for byte.
            assertEquals(-1, Files.mismatch(t2.toPath(), new File(tmp, "disc (Track 2).bin").toPath()));
            assertEquals(cueText(base), Files.readString(new File(dir, base + ".cue").toPath(), StandardCharsets.ISO_8859_1));
            assertEquals(Main.SIZE_T1, t1.length());
            byte[] o0 = sector0(t1);
            // For USA the whole first raw sector must match the source. For other zones the region
            // code, padded to 16 characters, must stand at 512, the zone's block must follow at
            // 528, and the first 512 bytes must be untouched.
            if (z == Main.Zone.USA) assertArrayEquals(s0, o0);
            else {
                byte[] secu = Main.Patcher.res(z.blob);
                assertEquals(z.code + "               ", new String(o0, 512, 16, StandardCharsets.ISO_8859_1));
                assertArrayEquals(secu, Arrays.copyOfRange(o0, 528, 528 + secu.length));
                assertArrayEquals(Arrays.copyOfRange(s0, 0, 512), Arrays.copyOfRange(o0, 0, 512));
            }

            if (z == Main.Zone.EUROPE) {
                // the folder now exists and is not empty: create asks first, and "No" leaves it as it is
                long stamp = t1.lastModified(); t1.setLastModified(stamp - 60_000);
                SwingUtilities.invokeLater(w.btnCreate::doClick);
                JOptionPane ask = pane();
                assertTrue(String.valueOf(ask.getMessage()).contains("existe déjà"));
                edt(() -> { ask.setValue(JOptionPane.NO_OPTION); return null; });
                // Gives a wrongly started job time to touch the file before the timestamp is
                // checked.
                Thread.sleep(500);
                assertEquals(stamp - 60_000, t1.lastModified());
                assertTrue(edt(() -> w.btnCreate.isEnabled() && w.btnChoose.isEnabled()));
            }
            Files.delete(t1.toPath());
        }
    }

    // ---- helpers ----
    static String cueText(String base) {
        // CRLF line ends; Track 2 has INDEX 00 at the start and INDEX 01 two seconds in.
        return "FILE \"" + base + " (Track 1).bin\" BINARY\r\n  TRACK 01 MODE1/2352\r\n    INDEX 01 00:00:00\r\n"
            + "FILE \"" + base + " (Track 2).bin\" BINARY\r\n  TRACK 02 AUDIO\r\n    INDEX 00 00:00:00\r\n    INDEX 01 00:02:00\r\n";
    }
    /** Writes base.cue with two FILE entries, a sparse Track 1 of the given size and a small Track 2. */
    static File image(File dir, String base, long size, String header, char zone) throws IOException {
        dir.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, base + " (Track 1).bin"), "rw")) {
            // The rest of the raw sector is 0x5A. The header text starts at byte 16, after the
            // sync and address bytes, and the zone character goes at 512, where the patched region
            // code is later checked.
            byte[] s = new byte[Main.RAW]; Arrays.fill(s, (byte) 0x5A);
            byte[] h = header.getBytes(StandardCharsets.ISO_8859_1); System.arraycopy(h, 0, s, 16, h.length);
            // setLength grows Track 1 to the exact size without writing the remaining sectors.
            s[512] = (byte) zone; f.write(s); f.setLength(size);
        }
        // Bytes of i * 31 make the audio non-uniform, so a wrong or shifted copy would be caught
        // by the mismatch check.
        byte[] audio = new byte[3 * Main.RAW]; for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 31);
        Files.write(new File(dir, base + " (Track 2).bin").toPath(), audio);
        File cue = new File(dir, base + ".cue");
        Files.writeString(cue.toPath(), cueText(base), StandardCharsets.ISO_8859_1);
        return cue;
    }
    static byte[] sector0(File f) throws IOException {
        // readFully throws if the file is shorter than one raw sector.
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) { byte[] s = new byte[Main.RAW]; r.readFully(s); return s; }
    }
    /** Answers the file chooser that a button click opened. */
    static void choose(File f) throws Exception {
        // Each poll searches the open dialogs on the event thread, and null keeps polling until
        // the chooser shows.
        JFileChooser fc = waitFor(() -> edt(() -> find(JFileChooser.class)));
        edt(() -> { fc.setSelectedFile(f); fc.approveSelection(); return null; });
        // Waits for the chooser to close so the caller sees the state after the selection was
        // handled.
        waitFor(() -> edt(() -> find(JFileChooser.class) == null ? true : null));
    }
    /** The option pane of the next dialog shown; an error dialog fails the test with its message. */
    static JOptionPane pane() throws Exception {
        JOptionPane p = waitFor(() -> edt(() -> find(JOptionPane.class)));
        if (p.getMessageType() == JOptionPane.ERROR_MESSAGE) fail(String.valueOf(p.getMessage()));
        return p;
    }
    static <T> T find(Class<T> type) {
        // Only showing JDialogs are searched, and the first match in Window.getWindows order wins.
        for (Window win : Window.getWindows()) if (win instanceof JDialog && win.isShowing()) {
            T t = find(type, win); if (t != null) return t; }
        return null;
    }
    static <T> T find(Class<T> type, Component c) {
        if (type.isInstance(c)) return type.cast(c);
        // Depth-first over child components; the first component of the wanted type ends the
        // search.
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) { T t = find(type, k); if (t != null) return t; }
        return null;
    }
    static <T> T edt(Callable<T> c) throws Exception {
        // The callable runs on the event thread. get returns its result or rethrows its exception
        // wrapped in an ExecutionException.
        FutureTask<T> t = new FutureTask<>(c); SwingUtilities.invokeAndWait(t); return t.get();
    }
    interface Probe<T> { T get() throws Exception; }
    /** Polls until the probe gives a value, for at most a minute. */
    static <T> T waitFor(Probe<T> p) throws Exception {
        // Polls every 50 ms until a deadline one minute away; an exception from the probe ends the
        // wait at once.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T t = p.get(); if (t != null) return t; }
        throw new AssertionError("timed out");
    }
}
