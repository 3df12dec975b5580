/*
 * Runs Verify's folder task on the test thread against image trees written to a temporary folder.
 * A good tree must pass, and each tree with one fault must fail with its own exception type and
 * message. After every run, the task's pool threads must end.
 */
package galvetro;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyTest {
    @TempDir
    File dir;

    /**
     * Started so the Task can post its state and value changes to the FX thread.
     */
    @BeforeAll
    static void start() {
        Platform.startup(() -> { });
    }

    /** A good tree: a PNG, a JPG and a TIFF over two biopsies. */
    static File goodTree(File root) throws Exception {
        Harness.image(new File(root, "b1/g1"), "a.png", 100, 90, "png");
        Harness.image(new File(root, "b1/g2"), "b.jpg", 150, 150, "jpg");
        Harness.image(new File(root, "b2/g1"), "c.tif", 120, 100, "tiff");
        return root;
    }

    /** Runs the verify task and returns what it failed with, or null when it passed. */
    static Throwable verify(File folder) throws InterruptedException {
        Task<Boolean> task = Verify.verifyFolderTask(new Dataset(1, "d", "", ""), folder);
        // run executes the task on this thread, so get below returns at once.
        task.run();
        // Checked before the result is read, so a failing tree must also let its pool threads end.
        Harness.assertPoolThreadsEnd();
        try {
            // A task that returns false fails here instead of returning null.
            assertTrue(task.get());
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }

    @Test
    void goodTreePasses() throws Exception {
        assertNull(verify(goodTree(dir)));
    }

    @Test
    void eachBadLayoutOrImageFailsWithItsMessage() throws Exception {
        File beside = goodTree(new File(dir, "beside"));
        Files.writeString(new File(beside, "notes.txt").toPath(), "x");
        File emptyGlom = goodTree(new File(dir, "emptyGlom"));
        new File(emptyGlom, "b1/g3").mkdirs();
        File badExtension = goodTree(new File(dir, "badExtension"));
        Files.writeString(new File(badExtension, "b1/g1/a.bmp").toPath(), "x");
        File small = goodTree(new File(dir, "small"));
        // 120x79 counts as too small, while the 100x90 a.png passes.
        Harness.image(new File(small, "b2/g1"), "d.png", 120, 79, "png");

        Throwable e = verify(beside);
        assertInstanceOf(Dataset.BadFolderException.class, e);
        assertTrue(e.getMessage().contains("instead found a non-hidden file notes.txt"), e.getMessage());
        e = verify(emptyGlom);
        assertInstanceOf(Dataset.BadFolderException.class, e);
        assertTrue(e.getMessage().endsWith("g3 is empty"), e.getMessage());
        e = verify(badExtension);
        assertInstanceOf(Dataset.BadFileException.class, e);
        assertTrue(e.getMessage().contains("a.bmp has an bad file extension"), e.getMessage());
        e = verify(small);
        assertInstanceOf(Dataset.BadFileException.class, e);
        assertTrue(e.getMessage().contains("d.png is too small"), e.getMessage());
    }
}
