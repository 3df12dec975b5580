/*
 * Uploads a verified dataset to the server from a background daemon thread. It first creates the
 * remote structure, then splits the dataset's items into groups of two and hands each group to a
 * task on a three-thread pool. Each task packs its items into a gzip-compressed tar file in a
 * temporary location and posts it, making up to four attempts with a ten-second wait between them.
 * Static atomic counters shared by all tasks track items done, items total and items failed. A
 * task checks the failure count and the application's quit flag before archiving and again before
 * posting, so once any item has failed, groups that have not yet reached these checks skip their
 * work; the starting thread then waits for every task and shows a success or failure alert.
 */
package galvetro;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload {

    // Number of threads the executor can use
    private static final int MIN_THREADS = 1;
    /**
     * Size of the fixed pool that runs chunk tasks, so at most three archives are being built or
     * posted at the same time.
     */
    private static final int MAX_THREADS = 3;
    /**
     * Items per chunk: Lists.partition splits 5 items into chunks of 2, 2 and 1, and each chunk
     * becomes one archive and one request.
     */
    private static final int CHUNK_UPLOAD = 2;
    /**
     * Total posting attempts per archive in uploadArchive, counting the first one, not extra
     * retries after it.
     */
    private static final int MAX_RETRIES = 4;

    // Tracking counters
    private static final AtomicInteger uploadCount = new AtomicInteger(0);
    /**
     * Reset at the start of each upload and used as the denominator of every progress update, with
     * uploadCount as the numerator.
     */
    private static final AtomicInteger uploadTotalCount = new AtomicInteger(0);
    /**
     * Counted in items, not chunks; any value above zero makes chunk tasks that have not yet
     * passed their checks abort, and it decides which alert is shown at the end.
     */
    private static final AtomicInteger numberFailed = new AtomicInteger(0);
    private static final AtomicInteger numberThreads = new AtomicInteger(MIN_THREADS);

    private static AtomicReference<BoundedExecutor> staticExecutor = null;

    /**
     * Pairs an executor with a semaphore whose permit count is also kept in maxBound;
     * forceAcquired records permits that releaseForced hands back.
     */
    public class BoundedExecutor
    {
        private final Executor exec;
        private final Semaphore semaphore;
        private final int maxBound;
        private int forceAcquired = 0;

        public BoundedExecutor(Executor exec, int maxTasksToBeQueuedUp)
        {
            this.exec = exec;
            this.semaphore = new Semaphore(maxTasksToBeQueuedUp);
            this.maxBound = maxTasksToBeQueuedUp;
        }

        public void releaseForced()
        {
            // Gives back only the recorded count; with a count of zero nothing is released.
            if (forceAcquired > 0)
                this.semaphore.release(forceAcquired);
        }
    }

    /**
     * Method used for uploading the structure and files for a dataset
     * @param dataset Dataset that is being uploaded to the server. Must be verified before processing.
     */

    public static void startUpload(final Dataset dataset)
    {
        // The whole upload runs on this thread, so the JavaFX success handler in Verify that
        // starts it returns at once and the UI stays responsive.
        Thread uploadThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Create the structure on the server for the dataset
                    AppController.updateProgress(0, 100);
                    AppController.addLogLine("Uploading dataset structure...");
                    JSONObject remoteInfo = dataset.createRemoteStructure();
                    // A body that API.isBodySuccess rejects stops the upload before any item task
                    // is queued; the exception lands in the outer catch, which logs it and shows
                    // an error alert.
                    if (!API.isBodySuccess(remoteInfo))
                    {
                        System.out.println("Failed to create remote structure");
                        throw new Dataset.BadFileException("Structure failure: " + remoteInfo.getString("message"));
                    }
                    AppController.addLogLine("Uploaded structure!");

                    // Handle multi-threaded upload of items
                    List<Dataset.Item> uploadItems = dataset.getAllItems();
                    AppController.addLogLine("Queueing up " + uploadItems.size() + " items to be uploaded into!");

                    // The counters are static and shared by all tasks, so they are reset here
                    // before any task is submitted.
                    uploadTotalCount.set(uploadItems.size());
                    uploadCount.set(0);
                    numberFailed.set(0);

                    // Daemon pool threads keep an unfinished upload from holding the JVM open when
                    // the application exits.
                    ExecutorService queueThreads = Executors.newFixedThreadPool(MAX_THREADS, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            t.setDaemon(true);
                            return t;
                        }
                    });
                    List<Future<?>> doneTasks = new LinkedList<Future<?>>();

                    // Chunks are submitted in order and the quit flag is checked before each one,
                    // so no chunk is queued after a quit.
                    for (List<Dataset.Item> chunk : Lists.partition(uploadItems, CHUNK_UPLOAD))
                    {
                        UploadItemChunkTask task = new UploadItemChunkTask(dataset, chunk);

                        if (AppController.quitApplication.get())
                        {
                            System.out.println("Quitting early!");
                            // Counts the current chunk as failed so the finish alert reports an
                            // error after a quit.
                            numberFailed.addAndGet(chunk.size());
                            AppController.updateProgress(uploadCount.addAndGet(uploadItems.size()), uploadTotalCount.get());
                            // Leaving the loop still reaches shutdown and the wait below, so
                            // chunks already queued finish before the alert.
                            break;
                        }

                        doneTasks.add(queueThreads.submit(task));
                    }
                    // shutdown lets queued chunks run to completion but accepts no new ones.
                    queueThreads.shutdown();

                    AppController.addLogLine("All " + uploadItems.size() + " items have been queued for processing!");
                    System.out.println("All tasks have been queued.");

                    // Waiting on each future in turn blocks this thread until every queued chunk
                    // is done; a Throwable from get adds one to numberFailed, while failures
                    // handled inside a task have already added that chunk's item count.
                    for (Future<?> task : doneTasks)
                    {
                        try {
                            task.get();
                        } catch (Throwable e)
                        {
                            numberFailed.addAndGet(1);
                        }
                    }

                    AppController.addLogLine("All processed have exited. Evaluating results");
                    AppController.handleCleanup();

                    // If there's a failure show it in an alert
                    if (numberFailed.get() > 0) {
                        AppController.showAlertOnFinish("Failed Uploading", "There was a failure with uploading! " + numberFailed.get() + " items failed/were not uploaded. Please see log for errors.", Alert.AlertType.ERROR);
                    } else {
                        AppController.showAlertOnFinish("Upload Complete", "All items uploaded! Do you want to view this dataset?", Alert.AlertType.CONFIRMATION);
                    }
                } catch (Exception error)
                {
                    // Reached when the structure cannot be created or any other step of this
                    // thread throws; the stack is also written to the log one frame per line.
                    error.printStackTrace();
                    AppController.addLogLine("Failed to create remote structure: " + error.getMessage());
                    for (StackTraceElement st : error.getStackTrace())
                        AppController.addLogLine("STACK: " + st.getFileName() + ":" + st.getClassName() + ":" + st.getMethodName() + ":" + st.getLineNumber() );
                    AppController.showAlertOnFinish("Upload Failure", error.getMessage(), Alert.AlertType.ERROR);
                }
            }
        };

        uploadThread.setDaemon(true);
        uploadThread.start();
    }

    /**
     * Archives and posts one chunk of items. Every exit path of call adds the chunk's item count
     * to uploadCount, so progress reaches the total even when chunks fail, and each failure path
     * also adds that count to numberFailed.
     */
    public static class UploadItemChunkTask extends Task<Void> {
        private final List<Dataset.Item> items;
        private final Dataset dataset;
        private final int CHUNK_SIZE = 2048 * 1024 * 6;

        public UploadItemChunkTask(Dataset dataset, List<Dataset.Item> items)
        {
            this.items = items;
            this.dataset = dataset;
        }

        /**
         * Posts the archive to url plus "/" plus the dataset id and returns a JSON body with
         * status and message. The loop stops on a body API.isBodySuccess accepts, on the quit flag
         * (status 410), or after MAX_RETRIES attempts, returning the last error body.
         */
        private JSONObject uploadArchive(final String url, File tarFile)
        {
            JSONObject responseBody = new JSONObject();

            int iter = 0;
            try {
                while (iter < MAX_RETRIES)
                {
                    if (AppController.quitApplication.get())
                    {
                        System.out.println("Quitting early!");
                        responseBody.put("status", 410);
                        responseBody.put("message", "Quitting early...");
                        break;
                    }

                    // Request body and client are rebuilt on every attempt; the long write and
                    // read timeouts give a large archive time to transfer and be processed.
                    RequestBody formBody = RequestBody.create(tarFile, MediaType.parse("application/tar+gzip"));
                    Request request = API.buildJWTRequest(url + "/" + dataset.getId()).post(formBody).build();
                    OkHttpClient clientWithCustomTimeout = new OkHttpClient.Builder().connectTimeout(4, TimeUnit.MINUTES).writeTimeout(24, TimeUnit.MINUTES).readTimeout(24, TimeUnit.MINUTES).build();
                    Response response = null;

                    // Post required info
                    try {
                        // A network exception leaves response null and records status 409, so the
                        // attempt counts as failed and is tried again.
                        response = clientWithCustomTimeout.newCall(request).execute();
                    } catch (Exception error) {
                        error.printStackTrace();
                        responseBody.put("status", 409);
                        responseBody.put("message", "Failed to communicate with server. " + error.getMessage());
                    }

                    // Process response errors/success
                    if (response != null && response.isSuccessful()) {
                        try
                        {
                            // A successful HTTP status can still fail here, when the body does not
                            // parse or API.isBodySuccess rejects it, and that also leads to
                            // another attempt.
                            responseBody = API.parseBody(response.body());
                            System.out.println("Got response " + responseBody.toString());
                        } catch (JSONException error)
                        {
                            error.printStackTrace();
                            responseBody.put("status", 405);
                            responseBody.put("message", "Failed to parse JSON " + error.getMessage());
                        }

                        if (API.isBodySuccess(responseBody))
                        {
                            System.out.println("Successfully uploaded image");
                            break;
                        }
                    } else if (response != null){
                        System.out.println("Got Error " + response.message());
                        // The HTTP code and reason replace the body so the log line below reports
                        // them.
                        responseBody.put("status", response.code());
                        responseBody.put("message", response.message());
                        response.close();
                    }

                    // Wait and try to upload again
                    System.out.println("Retrying upload...");
                    // After the last try the loop ends at once, without the retry text or the wait.
                    AppController.addLogLine("Failed to upload archive " + tarFile.getName() + " (" + responseBody.getString("message") + "): Try " + (iter + 1) + " of " + MAX_RETRIES + (iter + 1 < MAX_RETRIES ? ". Retrying in 10 seconds..." : "."));
                    // Example: a first failure logs "Try 1 of 4. Retrying in 10 seconds...", then
                    // iter becomes 1 and the thread sleeps; a fourth failure logs "Try 4 of 4."
                    // and iter reaching 4 ends the loop.
                    iter++;
                    if (iter < MAX_RETRIES) {
                        Thread.sleep(10000);
                    }
                }
            } catch (Exception error)
            {
                // An interrupted sleep or a JSON error ends all further attempts and is reported
                // with status 405.
                error.printStackTrace();
                responseBody.put("status", 405);
                responseBody.put("message", error.getMessage());
            }

             return responseBody;
        }

        @Override
        public Void call()
        {
            List<String> names = new ArrayList<>();
            for (Dataset.Item i : items) {
                names.add(i.getName());
            }
            String namesStr = String.join(", ", names);

            // See if others have failed and ignore
            if (numberFailed.get() > 0 || AppController.quitApplication.get())
            {
                System.out.println("Quitting early...");
                AppController.addLogLine("Aborting upload task early. Other images failed...");
                numberFailed.addAndGet(items.size());
                AppController.updateProgress(uploadCount.addAndGet(items.size()), uploadTotalCount.get());
                return null;
            }

            // Create archives for the images
            File tarFile;
            try
            {
                tarFile = File.createTempFile("chunks",".tar.gz");
                // The archive is deleted once the chunk is done; deleteOnExit covers an exit before
                // that.
                tarFile.deleteOnExit();
            } catch (Exception error)
            {
                error.printStackTrace();
                AppController.addLogLine("Failed to create temporary archive file for images: " + namesStr + ". " + error.getMessage());
                numberFailed.addAndGet(items.size());
                AppController.updateProgress(uploadCount.addAndGet(items.size()), uploadTotalCount.get());
                return null;
            }
            // try-with-resources closes the file stream; the tar and gzip streams are finished
            // explicitly so the tar end blocks and the gzip trailer are in the file before it is
            // posted.
            try (OutputStream outputStream = Files.newOutputStream(tarFile.toPath()))
            {
                // Make archive and add image files
                GzipParameters gzParams = new GzipParameters();
                // Best compression trades CPU time for a smaller request body.
                gzParams.setCompressionLevel(Deflater.BEST_COMPRESSION);
                final GzipCompressorOutputStream gzOut = new GzipCompressorOutputStream(outputStream, gzParams);
                final ArchiveOutputStream archOut = new TarArchiveOutputStream(gzOut);

                Dataset.Item.addItemsToArchive(archOut, items);

                archOut.finish();
                archOut.flush();
                gzOut.finish();
                gzOut.flush();
                gzOut.close();
            } catch (Exception error)
            {
                error.printStackTrace();
                AppController.addLogLine("Failed to create archive for images: " + namesStr + ". " + error.getMessage());
                tarFile.delete();
                numberFailed.addAndGet(items.size());
                AppController.updateProgress(uploadCount.addAndGet(items.size()), uploadTotalCount.get());
                return null;
            }

            // If others failed exit here
            if (numberFailed.get() > 0 || AppController.quitApplication.get())
            {
                System.out.println("Quitting early...");
                AppController.addLogLine("Aborting upload task early. Other images failed...");
                tarFile.delete();
                numberFailed.addAndGet(items.size());
                AppController.updateProgress(uploadCount.addAndGet(items.size()), uploadTotalCount.get());
                return null;
            }

            // Upload the archive and register errors in the log
            try {
                System.out.println("Uploading image(s): " + namesStr);
                AppController.addLogLine("Uploading image(s): " + namesStr);
                AppController.addLogLine("Uploading archive... ");
                // Combined in uploadArchive, this posts to "/items/archive/" followed by the
                // dataset id.
                JSONObject archiveResponse = uploadArchive("/items/archive", tarFile);
                // Throwing here sends the failure to the catch below, which counts the chunk's
                // items as failed.
                if (!API.isBodySuccess(archiveResponse)) {
                    String errorMsg = "Could not upload image archive for " + namesStr + " Error: " + archiveResponse.getString("message");
                    AppController.addLogLine("FAILURE: " + errorMsg);
                    throw new Dataset.BadFileException(errorMsg);
                }
                AppController.addLogLine("Finished uploaded images and previews for: " + namesStr);
            } catch (Exception error)
            {
                error.printStackTrace();
                AppController.addLogLine("Failed to upload archive for images: " + namesStr + ". " + error.getMessage());
                numberFailed.addAndGet(items.size());
            }
            // The archive is removed after both a successful and a failed upload.
            tarFile.delete();

            // Example: 5 items in chunks of 2, 2 and 1 push uploadCount to 5 of 5, in whatever
            // order the three tasks finish.
            AppController.updateProgress(uploadCount.addAndGet(items.size()), uploadTotalCount.get());
            return null;
        }
    }

}
