package galvetro;

import com.sun.net.httpserver.HttpServer;

import fpwdl.FpwdlServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Text;
import javafx.stage.Window;

import javax.imageio.ImageIO;

/** Starts the FX toolkit and the stand-in server for a test class, which runs in a JVM of its own. */
class Harness {
    static File uploads;
    static HttpServer server;

    /** Points the program at a new stand-in; call before anything reads API. */
    static void startServerAndFx() throws Exception {
        uploads = Files.createTempDirectory("uploads").toFile();
        server = FpwdlServer.start(0, new File("stubs/data.json"), uploads);
        System.setProperty("fpwdl.url", "http://localhost:" + server.getAddress().getPort());
        // Platform.startup may be called only once per JVM and throws IllegalStateException on a
        // second call, which is why each test class needs a JVM of its own.
        Platform.startup(() -> { });
    }

    /**
     * Runs the call on the FX application thread and waits for it. A call that throws comes back
     * wrapped in ExecutionException, and a call still running after 30 seconds gives
     * TimeoutException.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Waits for the alert that the program shows, closes it and returns "header: text". */
    static String awaitAlert() throws Exception {
        // Polls 300 times, 100 ms apart, which is about 30 seconds. Each look at the window list
        // runs on the FX thread.
        for (int i = 0; i < 300; i++) {
            String found = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    // Windows with no scene are skipped. A dialog-pane lookup is how an alert
                    // window is told apart from the program's own stages.
                    DialogPane pane = w.getScene() == null ? null : (DialogPane) w.getScene().getRoot().lookup(".dialog-pane");
                    if (pane != null && w.isShowing()) {
                        // Hiding the window dismisses the alert, and the isShowing check keeps a
                        // later awaitAlert from finding it again.
                        w.hide();
                        // The content must be a Text node, or this cast fails. A missing header
                        // shows up as "null: ...".
                        return pane.getHeaderText() + ": " + ((Text) pane.getContent()).getText();
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No alert was shown");
    }

    /** Fails unless the threads of the fixed pools that a finished job started end within five seconds. */
    static void assertPoolThreadsEnd() throws InterruptedException {
        List<String> idle = null;
        // 50 tries, 100 ms apart, give the five seconds.
        for (int i = 0; i < 50; i++) {
            idle = Thread.getAllStackTraces().entrySet().stream()
                    .filter(e -> !e.getKey().getName().startsWith("QuantumRenderer"))
                    .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("LinkedBlockingQueue")))
                    .map(e -> e.getKey().getName())
                    .collect(Collectors.toList());
            if (idle.isEmpty()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Pool threads left waiting: " + idle);
    }

    static File image(File dir, String name, int width, int height, String format) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One orange pixel in the centre (50,45 for a 100x90 image) keeps the picture from being
        // all black.
        img.setRGB(width / 2, height / 2, 0xff8800);
        // ImageIO.write returns false and writes nothing when it has no writer for the format, so
        // the format name must be one ImageIO can write.
        ImageIO.write(img, format, file);
        return file;
    }
}
