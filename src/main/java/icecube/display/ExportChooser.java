package icecube.display;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Chooser for exporting the pages of a display: the output directory,
 * the base name and format of the files, and which DOM names make up
 * the prefix of the file names when the files are separated by DOM.
 */
class ExportChooser extends JFileChooser {
    private JTextField baseNameField = new JTextField("domdisplay", 12);
    JComboBox formatComboBox =
            new JComboBox(new String[] {"txt", "eps", "gif", "png", "pdf", "ps"});
    private JCheckBox mbidCheckBox = new JCheckBox("MBID");
    private JCheckBox domIDCheckBox = new JCheckBox("DOM ID");
    private JCheckBox nicknameCheckBox = new JCheckBox("Nickname");
    private JCheckBox positionCheckBox = new JCheckBox("Position");

    /**
     * The directory, made absolute, is the one chosen until the user
     * chooses another, so new File("") means the working directory.
     */
    public ExportChooser(File directory) {
        super(directory.getAbsoluteFile());
        setDialogTitle("Export");
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        formatComboBox.setSelectedItem("png");

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 3, 2, 3);
        panel.add(new JLabel("Base name"), c);
        c.gridy++;
        panel.add(baseNameField, c);
        c.gridy++;
        panel.add(new JLabel("Format"), c);
        c.gridy++;
        panel.add(formatComboBox, c);
        c.gridy++;
        // Choosing any name separates the files by DOM.
        panel.add(new JLabel("One file per DOM, named by"), c);
        c.gridy++;
        panel.add(mbidCheckBox, c);
        c.gridy++;
        panel.add(domIDCheckBox, c);
        c.gridy++;
        panel.add(nicknameCheckBox, c);
        c.gridy++;
        panel.add(positionCheckBox, c);
        setAccessory(panel);
    }

    /**
     * The chosen directory, made absolute; the current directory when
     * none is selected (null only while the chooser is being built).
     */
    public File getSelectedFile() {
        File file = super.getSelectedFile();
        if (file == null) {
            file = getCurrentDirectory();
        }
        return file == null ? null : file.getAbsoluteFile();
    }

    public String getBaseName() {
        return baseNameField.getText().trim();
    }

    public void setBaseName(String baseName) {
        baseNameField.setText(baseName);
    }

    /**
     * The file extension: txt, eps, gif, png, pdf or ps.
     */
    public String getFormat() {
        return (String) formatComboBox.getSelectedItem();
    }

    /**
     * Which DOM names make up the file name prefix.
     */
    public void setPrefixOptions(boolean mbid, boolean domID,
                                 boolean nickname, boolean position) {
        mbidCheckBox.setSelected(mbid);
        domIDCheckBox.setSelected(domID);
        nicknameCheckBox.setSelected(nickname);
        positionCheckBox.setSelected(position);
    }

    /**
     * Files are separated by DOM whenever a name is chosen for the prefix,
     * so that every DOM's files have their own names.
     */
    public boolean getSeparateByDOMFlag() {
        return mbidCheckBox.isSelected() || domIDCheckBox.isSelected()
            || nicknameCheckBox.isSelected() || positionCheckBox.isSelected();
    }

    /**
     * The chosen names of a DOM joined with "-", in the order MBID, DOM ID,
     * nickname, position; names the DOM lacks are left out, and the MBID
     * stands in when it has none of the chosen ones. "" when none is chosen.
     */
    public String getPrefix(Long mbid, DOMNames domNames) {
        String prefix = "";
        if (mbidCheckBox.isSelected()) {
            prefix = join(prefix, DOMNames.longToString(mbid));
        }
        if (domIDCheckBox.isSelected()) {
            prefix = join(prefix, domNames.domID(mbid));
        }
        if (nicknameCheckBox.isSelected()) {
            prefix = join(prefix, domNames.nickname(mbid));
        }
        if (positionCheckBox.isSelected()) {
            prefix = join(prefix, domNames.position(mbid));
        }
        if (prefix.equals("") && getSeparateByDOMFlag()) {
            prefix = DOMNames.longToString(mbid);
        }
        return prefix;
    }

    private static String join(String prefix, String name) {
        if (name == null) return prefix;
        if (prefix.equals("")) return name;
        return prefix + "-" + name;
    }
}
