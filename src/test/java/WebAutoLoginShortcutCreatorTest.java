/*
 * Drives the shortcut creator end to end through the window its main method opens, with user.home
 * pointed at a fresh temporary folder for each test. Each test types into the real fields, presses
 * real buttons and compares the option-pane messages and the text lines of the .lnk files written
 * under that folder. The click helper handles the modal dialogs: it records each dialog's message
 * and closes it so the click handler can continue.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// 通过 main 打开的真实窗口和真实按钮测试各项功能；需要显示器（xvfb-run）和 PATH 中 stubs/ 的 cscript
class WebAutoLoginShortcutCreatorTest {
    @TempDir
    Path home;
    private WebAutoLoginShortcutCreator frame;

    @BeforeEach
    void start() throws Exception {
        // Set before main runs, so the Desktop and AppData paths the tests check fall inside the
        // temporary folder.
        System.setProperty("user.home", home.toString());
        WebAutoLoginShortcutCreator.main(new String[0]);
        // An empty task on the event thread makes the test wait for work main has already queued,
        // so its frame is showing before the search below.
        SwingUtilities.invokeAndWait(() -> { });
        // Frames from earlier tests were disposed and no longer show, so only this test's frame is
        // picked.
        for (Frame shown : Frame.getFrames()) {
            if (shown instanceof WebAutoLoginShortcutCreator && shown.isShowing()) {
                frame = (WebAutoLoginShortcutCreator) shown;
            }
        }
    }

    @AfterEach
    void close() throws Exception {
        // Disposing here keeps the next test's frame search from finding this window.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void mainShowsFieldsCarriersAndButtons() {
        assertEquals("创建校园网自动登录快捷方式", frame.getTitle());
        // There is exactly one of each because find matches exact classes, so the JPasswordField,
        // a JTextField subclass, is not counted twice.
        assertEquals(1, find(frame, JTextField.class).size());
        assertEquals(1, find(frame, JPasswordField.class).size());
        JComboBox<?> carriers = find(frame, JComboBox.class).get(0);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < carriers.getItemCount(); i++) {
            names.add(carriers.getItemAt(i));
        }
        assertEquals(Arrays.asList("校园网", "中国移动", "中国电信", "中国联通"), names);
        List<String> buttons = new ArrayList<>();
        for (JButton button : find(frame, JButton.class)) {
            buttons.add(button.getText());
        }
        assertEquals(Arrays.asList("创建快捷方式", "添加到自启动", "帮助 - 使用方法"), buttons);
    }

    @Test
    void helpShowsTheFourSteps() throws Exception {
        String usage = click("帮助 - 使用方法").get(0);
        assertTrue(usage.startsWith("使用方法："), usage);
        for (String step : new String[] {"\n1. ", "\n2. ", "\n3. ", "\n4. "}) {
            assertTrue(usage.contains(step), usage);
        }
    }

    @Test
    void createWritesDesktopShortcutToTheExtractedClient() throws Exception {
        Files.createDirectory(home.resolve("Desktop"));
        // The quote inside the password must reach the Arguments line unchanged, and 中国电信 becomes
        // "-m 2".
        assertEquals("快捷方式创建成功！", create("20260001", "pa\"ss", "中国电信"));

        // The client exe is expected next to the test classes folder, in its parent directory.
        File classes = new File(WebAutoLoginShortcutCreator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File exe = new File(classes.getParentFile(), "web-auto-login.exe");
        assertTrue(exe.isFile());
        assertEquals(Arrays.asList("TargetPath=" + exe.getAbsolutePath(), "Arguments=-a 20260001 -p pa\"ss -m 2"),
                Files.readAllLines(home.resolve("Desktop/WebAutoLogin.lnk")));
    }

    @Test
    void createHandlesChineseUserFolderAndPassword() throws Exception {
        Path chineseHome = Files.createDirectories(home.resolve("张三/Desktop")).getParent();
        // The property changes after main has run, so this only passes if the path is read when
        // the button is clicked.
        System.setProperty("user.home", chineseHome.toString());
        assertEquals("快捷方式创建成功！", create("20260001", "密码", "中国移动"));
        // Here 中国移动 maps to "-m 1", and the Chinese password and folder name must survive
        // unchanged.
        assertEquals("Arguments=-a 20260001 -p 密码 -m 1", Files.readAllLines(chineseHome.resolve("Desktop/WebAutoLogin.lnk")).get(1));
    }

    @Test
    void createWithoutDesktopFolderReportsTheExitCode() throws Exception {
        // No Desktop folder is created here, so creation must fail and report an exit code.
        String message = create("20260001", "secret", "校园网");
        assertTrue(message.startsWith("快捷方式创建失败，退出码: "), message);
    }

    @Test
    void startupNeedsTheDesktopShortcutThenCopiesIt() throws Exception {
        // Before any desktop shortcut exists, the startup button only reports an error.
        assertEquals("桌面快捷方式未找到，请先创建快捷方式！", click("添加到自启动").get(0));

        Files.createDirectory(home.resolve("Desktop"));
        create("20260001", "secret", "中国联通");
        assertEquals("快捷方式已添加到自启动！", click("添加到自启动").get(0));
        Path startup = home.resolve("AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup/WebAutoLogin.lnk");
        // The startup copy must match the desktop shortcut line for line.
        assertEquals(Files.readAllLines(home.resolve("Desktop/WebAutoLogin.lnk")), Files.readAllLines(startup));
    }

    // 填写账号、密码和运营商后点击“创建快捷方式”，返回第一个对话框的消息
    private String create(String account, String password, String carrier) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            find(frame, JTextField.class).get(0).setText(account);
            find(frame, JPasswordField.class).get(0).setText(password);
            find(frame, JComboBox.class).get(0).setSelectedItem(carrier);
        });
        return click("创建快捷方式").get(0);
    }

    // 在事件线程上点击按钮；模态对话框出现时读取其消息并关闭，直到点击处理完毕，返回所有消息
    private List<String> click(String text) throws Exception {
        JButton button = null;
        for (JButton candidate : find(frame, JButton.class)) {
            if (candidate.getText().equals(text)) {
                button = candidate;
            }
        }
        JButton target = button;
        AtomicBoolean done = new AtomicBoolean();
        // invokeLater is used because doClick blocks while a modal dialog is open, and this thread
        // must stay free to close that dialog.
        SwingUtilities.invokeLater(() -> {
            target.doClick();
            // Set only after every dialog opened by the handler has been closed and the handler
            // has returned.
            done.set(true);
        });
        List<String> messages = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.get()) {
            // Fails after 30 seconds with the messages collected so far, rather than hanging on a
            // dialog that never closes.
            assertTrue(System.currentTimeMillis() < deadline, "点击 " + text + " 未结束: " + messages);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    messages.add(String.valueOf(find((JDialog) window, JOptionPane.class).get(0).getMessage()));
                    // Disposing the dialog ends its modal loop, so the handler continues to its
                    // next step or returns.
                    SwingUtilities.invokeAndWait(window::dispose);
                }
            }
            Thread.sleep(50);
        }
        return messages;
    }

    // 按类型（不含子类）找出容器中的所有组件
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            // Exact class comparison leaves out subclasses such as a combo box's arrow button, so
            // only the window's own three buttons are counted.
            if (component.getClass() == type) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }
}
