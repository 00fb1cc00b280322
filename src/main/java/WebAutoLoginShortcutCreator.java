/*
 * Builds a Swing window that collects an account, a password and a carrier choice, then turns them
 * into a Windows shortcut on the user's desktop that runs a bundled web-auto-login.exe with those
 * values as arguments. Creating the shortcut first copies the executable out of the class path
 * into the folder that holds the running JAR. It then writes a temporary UTF-16LE VBScript and
 * runs it with cscript, which saves WebAutoLogin.lnk. A second button copies that desktop shortcut
 * into the per-user Startup folder, so it only works after a shortcut has been created. Both
 * actions build the same desktop path from user.home plus Desktop, and that file is the only state
 * they share.
 */
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The input widgets are kept as fields so the button listeners, which run later on the event
 * thread, can read their current values.
 */
public class WebAutoLoginShortcutCreator extends JFrame {
    private JTextField accountField;
    private JPasswordField passwordField;
    private JComboBox<String> carrierComboBox;
    private JButton createShortcutButton;
    private JButton addToStartupButton;
    private JButton helpButton;

    // 设置全局字体
    private static final Font MAIN_FONT = new Font("微软雅黑", Font.PLAIN, 14);
    // 设置背景颜色
    private static final Color BACKGROUND_COLOR = new Color(240, 240, 240);
    // 设置按钮颜色
    private static final Color BUTTON_COLOR = new Color(0, 128, 255);
    // 设置文字颜色
    private static final Color TEXT_COLOR = Color.BLACK;

