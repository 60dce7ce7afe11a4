/*
 * Builds a Swing window that takes the CUE sheet of a two-track CD image and checks its data track
 * by size, header text, region byte and SHA-1. From it, the window writes a patched copy into a
 * new folder. chooseCue leads to loadCue, which fills the shared cue, track and cueText fields and
 * enables the create button through imageOk once the checks pass. startPatch then runs a
 * SwingWorker that calls Patcher.run to stream the data track raw sector by raw sector.
 * Patcher.run swaps in 2048-byte user-data blocks from compressed resources, rewrites the region
 * header for non-USA zones and regenerates the error-detection and correction bytes of every
 * touched sector. The worker then copies the audio track, rewrites the CUE with the new names and
 * can hash the result, reporting progress in per mille through Prog.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Main extends JFrame {
    static final String VERSION = "v1.0.0";
    /**
     * Exact byte length the data track must have; it is a whole number of raw sectors, 605141376 /
     * 2352 = 257288.
     */
    static final long SIZE_T1 = 605141376L;
    /**
     * Lowercase hex SHA-1 of an unmodified data track; in loadCue a mismatch only turns the status
     * yellow and does not block patching.
     */
    static final String SHA_ORIG = "746769901e168e4df2ac1e90e43cd4566b601f74";
    /**
     * Bytes per raw sector; the data track is read and written in chunks of this size, and user
     * data starts at offset 16 inside each chunk.
     */
    static final int RAW = 2352;

    static final Color BG = new Color(0x1B1B2B), PANEL = new Color(0x1E1E2F),
        TXT = new Color(0xEEEEEE), GREY = new Color(0x9A9AA8), RED = new Color(0xD63A3A),
        ORANGE = new Color(0xE8902A), YELLOW = new Color(0xF2C230),
        GREEN = new Color(0x3AA655), GOLD = new Color(0xF2B01E);

    /**
     * Set by loadCue and read later by the background worker in startPatch; track1 is the first
     * FILE entry of the CUE and track2 the second.
     */
    File cue, track1, track2; String cueText;

    // code région de l'en-tête et bloc de sécurité Sega à injecter (null : celui du disque d'origine)
    enum Zone {
        EUROPE("Europe – PAL 50 Hz", "E", "Europe", "secu_E.bin"),
        USA("États-Unis – NTSC 60 Hz", "U", "USA", null),
        JAPON("Japon – NTSC 60 Hz", "J", "Japon", "secu_J.bin");

        final String label, code, shortName, blob;

        Zone(String label, String code, String shortName, String blob) {
            this.label = label; this.code = code; this.shortName = shortName; this.blob = blob;
        }
    }

    /**
     * True only after loadCue has passed every check; setBusy uses it so the create button is
     * never re-enabled without a validated image.
     */
    boolean imageOk = false;
    File outDir;
    JLabel lblFile, lblSize, lblStatus, lblOut, lblSpace;
    JButton btnChoose, btnCreate, btnOut;
    JProgressBar bar; JCheckBox chkVerify;
    /**
     * Built in Zone.values() order, so zone() can map a radio's index straight back to its Zone.
     */
    JRadioButton[] radios = new JRadioButton[3];
    JTextArea log;

    /**
     * The look-and-feel call may fail silently and leave the default; the window is then built and
     * shown on the event thread.
     */
    public static void main(String[] a) {
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); } catch (Exception e) {}
        SwingUtilities.invokeLater(() -> new Main().setVisible(true));
    }

    // ---- image helper ----
    static BufferedImage img(String res) {
        // Any failure, including a missing resource, makes this return null, and callers skip the
        // image in that case.
        try (InputStream s = Main.class.getResourceAsStream(res)) { return ImageIO.read(s); }
        catch (Exception e) { return null; }
    }
    static JLabel lab(String t, Color c, int style, int size) {
        JLabel l = new JLabel(t); l.setForeground(c); l.setFont(new Font("SansSerif", style, size)); return l;
    }
    /**
     * Titled panel whose border and title take the accent colour, with inner padding of 6/10/8/10
     * pixels.
     */
    static JPanel panel(String title, Color accent) {
        JPanel p = new JPanel(); p.setBackground(PANEL);
        TitledBorder b = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(accent, 2), " " + title + " ");
        b.setTitleColor(accent); b.setTitleFont(new Font("SansSerif", Font.BOLD, 12));
        p.setBorder(BorderFactory.createCompoundBorder(b, new EmptyBorder(6, 10, 8, 10)));
        return p;
    }
    /**
     * Button that paints its own rounded background because content-area filling and border
     * painting are turned off.
     */
    static class Btn extends JButton {
        Color base;
        Btn(String t, Color base) { super(t); this.base = base; setContentAreaFilled(false); setBorderPainted(false);
            setFocusPainted(false); setForeground(Color.WHITE); setFont(new Font("SansSerif", Font.BOLD, 13));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); }
        /**
         * The fill is brighter on rollover and fixed grey when disabled; the text colour is set
         * before super paints the label so it matches the enabled state.
         */
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color c = isEnabled() ? (getModel().isRollover() ? base.brighter() : base) : new Color(0x3A3A46);
            g2.setColor(c); g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10); g2.dispose();
            setForeground(isEnabled() ? Color.WHITE : new Color(0x888894));
            super.paintComponent(g);
        }
    }

    /**
     * Lays out five GridBag rows (header, image selection, three side-by-side panels, patch info,
     * footer), then picks a default output folder and wires the three buttons.
     */
    Main() {
        super("Mansion of Hidden Souls – Patcher français – QX77 / Groupe Exemple");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel root = new JPanel(new GridBagLayout()); root.setBackground(BG); root.setBorder(new EmptyBorder(12, 14, 8, 14));
        GridBagConstraints g = new GridBagConstraints(); g.fill = GridBagConstraints.BOTH; g.insets = new Insets(5, 0, 5, 0);

        // ===== HEADER =====
        JPanel header = new JPanel(null) {
            @Override protected void paintComponent(Graphics gr) {
                Graphics2D g2 = (Graphics2D) gr.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                int W = getWidth(), H = getHeight();
                g2.setPaint(new GradientPaint(0, 0, new Color(0x16162A), W, 0, new Color(0x2A1C20)));
                g2.fillRoundRect(0, 0, W - 1, H - 1, 30, 30);
                // The header image is read from resources on each repaint, and it is simply left
                // out when missing.
                BufferedImage kv = img("/img/header.png");
                if (kv != null) { Shape old = g2.getClip();
                    // The clip rounds the image's corners to match the frame; the previous clip is
                    // restored so the later text is not cut.
                    g2.setClip(new RoundRectangle2D.Float(3, 3, kv.getWidth(), H - 7, 26, 26));
                    g2.drawImage(kv, 3, 3, kv.getWidth(), H - 7, null); g2.setClip(old); }
                g2.setColor(GOLD); g2.setStroke(new BasicStroke(3));
                g2.drawRoundRect(1, 1, W - 3, H - 3, 30, 30);
                // centre de la zone de texte, à droite de l'illustration
                int tx = 400 + (W - 400) / 2;
                g2.setColor(new Color(0xD8D8E0)); g2.setFont(new Font("SansSerif", Font.BOLD, 15));
                center(g2, "MEGA-CD  •  SEGA CD", tx, 34);
                g2.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 40));
                // Black text is drawn 2 px right and below before the white copy, giving a drop
                // shadow.
                g2.setColor(Color.BLACK); center(g2, "TRADUCTION", tx + 2, 78);
                center(g2, "FRANÇAISE", tx + 2, 120);
                g2.setColor(Color.WHITE); center(g2, "TRADUCTION", tx, 76);
                center(g2, "FRANÇAISE", tx, 118);
                g2.setColor(GOLD); g2.drawLine(tx - 150, 130, tx + 150, 130);
                g2.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 22)); g2.setColor(YELLOW);
                center(g2, "PATCHER", tx - 150, 162);
                g2.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 17)); g2.setColor(Color.WHITE);
                center(g2, "QX77 / GROUPE EXEMPLE", tx + 70, 162);
                g2.dispose();
            }
            // Centres horizontally on cx by moving left half the string's pixel width in the
            // current font.
            void center(Graphics2D g2, String s, int cx, int y) {
                g2.drawString(s, cx - g2.getFontMetrics().stringWidth(s) / 2, y); }
        };
        // The layout is null, so this preferred size alone decides the header's space in the
        // GridBag row.
        header.setPreferredSize(new Dimension(1070, 186)); header.setOpaque(false);
        g.gridx = 0; g.gridy = 0; g.gridwidth = 3; g.weightx = 1; root.add(header, g);

        // ===== 1. SELECTION IMAGE =====
        JPanel p1 = panel("1. SÉLECTION DE L'IMAGE OFFICIELLE", RED);
        p1.setLayout(new GridBagLayout()); GridBagConstraints c1 = new GridBagConstraints();
        c1.insets = new Insets(3, 6, 3, 6); c1.anchor = GridBagConstraints.WEST;
        btnChoose = new Btn("Choisir le fichier .cue (USA)", RED); btnChoose.setPreferredSize(new Dimension(330, 44));
        // The button spans three rows, so the three caption/value pairs stack beside it;
        // gridheight is reset to 1 right after.
        c1.gridx = 0; c1.gridy = 0; c1.gridheight = 3; p1.add(btnChoose, c1); c1.gridheight = 1;
        c1.gridx = 1; c1.gridy = 0; p1.add(lab("Fichier sélectionné :", TXT, Font.BOLD, 12), c1);
        c1.gridy = 1; p1.add(lab("Taille :", TXT, Font.BOLD, 12), c1);
        c1.gridy = 2; p1.add(lab("Statut :", TXT, Font.BOLD, 12), c1);
        lblFile = lab("—", TXT, Font.PLAIN, 12); lblSize = lab("—", TXT, Font.PLAIN, 12);
        lblStatus = lab("Aucune image sélectionnée", GREY, Font.PLAIN, 12);
        // Only the value column gets horizontal weight, so extra width goes to the file name and
        // status text.
        c1.gridx = 2; c1.weightx = 1; c1.gridy = 0; p1.add(lblFile, c1);
        c1.gridy = 1; p1.add(lblSize, c1); c1.gridy = 2; p1.add(lblStatus, c1);
        BufferedImage th = img("/img/thumb.png");
        // The thumbnail column is added only when the image loads.
        if (th != null) { JLabel tl = new JLabel(new ImageIcon(th));
            tl.setBorder(BorderFactory.createLineBorder(RED, 1)); c1.gridx = 3; c1.gridy = 0; c1.gridheight = 3; c1.weightx = 0; p1.add(tl, c1); }
        // gridwidth is still 3 from the header, so this panel also spans all three columns.
        g.gridy = 1; root.add(p1, g);

        // ===== 2. CE QUI A ETE FAIT =====
        JPanel p2 = panel("2. CE QUI A ÉTÉ FAIT", ORANGE); p2.setLayout(new BorderLayout());
        p2.add(new JLabel(doneHtml()), BorderLayout.NORTH);

        // ===== 3. VERSION A CREER =====
        JPanel p3 = panel("3. VERSION À CRÉER", YELLOW); p3.setLayout(new BoxLayout(p3, BoxLayout.Y_AXIS));
        p3.add(lab("Zone de jeu", YELLOW, Font.BOLD, 12));
        ButtonGroup group = new ButtonGroup(); Zone[] zs = Zone.values();
        // Exactly three radios are made, one per Zone constant, all in one ButtonGroup so at most
        // one is selected.
        for (int i = 0; i < 3; i++) { radios[i] = new JRadioButton(zs[i].label);
            radios[i].setOpaque(false); radios[i].setForeground(TXT); radios[i].setFocusPainted(false);
            radios[i].setFont(new Font("SansSerif", Font.PLAIN, 13));
            group.add(radios[i]); p3.add(radios[i]); }
        // Europe starts selected, which guarantees zone() always finds a selected radio.
        radios[0].setSelected(true);
        p3.add(Box.createVerticalStrut(12));
        JLabel zh = new JLabel("<html><body style='width:230px;color:#9a9aa8'>Le choix de la zone règle la fréquence de l'écran (50 Hz ou 60 Hz) et le code région du jeu. Utilise la zone qui correspond à ta console (ou au réglage de région de ton émulateur).</body></html>");
        zh.setFont(new Font("SansSerif", Font.PLAIN, 11)); p3.add(zh);

        // ===== 4. CREATION =====
        JPanel p4 = panel("4. CRÉATION", GREEN); p4.setLayout(new BoxLayout(p4, BoxLayout.Y_AXIS));
        btnCreate = new Btn("▶  CRÉER MON JEU", GREEN); btnCreate.setEnabled(false);
        btnCreate.setPreferredSize(new Dimension(260, 46)); btnCreate.setMaximumSize(new Dimension(300, 46));
        btnCreate.setAlignmentX(0); p4.add(btnCreate);
        p4.add(Box.createVerticalStrut(10));
        // Range 0..1000 matches the per-mille values reported through Prog.
        bar = new JProgressBar(0, 1000); bar.setBackground(new Color(0x101018));
        bar.setForeground(GREEN); bar.setBorder(BorderFactory.createEmptyBorder());
        bar.setStringPainted(false); bar.setMaximumSize(new Dimension(400, 10)); bar.setAlignmentX(0);
        p4.add(bar); p4.add(Box.createVerticalStrut(10));
        chkVerify = new JCheckBox("Vérifier les fichiers créés (SHA-1)", true);
        chkVerify.setOpaque(false); chkVerify.setForeground(TXT);
        chkVerify.setFont(new Font("SansSerif", Font.BOLD, 12)); chkVerify.setAlignmentX(0);
        p4.add(chkVerify); p4.add(Box.createVerticalStrut(8));
        lblOut = lab("Dossier de sortie : —", TXT, Font.BOLD, 12); lblOut.setAlignmentX(0);
        p4.add(lblOut); p4.add(Box.createVerticalStrut(4));
        btnOut = new Btn("Changer le dossier...", new Color(0x4A4A5C));
        btnOut.setPreferredSize(new Dimension(180, 28)); btnOut.setMaximumSize(new Dimension(180, 28));
        btnOut.setAlignmentX(0); p4.add(btnOut);
        p4.add(Box.createVerticalStrut(8));
        lblSpace = lab("Espace nécessaire : 612 Mo", GREY, Font.PLAIN, 11);
        lblSpace.setAlignmentX(0); p4.add(lblSpace);
        JLabel zh2 = new JLabel("<html><body style='width:260px;color:#9a9aa8'>Une nouvelle image multi-BIN + CUE est créée dans un nouveau dossier. Ton image officielle n'est jamais modifiée.</body></html>");
        zh2.setFont(new Font("SansSerif", Font.PLAIN, 11)); zh2.setAlignmentX(0);
        p4.add(Box.createVerticalStrut(6)); p4.add(zh2);

        // Row 2 splits width 0.42/0.26/0.32 across the three panels and is the only row with
        // vertical weight, so it absorbs extra height.
        g.gridwidth = 1; g.gridy = 2; g.weighty = 1;
        g.gridx = 0; g.weightx = 0.42; root.add(p2, g);
        g.gridx = 1; g.weightx = 0.26; root.add(p3, g);
        g.gridx = 2; g.weightx = 0.32; root.add(p4, g);

        // ===== PATCHS / INFORMATIONS =====
        JPanel p5 = panel("PATCHS INCLUS", RED); p5.setLayout(new BorderLayout());
        p5.add(new JLabel("<html><body style='width:560px;color:#eeeeee;font-size:11px'>"
            + "<span style='color:#f2c230'><b>Moteur de sous-titres</b></span> (QX77) – sous-titres français affichés dès le début de la voix anglaise, dans la barre noire sous l'image. Présent dans <b>toutes</b> les versions.<br>"
            + "<span style='color:#f2c230'><b>Écrans traduits</b></span> – sauvegarde, menu, titre, fin et générique de fin en français.<br>"
            + "<span style='color:#9a9aa8'>Basé sur la version américaine (USA) du jeu. Les versions Europe et Japon changent seulement le code région et le bloc de sécurité Sega.</span>"
            + "</body></html>"), BorderLayout.NORTH);
        JPanel p6 = panel("INFORMATIONS", RED); p6.setLayout(new BorderLayout());
        p6.add(new JLabel("<html><body style='width:330px;color:#eeeeee;font-size:11px'>"
            + "Mansion of Hidden Souls © Sega<br>"
            + "Sega Mega-CD / Sega CD<br>"
            + "Traduction et hack : QX77 / Groupe Exemple<br>"
            + "Traduction des voix : QX77 (214 sous-titres)"
            + "</body></html>"), BorderLayout.NORTH);
        // p5 spans the first two columns with their combined weight 0.68, so p6 lines up under the
        // creation panel.
        g.gridy = 3; g.weighty = 0; g.gridx = 0; g.gridwidth = 2; g.weightx = 0.68; root.add(p5, g);
        g.gridx = 2; g.gridwidth = 1; g.weightx = 0.32; root.add(p6, g);

        // ===== FOOTER =====
        JPanel foot = new JPanel(new BorderLayout()); foot.setOpaque(false);
        foot.add(lab(VERSION + " – patcher Java", GREY, Font.PLAIN, 11), BorderLayout.WEST);
        foot.add(lab("GROUPE EXEMPLE", GOLD, Font.BOLD, 11), BorderLayout.EAST);
        g.gridy = 4; g.gridx = 0; g.gridwidth = 3; g.weightx = 1; root.add(foot, g);

        // pack() first so the minimum size equals the natural layout size; the window cannot
        // shrink below it.
        setContentPane(root); pack(); setMinimumSize(getSize());
        setLocationRelativeTo(null);
        // défauts
        File desk = new File(System.getProperty("user.home"), "Desktop");
        // Falls back to the home folder when there is no Desktop folder.
        outDir = desk.isDirectory() ? desk : new File(System.getProperty("user.home"));
        refreshOut();

        btnChoose.addActionListener(e -> chooseCue());
        btnOut.addActionListener(e -> chooseOut());
        btnCreate.addActionListener(e -> startPatch());
    }

    static String doneHtml() {
        return "<html><body style='width:330px;color:#eeeeee;font-size:11px'>"
            + "<span style='color:#f2c230'><b>Traduction française :</b></span><br>"
            + "&bull; <b>214 voix sous-titrées</b> (1 ligne de 32 caractères max), affichées dès le début de la voix anglaise<br>"
            + "&bull; Sous-titres dans la barre noire du bas : le jeu reste en plein écran<br>"
            + "&bull; Scènes « voix seule » : le décor reste affiché<br>"
            + "&bull; Écrans de sauvegarde, messages d'erreur et de mémoire<br>"
            + "&bull; Titre : « APPUYEZ SUR START », menu NOUVEAU JEU / CONTINUER<br>"
            + "&bull; « FIN » et générique de fin (rôles, titres) en français<br><br>"
            + "<span style='color:#f2c230'><b>Bonus :</b></span><br>"
            + "&bull; Écran de démarrage QX77 / Groupe Exemple (3 secondes avant le logo SEGA)<br>"
            + "&bull; Choix de la zone : Europe PAL 50 Hz, USA ou Japon NTSC 60 Hz<br>"
            + "&bull; Version Europe : écran titre d'origine « Yumemi Mystery Mansion », traduit<br><br>"
            + "<span style='color:#9a9aa8'>Base : version américaine (USA) du jeu.</span>"
            + "</body></html>";
    }
    void refreshOut() { lblOut.setText("Dossier de sortie : " + shorten(outDir.getAbsolutePath(), 34));
        lblOut.setToolTipText(outDir.getAbsolutePath()); }
    /**
     * Keeps the tail of the path; with n = 34 and a 40-char path it returns "..." plus the last 31
     * chars, 34 chars in total.
     */
    static String shorten(String s, int n) { return s.length() <= n ? s : "..." + s.substring(s.length() - n + 3); }

    void chooseCue() {
        JFileChooser fc = new JFileChooser(); fc.setDialogTitle("Choisis le .cue de Mansion of Hidden Souls (USA)");
        fc.setFileFilter(new FileNameExtensionFilter("Fichier CUE (*.cue)", "cue"));
        File desk = new File(System.getProperty("user.home"), "Desktop");
        if (desk.isDirectory()) fc.setCurrentDirectory(desk);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        loadCue(fc.getSelectedFile());
    }
    void chooseOut() {
        JFileChooser fc = new JFileChooser(outDir); fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Dossier de sortie");
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { outDir = fc.getSelectedFile(); refreshOut(); }
    }
    void setStatus(String s, Color c) { lblStatus.setText(s); lblStatus.setForeground(c); }

    /**
     * Validation order: read and parse the CUE, resolve both tracks, check the size, check the
     * first sector's header, then hash in the background; any failure returns early with a red
     * status.
     */
    void loadCue(File f) {
        // Resets the state first so a rejected file leaves creation disabled even if an earlier
        // file had passed.
        imageOk = false; btnCreate.setEnabled(false);
        cue = f; lblFile.setText(f.getName()); lblSize.setText("—");
        try {
            // ISO-8859-1 maps each byte to one char, so the text can be written back unchanged
            // later by startPatch.
            cueText = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
            List<String> files = new ArrayList<>();
            // The pattern splits on both CRLF and LF line endings.
            for (String l : cueText.split("\r?\n")) {
                // Matches lines starting with FILE in any case after trimming.
                String t = l.trim(); if (!t.toUpperCase().startsWith("FILE")) continue;
                // Takes the text between the first and last double quote; an unquoted FILE name is
                // skipped.
                int q1 = t.indexOf('"'), q2 = t.lastIndexOf('"');
                if (q1 >= 0 && q2 > q1) files.add(t.substring(q1 + 1, q2));
            }
            if (files.size() < 2) { setStatus("✗ CUE inattendu (il faut 2 pistes : données + audio)", RED); return; }
            // Names are resolved against the CUE's folder; entries past the second are ignored.
            track1 = new File(f.getParentFile(), files.get(0)); track2 = new File(f.getParentFile(), files.get(1));
            if (!track1.isFile()) { setStatus("✗ Fichier introuvable : " + files.get(0), RED); return; }
            if (!track2.isFile()) { setStatus("✗ Fichier introuvable : " + files.get(1), RED); return; }
            long sz = track1.length(); lblSize.setText(String.format("%,d octets (Track 1)", sz));
            // The exact-size check runs before any bytes are read, so the sector read below can
            // use readFully on a full RAW chunk.
            if (sz != SIZE_T1) { setStatus("✗ Mauvaise taille : ce n'est pas Mansion of Hidden Souls (USA)", RED); return; }
            // lecture du premier secteur brut : en-tête Sega + zone
            try (RandomAccessFile raf = new RandomAccessFile(track1, "r")) {
                byte[] s = new byte[RAW]; raf.readFully(s);
                // Bytes 16..55 of the raw sector are the start of the first user-data block, where
                // the header text is checked.
                String hdr = new String(s, 16, 40, StandardCharsets.ISO_8859_1);
                // Raw offset 512 is the one-byte region code; Patcher.run overwrites this same
                // offset for other zones.
                String zone = new String(s, 512, 1, StandardCharsets.ISO_8859_1);
                if (!hdr.startsWith("SEGADISCSYSTEM") || !hdr.contains("MANSION") || !zone.equals("U")) {
                    setStatus("✗ Ce disque n'est pas Mansion of Hidden Souls (USA)", RED); return; }
            }
            setStatus("Vérification de l'image...", YELLOW);
            File t1 = track1;
            // Hashing a whole track can take a while, so it runs off the event thread, and the
            // results are posted back with invokeLater; they are dropped if another CUE was
            // chosen meanwhile.
            new Thread(() -> {
                String sha = null; try { sha = sha1(t1, null); } catch (Exception e) {}
                final String fsha = sha;
                SwingUtilities.invokeLater(() -> {
                    if (cue != f) return;
                    if (fsha != null && fsha.equals(SHA_ORIG)) setStatus("✓ Image reconnue (SHA-1 conforme)", GREEN);
                    else setStatus("✓ Image valide (SHA-1 différent de la référence : dump alternatif ?)", YELLOW);
                    // Creation is enabled whether or not the hash matched, and also when hashing
                    // threw.
                    imageOk = true; btnCreate.setEnabled(true);
                });
            }).start();
        } catch (Exception e) { setStatus("✗ Lecture impossible : " + e.getMessage(), RED); }
    }

    /**
     * Finds the first selected radio and uses its array index as the Zone ordinal; get() would
     * throw if none were selected.
     */
    Zone zone() { return Zone.values()[Arrays.asList(radios).indexOf(
        Arrays.stream(radios).filter(AbstractButton::isSelected).findFirst().get())]; }

    /**
     * Runs on the event thread: it confirms an overwrite, checks free space, locks the UI, then
     * moves all file work to a SwingWorker.
     */
    void startPatch() {
        Zone z = zone();
        String base = "Mansion of Hidden Souls FR (" + z.shortName + ")";
        File outBase = new File(outDir, base);
        // Asks for confirmation only when the target folder exists and has at least one entry.
        if (outBase.exists() && outBase.list() != null && outBase.list().length > 0) {
            int ok = JOptionPane.showConfirmDialog(this,
                "Le dossier « " + outBase.getName() + " » existe déjà.\nLes fichiers du même nom seront remplacés. Continuer ?",
                "Dossier existant", JOptionPane.YES_NO_OPTION);
            if (ok != JOptionPane.YES_OPTION) return;
        }
        // Requires at least 700 × 1024 × 1024 = 734,003,200 usable bytes in the parent output
        // folder.
        if (outDir.getUsableSpace() < 700L * 1024 * 1024) {
            JOptionPane.showMessageDialog(this, "Pas assez d'espace libre dans le dossier de sortie (il faut environ 612 Mo).", "Espace insuffisant", JOptionPane.WARNING_MESSAGE); return; }
        setBusy(true);
        // Captured here so the worker never reads the Swing checkbox from its own thread.
        final boolean verify = chkVerify.isSelected();
        SwingWorker<String, Integer> w = new SwingWorker<String, Integer>() {
            @Override protected String doInBackground() throws Exception {
                // mkdirs is harmless when the folder already exists, which is what happens after a
                // confirmed overwrite.
                outBase.mkdirs();
                File o1 = new File(outBase, base + " (Track 1).bin"), o2 = new File(outBase, base + " (Track 2).bin"),
                     oc = new File(outBase, base + ".cue");
                Patcher.run(track1, o1, z, p -> publish(p));
                // The audio track is copied byte for byte, replacing any existing file.
                Files.copy(track2.toPath(), o2.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Replaces every occurrence of each old file name with the new one, keeping the
                // rest of the CUE text as it was.
                String cueNew = cueText.replace(track1.getName(), o1.getName()).replace(track2.getName(), o2.getName());
                Files.write(oc.toPath(), cueNew.getBytes(StandardCharsets.ISO_8859_1));
                String msg = "";
                // Compares only when expected.properties gives a hash for this zone's code; the
                // match is case-insensitive, and without a hash the message says so.
                if (verify) {
                    String exp = Patcher.expected(z);
                    String sha = sha1(o1, p -> publish(1000 + p));
                    if (exp != null && !exp.equalsIgnoreCase(sha)) throw new IOException("Vérification échouée : SHA-1 inattendu (" + sha + ").");
                    msg = exp != null ? "\nVérification SHA-1 : OK" : "\nVérification SHA-1 : aucune référence pour cette zone";
                }
                return outBase.getAbsolutePath() + msg;
            }
            @Override protected void process(List<Integer> ch) {
                // Only the latest value of each batch matters, so earlier queued values are
                // skipped.
                int p = ch.get(ch.size() - 1);
                // With verification, patching fills 0..500 and hashing, published as 1000+p, fills
                // 500..1000; for example p=600 shows 300 and 1400 shows 700, while without
                // verification p is shown as is.
                bar.setValue(verify && p >= 1000 ? 500 + (p - 1000) / 2 : (verify ? p / 2 : p)); }
            @Override protected void done() {
                setBusy(false);
                // get() rethrows any worker exception wrapped in an ExecutionException, which
                // sends control to the error branch.
                try { String res = get(); bar.setValue(1000);
                    JOptionPane.showMessageDialog(Main.this, "Terminé !\n\nTon jeu (" + z.label + ") est dans :\n" + res
                        + "\n\nCharge le fichier .cue dans ton émulateur ou ton lecteur.", "Patch terminé", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) { bar.setValue(0);
                    // The worker's own exception is the cause, and its message is what gets shown.
                    Throwable c = e.getCause() != null ? e.getCause() : e;
                    JOptionPane.showMessageDialog(Main.this, "Erreur :\n" + c.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE); }
            }
        };
        w.execute();
    }
    /**
     * Locks or unlocks all inputs together; the progress bar is reset only when locking.
     */
    void setBusy(boolean b) { btnCreate.setEnabled(!b && imageOk); btnChoose.setEnabled(!b); btnOut.setEnabled(!b);
        for (JRadioButton r : radios) r.setEnabled(!b); if (b) bar.setValue(0); }

    // ---- SHA-1 (avec progression) ----
    static String sha1(File f, Prog pr) throws Exception {
        // Reads in 1 MiB chunks and reports done × 1000 / total after each; an empty file never
        // reaches the division because the first read ends the loop.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        long total = f.length(), done = 0; byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(f)) {
            int n; while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); done += n;
                if (pr != null) pr.p((int) (done * 1000 / total)); } }
        // Two lowercase hex digits per digest byte, giving 40 chars for SHA-1, the same format as
        // SHA_ORIG.
        StringBuilder sb = new StringBuilder(); for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ================= PATCHER =================
    static class Patcher {
        /**
         * EDC is a 256-entry table for a bit-reflected CRC, built by eight
         * shift-and-conditional-xor steps per byte value.
         */
        static int[] EDC = new int[256], F = new int[256], B = new int[256];
        static { for (int i = 0; i < 256; i++) { int r = i; for (int k = 0; k < 8; k++) r = (r >>> 1) ^ ((r & 1) != 0 ? 0xD8018001 : 0); EDC[i] = r; }
            // F[i] is multiplication by 2 in the 256-element field reduced by 0x11D, and B undoes
            // the map i to i ^ F[i], which eccBlock uses to solve for the parity pair.
            for (int i = 0; i < 256; i++) { int v = ((i << 1) ^ (((i & 0x80) != 0) ? 0x11D : 0)) & 0xFF; F[i] = v; B[i ^ v] = i; } }
        /**
         * Table-driven CRC starting from 0, one byte per step, over the first len bytes.
         */
        static int edc(byte[] d, int len) { int r = 0; for (int i = 0; i < len; i++) r = (r >>> 8) ^ EDC[(r ^ d[i]) & 0xFF]; return r; }
        /**
         * Computes major pairs of parity bytes over a 2-D walk of d with size = major × minor
         * bytes, writing the first byte of each pair to out[m] and the second to out[m + major].
         */
        static void eccBlock(byte[] d, int major, int minor, int majorMult, int minorInc, byte[] out) {
            int size = major * minor;
            for (int m = 0; m < major; m++) {
                // Even and odd m share a start column; for example the P call with m=3 starts at
                // 1×2+1 = 3 and then steps by 86.
                int idx = (m >> 1) * majorMult + (m & 1); int a = 0, b = 0;
                // The index wraps modulo size, which makes the Q walk run diagonally; a
                // accumulates the weighted sum through F while b holds the plain xor sum.
                for (int i = 0; i < minor; i++) { int v = d[idx] & 0xFF; idx += minorInc; if (idx >= size) idx -= size; a ^= v; b ^= v; a = F[a]; }
                // Chooses the two parity bytes so that the weighted and unweighted sums over the
                // column, parity included, come to zero.
                a = B[F[a] ^ b]; b = a ^ b; out[m] = (byte) a; out[m + major] = (byte) b;
            }
        }
        /**
         * Rebuilds the check bytes of a raw sector after its user data changed; sectors that are
         * not changed keep their original bytes.
         */
        static void fix(byte[] s) {
            // The checksum covers bytes 0..2063 (sync, header and data) and is stored
            // little-endian at 2064..2067.
            int e = edc(s, 2064); s[2064] = (byte) e; s[2065] = (byte) (e >>> 8); s[2066] = (byte) (e >>> 16); s[2067] = (byte) (e >>> 24);
            // The eight bytes after the checksum are zeroed before parity, since they lie inside
            // the range covered by both parity codes.
            Arrays.fill(s, 2068, 2076, (byte) 0);
            byte[] tmp = new byte[2340];
            // P parity covers 2064 bytes from offset 12: 86 columns of 24 bytes, giving 172 bytes
            // at 2076.
            System.arraycopy(s, 12, tmp, 0, 2064); byte[] p = new byte[172]; eccBlock(tmp, 86, 24, 2, 86, p); System.arraycopy(p, 0, s, 2076, 172);
            // Q parity covers 2236 bytes from offset 12, including the P bytes just written, so P
            // must be computed first; its 104 bytes end exactly at 2352.
            System.arraycopy(s, 12, tmp, 0, 2236); byte[] q = new byte[104]; eccBlock(tmp, 52, 43, 86, 88, q); System.arraycopy(q, 0, s, 2248, 104);
        }
        /**
         * Loads a whole /data resource into memory and fails with an IOException when it is
         * missing.
         */
        static byte[] res(String name) throws IOException {
            try (InputStream in = Main.class.getResourceAsStream("/data/" + name)) {
                if (in == null) throw new IOException("ressource manquante : " + name);
                ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); return bo.toByteArray(); } }
        /**
         * Looks up the expected hash under the zone's one-letter code; a missing file, missing key
         * or read error all give null.
         */
        static String expected(Zone z) {
            try (InputStream in = Main.class.getResourceAsStream("/data/expected.properties")) {
                if (in == null) return null;
                Properties p = new Properties(); p.load(in); return p.getProperty(z.code);
            } catch (Exception e) { return null; } }

        /**
         * Streams src to dst one raw sector at a time. Per sector it applies pack data, then
         * Europe delta data, then the region header on sector 0, and it recomputes check bytes
         * only if something changed.
         */
        static void run(File src, File dst, Zone z, Prog pr) throws Exception {
            // Only USA has no blob, and USA never reaches the header write that reads secu.
            byte[] secu = z.blob == null ? null : res(z.blob);
            // Integer division, so trailing bytes short of a full sector are never copied.
            long total = src.length() / RAW;
            // chargements en mémoire
            Map<Integer, byte[]> eu = null;
            // Loaded fully into a sector-indexed map so it can be looked up per sector without
            // walking a second stream.
            if (z == Zone.EUROPE) eu = loadDelta("/data/eu_titre.bin");
            // The pack is inflated as one stream read alongside the image; try-with-resources
            // closes all three streams even on failure.
            try (InputStream in = new BufferedInputStream(new FileInputStream(src), 1 << 20);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(dst), 1 << 20);
                 DataInputStream packIn = new DataInputStream(new BufferedInputStream(new InflaterInputStream(headerless("/data/pack.bin")), 1 << 20))) {
                // pack : suite de plages (premier secteur, nombre de secteurs), chacune suivie de ses données
                byte[] buf = new byte[RAW]; byte[] blocPack = new byte[2048];
                // debutCur set to -1 means no pack ranges are left.
                int debutCur, restant = 0;
                // Range headers are little-endian ints, so big-endian readInt is byte-reversed;
                // bytes 0A 00 00 00 give 10, and an empty pack leaves debutCur at -1.
                try { debutCur = Integer.reverseBytes(packIn.readInt()); restant = Integer.reverseBytes(packIn.readInt()); } catch (EOFException e) { debutCur = -1; }
                // prochainSecteur is the next sector to replace and restant counts the sectors left
                // in the current range.
                int prochainSecteur = debutCur;
                // Ranges must come in ascending sector order with positive counts, because a
                // sector is matched only when ls equals prochainSecteur.
                for (long ls = 0; ls < total; ls++) {
                    readFully(in, buf);
                    boolean modif = false;
                    // A range (100, 3) replaces the user data of sectors 100, 101 and 102 with the
                    // next 3 × 2048 pack bytes and then reads the next range header.
                    if (debutCur >= 0 && ls == prochainSecteur) { packIn.readFully(blocPack); System.arraycopy(blocPack, 0, buf, 16, 2048); modif = true; prochainSecteur++;
                        // End of the pack stream turns pack matching off for the remaining
                        // sectors.
                        if (--restant == 0) { try { debutCur = Integer.reverseBytes(packIn.readInt()); restant = Integer.reverseBytes(packIn.readInt()); prochainSecteur = debutCur; } catch (EOFException e) { debutCur = -1; } } }
                    // Applied after the pack, so on a sector both touch the Europe data wins.
                    if (eu != null) { byte[] blocEu = eu.get((int) ls); if (blocEu != null) { System.arraycopy(blocEu, 0, buf, 16, 2048); modif = true; } }
                    // Sector 0 carries the disc header; USA keeps the image's own bytes here.
                    if (ls == 0 && z != Zone.USA) {
                        // A one-letter code plus 15 spaces gives exactly the 16 bytes copied at
                        // offset 512.
                        byte[] hdr = (z.code + "               ").getBytes(StandardCharsets.ISO_8859_1);
                        // The security blob follows directly at 528, and its length alone decides
                        // how many bytes are overwritten.
                        System.arraycopy(hdr, 0, buf, 512, 16); System.arraycopy(secu, 0, buf, 528, secu.length); modif = true;
                    }
                    // Unchanged sectors keep their original check bytes, so the output stays
                    // identical to the input outside patched sectors.
                    if (modif) fix(buf);
                    out.write(buf);
                    // Reports every 1024 sectors; for example sector 128000 of 257288 reports 497.
                    if ((ls & 0x3FF) == 0) pr.p((int) (ls * 1000 / total));
                }
            }
            // Always ends at 1000, which startPatch maps to the half-way point when verifying.
            pr.p(1000);
        }
        /**
         * Reads the same range format as the pack (little-endian start and count, then count
         * 2048-byte blocks) into a map keyed by sector; a later duplicate sector overwrites an
         * earlier one.
         */
        static Map<Integer, byte[]> loadDelta(String name) throws IOException {
            Map<Integer, byte[]> m = new HashMap<>();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(headerless(name)), 1 << 20))) {
                while (true) { int deb, longr;
                    // A clean end of file between ranges ends the loop, while a short data block
                    // throws from readFully.
                    try { deb = Integer.reverseBytes(in.readInt()); longr = Integer.reverseBytes(in.readInt()); } catch (EOFException e) { break; }
                    for (int i = 0; i < longr; i++) { byte[] s = new byte[2048]; in.readFully(s); m.put(deb + i, s); } }
            }
            return m;
        }
        /**
         * Checks and skips a fixed nine-character tag before the compressed body and returns the
         * stream placed at the first byte after it.
         */
        static InputStream headerless(String name) throws IOException {
            InputStream in = Main.class.getResourceAsStream(name);
            if (in == null) throw new IOException("pack manquant");
            // Loops because read may return fewer bytes than asked, and treats end of stream
            // before nine bytes as an invalid pack.
            byte[] head = new byte[9]; int off = 0; while (off < 9) { int n = in.read(head, off, 9 - off); if (n < 0) throw new IOException("pack invalide"); off += n; }
            if (!new String(head, StandardCharsets.ISO_8859_1).equals("MOHSPACK2")) throw new IOException("pack invalide");
            return in;
        }
        /**
         * Fills b completely or throws EOFException, so a truncated image stops the patch instead
         * of writing a partial sector.
         */
        static void readFully(InputStream in, byte[] b) throws IOException {
            int off = 0; while (off < b.length) { int n = in.read(b, off, b.length - off); if (n < 0) throw new EOFException("image trop courte"); off += n; } }
    }

    /**
     * Progress callback taking a value from 0 to 1000.
     */
    interface Prog { void p(int permille); }
}
