/*
 * Uploads folders through Verify.verifySelected, the path the Upload button takes, with alice
 * logged in once for the class, and checks the closing alert, the files the server stored under
 * Harness.uploads, a refused dataset, the bad-folder path and the cleanup of a pending structure.
 * Data reaches that path through static fields such as AppController.selectedDataset and
 * App.mainStage.
 */
package galvetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadTest {
    @TempDir
    File dir;

    @BeforeAll
    static void start() throws Exception {
        Harness.startServerAndFx();
        // One login for the whole class; if it fails, every test in the class fails.
        assertTrue(API.isBodySuccess(API.loginRequest("alice", "alice-pass")));
    }

    @BeforeEach
    void reset() {
        // A static flag, so a value one test leaves set would otherwise carry into the next.
        AppController.quitApplication.set(false);
    }

    static String sitePage(String path) throws Exception {
        return new String(new URL(API.BASE_URL + path).openStream().readAllBytes());
    }

    /** Verifies the folder and uploads it the way the Upload button does, and returns the closing alert. */
    static String upload(Dataset dataset, File folder) throws Exception {
        AppController.selectedDataset = dataset;
        Stage stage = Harness.onFx(() -> {
            Stage s = new Stage();
            s.show();
            App.mainStage = s;
            return s;
        });
        // verifySelected is posted, not awaited, so awaitAlert can find and close the alert it
        // ends with.
        Platform.runLater(() -> Verify.verifySelected(stage, dataset, folder));
        return Harness.awaitAlert();
    }

    @Test
    void uploadStoresEveryOriginalWithAJpgPreview() throws Exception {
        File folder = VerifyTest.goodTree(dir);
        Harness.image(new File(folder, "b2/g1"), "wide.png", 900, 400, "png");
        String alert = upload(new Dataset(1, "Kidney biopsies", "", ""), folder);

        assertEquals("Upload Complete: All items uploaded! Do you want to view this dataset?", alert);
        assertEquals(1.0, Harness.onFx(() -> AppController.progressBar.getProgress()));
        // The three images of goodTree plus the 900x400 wide.png added above.
        for (String item : new String[] {"b1/g1/a.png", "b1/g2/b.jpg", "b2/g1/c.tif", "b2/g1/wide.png"}) {
            File stored = new File(Harness.uploads, "1/" + item);
            assertArrayEquals(Files.readAllBytes(new File(folder, item).toPath()), Files.readAllBytes(stored.toPath()));
            File preview = new File(stored.getPath() + ".preview.jpg");
            // The preview is JPEG by its content whatever the source format, PNG, JPG or TIFF.
            assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(preview)).next().getFormatName());
            BufferedImage img = ImageIO.read(preview);
            // Previews fit in 300x300, so the 900x400 image must come back shrunk.
            assertTrue(img.getWidth() <= 300 && img.getHeight() <= 300);
        }
        // the closing DELETE keeps what arrived
        assertTrue(sitePage("/datasets/1").contains("b2/g1/wide.png: " + new File(folder, "b2/g1/wide.png").length() + " bytes"));
    }

    @Test
    void refusedStructureEndsInTheFailureAlertWithNothingStored() throws Exception {
        // The server refuses dataset 3 for alice, so the structure call fails and no folder 3 is
        // made under uploads.
        String alert = upload(new Dataset(3, "Bob's set", "", ""), VerifyTest.goodTree(dir));

        assertTrue(alert.startsWith("Upload Failure: Structure failure: Not Found"), alert);
        assertFalse(new File(Harness.uploads, "3").exists());
    }

    @Test
    void failedVerifyShowsItsAlertAndGoesBackToTheSelector() throws Exception {
        File folder = VerifyTest.goodTree(dir);
        // A plain file at the top level, where only biopsy folders belong.
        Files.writeString(new File(folder, "notes.txt").toPath(), "x");
        String alert = upload(new Dataset(1, "Kidney biopsies", "", ""), folder);

        assertTrue(alert.startsWith("Bad Folder: Was expecting a biopsy folder"), alert);
        // Only one window remains open, and the main stage shows the selector again.
        assertEquals(1, Harness.onFx(() -> Window.getWindows().size()));
        assertTrue(Harness.onFx(() -> App.mainStage.getScene().lookup("#datasetScroll") != null));
    }

    @Test
    void cleanupOnQuitRemovesThePendingStructure() throws Exception {
        Dataset dataset = new Dataset(2, "Controls", "", "");
        dataset.setFolder(VerifyTest.goodTree(dir));
        // The structure is scanned and posted without any upload, so every item stays pending on
        // the server.
        dataset.scanStructure();
        assertTrue(API.isBodySuccess(dataset.createRemoteStructure()));
        assertTrue(sitePage("/datasets/2").contains("b1/g1/a.png: pending"));

        AppController.selectedDataset = dataset;
        AppController.handleCleanup();
        // After handleCleanup, with no originals stored, every item and then every glomerulus and
        // biopsy is gone, leaving only the header line.
        assertEquals("Dataset 2: Controls\n", sitePage("/datasets/2"));
    }
}
