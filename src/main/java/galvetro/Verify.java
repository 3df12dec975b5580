/*
 * Checks a chosen folder against a dataset before upload and then starts the upload. A JavaFX task
 * scans the folder structure, then reads every image item on a five-thread pool, rejecting any
 * image that fails to load or is under 80 pixels wide or high; the first error stops the pool and
 * fails the task. A modal dialog follows the task's progress. On success the scene switches to the
 * upload view, its log field and progress bar are handed to AppController and Upload.startUpload
 * runs; on failure an alert names the kind of error and the selector scene returns.
 */
package galvetro;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

public class Verify {
    private static final int MAX_THREADS = 5;
    /**
     * Seconds to wait for each item's result, timed per future as the list is read, not for the
     * whole check.
     */
    private static final int READ_TIMEOUT = 60;

    /**
     * Method for creating verification task for a dataset and file/folder
     * @param dataset Dataset to verify against
     * @param folder Folder to verify
     * @return A task for Verifying the given folder against the dataset
     */

    public static Task<Boolean> verifyFolderTask(final Dataset dataset, File folder)
    {
        // The folder is set before the task is built, so scanStructure inside call works on it.
        dataset.setFolder(folder);

        return new Task<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException, Dataset.BadFileException, Dataset.BadFolderException {

                System.out.println("Starting scan...");
                // Progress of 0 out of 1 shows an empty bar while the structure scan runs.
                updateProgress(0, 1);
                dataset.scanStructure();
                System.out.println("Complete. Now starting file check...");

                int fileCount = dataset.countFiles();

                // Submit all of the tasks to the executor to run in different threads
                ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
                // Each future is paired with its item so an error can name the file's path.
                List<Pair<Dataset.Item, Future<String>>> doneTasks = new LinkedList<>();
                for (Dataset.Biopsy biopsy : dataset.biopsies)
                {
                    for (Dataset.Glomerulus glom : biopsy.gloms)
                    {
                        for (Dataset.Item item : glom.items)
                        {
                            doneTasks.add(new Pair<>(item, executor.submit(new VerifyItemTask(dataset, item))));
                        }
                    }
                }
                // Its threads end once the queued checks are done, or at once on a failure below.
                executor.shutdown();

                // Read each of the responses
                int processed = 0;
                // Results are read in submission order; the first error throws BadFileException,
                // which fails the task and reaches the setOnFailed handler in verifySelected.
                for (Pair<Dataset.Item, Future<String>> doneTask : doneTasks)
                {
                    try {
                        // null means the item passed; any string is that item's error message.
                        String errorMessage = doneTask.getValue().get(READ_TIMEOUT, TimeUnit.SECONDS);
                        if (errorMessage != null) {
                            System.out.println("Task for " + doneTask.getKey().getAbsPath() + " failed with response " + errorMessage);
                            throw new Dataset.BadFileException(errorMessage);
                        }
                    } catch (TimeoutException error) {
                        error.printStackTrace();
                        // shutdownNow interrupts running checks and drops queued ones, so no image
                        // reading continues after the task fails.
                        executor.shutdownNow();
                        throw new Dataset.BadFileException("File " + doneTask.getKey().getAbsPath() + " took too long to load/verify.");
                    } catch (Throwable error) {
                        error.printStackTrace();
                        executor.shutdownNow();
                        throw new Dataset.BadFileException("File " + doneTask.getKey().getAbsPath() + ": " + error.getMessage());
                    }

                    processed += 1;
                    // Example: with fileCount 10, the bar shows 4 of 10 once the fourth result has
                    // been read.
                    updateProgress(processed, fileCount);
                }

                // Sets the bar to full at the end, whatever number of items was read.
                updateProgress(fileCount, fileCount);
                return true;
            }
        };
    }

    /**
     * Loads one item's image and returns null when it passes or an error string when it does not;
     * only the item is stored.
     */
    public static class VerifyItemTask implements Callable<String> {

        private final Dataset.Item item;

        public VerifyItemTask(final Dataset dataset, final Dataset.Item item)
        {
            this.item = item;
        }

        @Override
        public String call() {

            // Stop task early if manually quit the application
            if (AppController.quitApplication.get())
            {
                System.out.println("Quitting early!");
                return null;
            }

            // Attempt to read image at the file path
            try {
                BufferedImage img = Dataset.Item.readImage(this.item.getPath());
                // Example: a 100 by 60 image fails because its height is under 80.
                if (img.getWidth() < 80 || img.getHeight() < 80) {
                    return "Bad Image Size. The image " + item.getAbsPath() + " is too small to upload.";
                }
                // PASS
                return null;
            } catch (Exception error)
            {
                // Exceptions become a returned message, so the future completes normally and the
                // reading loop turns the message into the failure.
                error.printStackTrace();
                return "Could not read the image " + item.getAbsPath() + " Error: " + error.getMessage();
            }
        }
    }

    /**
     * Modal utility dialog whose bar and spinner follow one task's progress.
     */
    public static class ProgressForm {
        private final Stage dialogStage;
        private final ProgressBar pb = new ProgressBar();
        private final ProgressIndicator pin = new ProgressIndicator();

        public ProgressForm() {
            dialogStage = new Stage();
            dialogStage.initStyle(StageStyle.UTILITY);
            dialogStage.setResizable(false);
            // Application modality blocks input to other windows of the application while the
            // dialog is open.
            dialogStage.initModality(Modality.APPLICATION_MODAL);

            // PROGRESS BAR
            final Label label = new Label();
            label.setText("Verifying the Folder Structure and Checking Images");

            // Both show as running until a task is bound to them.
            pb.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
            pin.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);

            pb.setMinWidth(350);

            final HBox hb = new HBox();
            hb.setSpacing(5);
            hb.setAlignment(Pos.CENTER);
            hb.getChildren().addAll(pb, pin);

            final VBox vb = new VBox();
            vb.setSpacing(15);
            vb.setAlignment(Pos.CENTER);
            vb.setPadding(new Insets(10, 10, 10, 10));
            vb.getChildren().addAll(label, hb);

            Scene scene = new Scene(vb);
            dialogStage.setScene(scene);
        }

        public void activateProgressBar(final Task<?> task)  {
            // Binding lets updates made on the task's thread reach both controls; once bound,
            // their progress can no longer be set directly.
            pb.progressProperty().bind(task.progressProperty());
            pin.progressProperty().bind(task.progressProperty());
            dialogStage.show();
        }

        public Stage getDialogStage() {
            return dialogStage;
        }
    }

    public static void verifySelected(Stage stage, Dataset dataset, File folder)
    {
        Task<Boolean> task = verifyFolderTask(dataset, folder);
        final ProgressForm pForm = new ProgressForm();
        pForm.activateProgressBar(task);

        // Task handlers run on the JavaFX application thread, so the scene can be replaced here.
        task.setOnSucceeded(e -> {
            pForm.getDialogStage().close();
            System.out.println("Finished verifying. Uploading now...");
            Scene scene = App.loadFXMLScene("/upload");
            stage.setScene(scene);
            Text uploadingText = (Text) scene.lookup("#uploadingText");
            uploadingText.setText("Uploading to Dataset " + dataset.getName());
            // Upload writes its log lines and progress through these static fields, so they are
            // set before startUpload runs.
            AppController.logField = (TextArea) scene.lookup("#loggingText");
            AppController.progressBar = (ProgressBar) scene.lookup("#uploadProgress");
            System.out.println("Starting upload task...");
            Upload.startUpload(dataset);
        });

        task.setOnFailed(e -> {
            pForm.getDialogStage().close();
            System.out.println("Failed to process...");
            String failTitle;
            String failMessage;

            // The title depends on the exception type and the message comes from the exception;
            // with no exception both fall back to generic text.
            if (task.getException() == null)
            {
                failTitle = "Fatal error";
                failMessage = "Unknown error occurred";
            } else {
                task.getException().printStackTrace();
                if (task.getException() instanceof Dataset.BadFolderException)
                {
                    failTitle = "Bad Folder";
                } else if(task.getException() instanceof Dataset.BadFileException)
                {
                    failTitle = "Bad File";
                }
                else
                {
                    failTitle = "General error";
                }
                failMessage = task.getException().getMessage();

            }
            AppController.showAlert(failTitle, failMessage);
            AppController.showSelectorScene();
        });

        System.out.println("STARTING");
        // Running the task on its own thread keeps the dialog and the rest of the UI responsive.
        new Thread(task).start();

        pForm.getDialogStage().show();
    }
}