    /**
     * Lays the window out as a two-column grid. Row 0 holds the title, rows 1 to 6 hold the
     * label/field pairs with a grey hint under each field, and rows 7 to 9 hold one full-width
     * button each.
     */
    public WebAutoLoginShortcutCreator() {
        setTitle("创建校园网自动登录快捷方式");
        setSize(450, 550);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setLayout(new GridBagLayout());
        // One constraints object is reused for every component. GridBagLayout copies it on each
        // add, so later changes do not move earlier components. Any field a block does not reset,
        // such as gridwidth or anchor, carries over from the previous component.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // 设置窗口背景颜色
        getContentPane().setBackground(BACKGROUND_COLOR);

        // 添加标题标签
        JLabel titleLabel = new JLabel("校园网自动登录快捷方式创建器");
        titleLabel.setFont(new Font("微软雅黑", Font.BOLD, 20));
        titleLabel.setForeground(TEXT_COLOR);
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The title spans both columns. This width stays in effect until it is set back to 1 for
        // the account row.
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        add(titleLabel, gbc);

        // 校园网账号标签和文本框
        JLabel accountLabel = new JLabel("校园网账号:");
        accountLabel.setFont(MAIN_FONT);
        accountLabel.setForeground(TEXT_COLOR);
        gbc.gridx = 0;
        gbc.gridy = 1;
        // Back to one column for the label/field rows 1 to 6. The hint rows rely on this
        // carried-over value.
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.LINE_END;
        add(accountLabel, gbc);
        accountField = new JTextField();
        accountField.setFont(MAIN_FONT);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.LINE_START;
        add(accountField, gbc);
        // 添加账号提示信息
        JLabel accountTipLabel = new JLabel("请输入您的校园网账号");
        accountTipLabel.setFont(MAIN_FONT);
        accountTipLabel.setForeground(Color.GRAY);
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.LINE_START;
        add(accountTipLabel, gbc);

        // 校园网密码标签和密码框
        JLabel passwordLabel = new JLabel("校园网密码:");
        passwordLabel.setFont(MAIN_FONT);
        passwordLabel.setForeground(TEXT_COLOR);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.LINE_END;
        add(passwordLabel, gbc);
        passwordField = new JPasswordField();
        passwordField.setFont(MAIN_FONT);
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.LINE_START;
        add(passwordField, gbc);
        // 添加密码提示信息
        JLabel passwordTipLabel = new JLabel("请输入您的校园网密码");
        passwordTipLabel.setFont(MAIN_FONT);
        passwordTipLabel.setForeground(Color.GRAY);
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.anchor = GridBagConstraints.LINE_START;
        add(passwordTipLabel, gbc);

        // 运营商标签和下拉框
        JLabel carrierLabel = new JLabel("运营商:");
        carrierLabel.setFont(MAIN_FONT);
        carrierLabel.setForeground(TEXT_COLOR);
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.anchor = GridBagConstraints.LINE_END;
        add(carrierLabel, gbc);
        // The order of this array fixes the number passed as -m. The first entry gives index 0 and
        // the last gives 3. The box starts with the first entry selected.
        String[] carriers = {"校园网", "中国移动", "中国电信", "中国联通"};
        carrierComboBox = new JComboBox<>(carriers);
        carrierComboBox.setFont(MAIN_FONT);
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.anchor = GridBagConstraints.LINE_START;
        add(carrierComboBox, gbc);
        // 添加运营商提示信息
        JLabel carrierTipLabel = new JLabel("请选择您使用的运营商");
        carrierTipLabel.setFont(MAIN_FONT);
        carrierTipLabel.setForeground(Color.GRAY);
        gbc.gridx = 1;
        gbc.gridy = 6;
        gbc.anchor = GridBagConstraints.LINE_START;
        add(carrierTipLabel, gbc);

        // 创建快捷方式按钮
        createShortcutButton = new JButton("创建快捷方式");
        createShortcutButton.setFont(MAIN_FONT);
        createShortcutButton.setBackground(BUTTON_COLOR);
        createShortcutButton.setForeground(Color.WHITE);
        // The empty border replaces the look-and-feel border and gives 10 pixels of vertical and
        // 20 of horizontal padding around the text.
        createShortcutButton.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        createShortcutButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String account = accountField.getText();
                // getPassword returns a char array, so it is turned into a String here to be
                // joined into the command text.
                String password = new String(passwordField.getPassword());
                int carrierIndex = carrierComboBox.getSelectedIndex();
                createShortcut(account, password, carrierIndex);
            }
        });
        gbc.gridx = 0;
        gbc.gridy = 7;
        // Buttons span both columns again, one per row from 7 to 9, centred.
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        add(createShortcutButton, gbc);

        // 添加到自启动按钮
        addToStartupButton = new JButton("添加到自启动");
        addToStartupButton.setFont(MAIN_FONT);
        addToStartupButton.setBackground(BUTTON_COLOR);
        addToStartupButton.setForeground(Color.WHITE);
        addToStartupButton.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        addToStartupButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addShortcutToStartup();
            }
        });
        gbc.gridx = 0;
        gbc.gridy = 8;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        add(addToStartupButton, gbc);

        // 帮助按钮
        helpButton = new JButton("帮助 - 使用方法");
        helpButton.setFont(MAIN_FONT);
        helpButton.setBackground(BUTTON_COLOR);
        helpButton.setForeground(Color.WHITE);
        helpButton.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showUsageInfo();
            }
        });
        gbc.gridx = 0;
        gbc.gridy = 9;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        add(helpButton, gbc);
    }

    /**
     * Runs on the event thread and blocks it while cscript runs. Each outcome ends in a dialog:
     * extraction failure, a non-zero exit code, an I/O or interrupt error, or success followed by
     * opening the desktop folder.
     */
    private void createShortcut(String account, String password, int carrierIndex) {
        // 从 JAR 中提取 web-auto-login.exe 到外部
        File exeFile = extractExeFromJar();
        // extractExeFromJar returns null both when the resource is absent and when any exception
        // occurs, so both cases land here.
        if (exeFile == null) {
            JOptionPane.showMessageDialog(this, "无法从 JAR 中提取 web-auto-login.exe！", "错误", JOptionPane.ERROR_MESSAGE);
            // 提取失败时打开当前文件夹
            try {
                // "." is the process working directory, which need not be the JAR's folder where
                // extraction was attempted.
                Desktop.getDesktop().open(new File("."));
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "打开当前文件夹失败: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }
        // 构建命令
        String command = exeFile.getAbsolutePath() + " -a " + account + " -p " + password + " -m " + carrierIndex;
        // 获取桌面路径
        String desktopPath = System.getProperty("user.home") + File.separator + "Desktop";
        // The same path is rebuilt in addShortcutToStartup, so the file name and folder must stay
        // in step in both methods.
        File shortcutFile = new File(desktopPath + File.separator + "WebAutoLogin.lnk");
        try {
            // 先创建一个 VBS 脚本文件，处理路径中的特殊字符
            File tempVbsFile = File.createTempFile("shortcutScript", ".vbs");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempVbsFile), StandardCharsets.UTF_16LE)) {
                // cscript 只能读取 ANSI 或带 BOM 的 UTF-16LE 脚本，这样中文路径和账号密码才不会乱码
                writer.write('\uFEFF');
                // The script builds a shell object, creates a shortcut object at the desktop path,
                // sets its target and arguments, and saves it.
                String vbsScript = "Set oWS = WScript.CreateObject(\"WScript.Shell\")\n";
                // Paths pass through escapePath before being placed inside the VBS string
                // literals.
                vbsScript += "Set oLink = oWS.CreateShortcut(\"" + escapePath(shortcutFile.getAbsolutePath()) + "\")\n";
                vbsScript += "oLink.TargetPath = \"" + escapePath(exeFile.getAbsolutePath()) + "\"\n";
                // 参数为可执行文件路径之后的部分，双引号在 VBS 字符串中需写成两个
                vbsScript += "oLink.Arguments = \"" + command.substring(exeFile.getAbsolutePath().length() + 1).replace("\"", "\"\"") + "\"\n";
                // Without Save the shortcut object exists only inside the script, and no .lnk file
                // is written.
                vbsScript += "oLink.Save\n";
                writer.write(vbsScript);
            }

            // 为进程设置环境变量
            ProcessBuilder processBuilder = new ProcessBuilder("cscript", "//nologo", tempVbsFile.getAbsolutePath());
            // These variables go only into the child process environment. The JVM's own
            // environment is left unchanged.
            processBuilder.environment().put("NLS_LANG", ".UTF8");
            processBuilder.environment().put("PYTHONIOENCODING", "utf-8");
            processBuilder.environment().put("JAVA_TOOL_OPTIONS", "-Dfile.encoding=UTF-8");

            Process process = processBuilder.start();
            // Exit code 0 is taken as success. Any other code is shown to the user, and the temp
            // script is still deleted afterwards.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                JOptionPane.showMessageDialog(this, "快捷方式创建成功！");
                // 创建成功后打开桌面文件夹
                try {
                    Desktop.getDesktop().open(new File(desktopPath));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this, "打开桌面文件夹失败: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(this, "快捷方式创建失败，退出码: " + exitCode);
            }

            // 删除临时的 VBS 脚本文件
            tempVbsFile.delete();
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "创建快捷方式时出错: " + ex.getMessage());
        }
    }

    // 用于转义路径中的反斜杠
    private String escapePath(String path) {
        // Doubles each backslash, so C:\Users\me becomes C:\\Users\\me. Other characters pass
        // through unchanged.
        return path.replace("\\", "\\\\");
    }

    /**
     * Copies rather than recreates the shortcut, so the Startup copy carries whatever arguments
     * the desktop shortcut held when it was copied.
     */
    private void addShortcutToStartup() {
        String desktopPath = System.getProperty("user.home") + File.separator + "Desktop";
        File shortcutFile = new File(desktopPath + File.separator + "WebAutoLogin.lnk");
        // Without this check, Files.copy would raise an error for the missing source. The early
        // message tells the user which step to run first.
        if (!shortcutFile.exists()) {
            JOptionPane.showMessageDialog(this, "桌面快捷方式未找到，请先创建快捷方式！", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // 获取自启动文件夹路径
        String startupPath = System.getProperty("user.home") + File.separator + "AppData" + File.separator +
                "Roaming" + File.separator + "Microsoft" + File.separator + "Windows" + File.separator +
                "Start Menu" + File.separator + "Programs" + File.separator + "Startup";
        File startupDir = new File(startupPath);
        if (!startupDir.exists()) {
            // The result of mkdirs is not checked. If the folder cannot be made, the copy below
            // fails and its IOException is reported.
            startupDir.mkdirs();
        }
        File targetFile = new File(startupPath + File.separator + "WebAutoLogin.lnk");
        try {
            // REPLACE_EXISTING lets the button be pressed again after a new desktop shortcut is
            // made, overwriting the earlier Startup copy.
            Files.copy(shortcutFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            JOptionPane.showMessageDialog(this, "快捷方式已添加到自启动！");
            // 添加自启动后打开自启动文件夹
            try {
                // Opening the folder is separate from the copy. If it fails, only a second error
                // dialog appears and the copy still stands.
                Desktop.getDesktop().open(startupDir);
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "打开自启动文件夹失败: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "添加到自启动时出错: " + ex.getMessage());
        }
    }

    /**
     * Returns the written file, or null if the resource is missing or any step fails. Callers
     * treat null as the single failure signal.
     */
    private File extractExeFromJar() {
        try {
            // Locates the JAR, or the classes directory when running unpacked, through its code
            // source URL. Going through toURI decodes escapes such as %20 in the path.
            String jarPath = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File jarFile = new File(jarPath);
            File jarDir = jarFile.getParentFile();
            // The executable is written next to the JAR, so that folder must be writable. An
            // existing file of this name is truncated and overwritten.
            File exeFile = new File(jarDir, "web-auto-login.exe");

            try (InputStream in = getClass().getResourceAsStream("/web-auto-login.exe")) {
                // A null stream means the executable was not packaged on the class path.
                if (in == null) {
                    return null;
                }
                try (OutputStream out = new FileOutputStream(exeFile)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    // read returns -1 only at end of stream. Each pass writes just bytesRead
                    // bytes, because the last chunk is usually shorter than 4096.
                    while ((bytesRead = in.read(buffer))!= -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }
            }
            // Reached only after both streams have closed, so the file is fully flushed before its
            // path is used in the shortcut.
            return exeFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a fixed help text and shows it in a modal information dialog. It reads no state.
     */
    private void showUsageInfo() {
        StringBuilder usageInfo = new StringBuilder();
        usageInfo.append("使用方法：\n");
        usageInfo.append("1. 打开程序后，在“校园网账号”和“校园网密码”字段中分别输入您的校园网账号和密码。\n");
        usageInfo.append("2. 在“运营商”下拉框中选择您使用的运营商。\n");
        usageInfo.append("3. 点击“创建快捷方式”按钮，程序会在桌面上创建一个自动登录校园网的快捷方式。\n");
        usageInfo.append("4. 若需要在系统启动时自动登录校园网，可点击“添加到自启动”按钮。\n\n");
        usageInfo.append("基于sample_author大佬的项目。");
        JOptionPane.showMessageDialog(this, usageInfo.toString(), "使用方法", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void main(String[] args) {
        try {
            // Set before any component is created so every widget picks up the system look. A
            // failure here only prints and the default look is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        // The window is built and shown on the event dispatch thread, as Swing requires for
        // component creation.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                WebAutoLoginShortcutCreator gui = new WebAutoLoginShortcutCreator();
                gui.setVisible(true);
            }
        });
    }
}
