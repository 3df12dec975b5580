package galvetro;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents the Dataset object,
 * including for example their metadata and descriptor
 */
public class Dataset {
    public static final int PREVIEW_MAX_WIDTH = 300;
    public static final int PREVIEW_MAX_HEIGHT = 300;

    /** Selected dataset folder */
    public File selectedFolder;

    /** The list of biopsies in this dataset */
    public List<Biopsy> biopsies;

    public SimpleIntegerProperty id;
    public SimpleStringProperty name;
    public SimpleStringProperty created;
    public SimpleStringProperty description;

    /**
     * Initialise the dataset properties, replacing missing values with defaults
     * @param id the dataset id
     * @param name the dataset name
     * @param created the date created
     * @param description the description
     */
    private void init(int id, String name, String created, String description){

        // Missing values are replaced so the JavaFX properties never hold null; the JSON
        // constructor still throws if any key is absent, since getString does not return null.
        if (name == null) {
            name = "No Name";
        }
        if (created == null) {
            created = "";
        }
        if (description == null) {
            description = "";
        }

        this.id = new SimpleIntegerProperty(id);
        this.name = new SimpleStringProperty(name);
        this.created = new SimpleStringProperty(created);
        this.description = new SimpleStringProperty(description);
    }

    /**
     * Create a new dataset with the required information
     * @param id the dataset id
     * @param name the dataset name
     * @param created the date created
     * @param description the description of the dataset
     */
    public Dataset(int id, String name, String created, String description){
        init(id, name, created, description);
    }

    /**
     * Parse the dataset from a JSON object
     * @param dataset the dataset to parse
     */
    public Dataset(JSONObject dataset){
        init(dataset.getInt("id"),
                dataset.getString("name"),
                dataset.getString("created"),
                dataset.getString("description"));
    }

    /**
     * Parse from a JSON object of {status:..., message:..., datasets: [ds1_json, ...]}
     * @param datasetListResponse the server response for datasets
     * @return the list of datasets available for the current user
     */
    public static List<Dataset> parseDatasets(JSONObject datasetListResponse){
        List<Dataset> res = new ArrayList<>();
        JSONArray datasets = datasetListResponse.getJSONArray("datasets");
        for(int i = 0; i < datasets.length(); i++){
            res.add(new Dataset(datasets.getJSONObject(i)));
        }
        return res;
    }

    /**
     * Set the dataset root folder
     * @param folder the new root folder
     */
    public void setFolder(File folder){
        this.selectedFolder = folder;
    }

    /**
     * Return the selected dataset folder
     * @return the selected folder
     */
    public File getFolder(){
        return this.selectedFolder;
    }

    /**
     * Scan the folder structure for an existing folder; throws BadFolderException
     * if something is wrong with the structure then.
     *
     * @throws BadFolderException if something is wrong with the structure
     */
    public void scanStructure() throws BadFolderException, BadFileException {
        this.biopsies = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which makes this loop
        // throw a NullPointerException rather than a BadFolderException.
        for(File bf : this.selectedFolder.listFiles()){
            System.out.println("Scanning biopsy " + bf.getName());

            // Hidden files and folders are ignored, so dot-files created by the operating system
            // do not break the required layout of dataset/biopsy/glomerulus/image.
            if(bf.isFile() && !bf.isHidden()){
                throw new BadFolderException("Was expecting a biopsy folder in " + this.selectedFolder.getName() +
                        " instead found a non-hidden file " + bf.getName());
            }
            if(bf.isDirectory() && !bf.isHidden()){
                Biopsy biopsy = new Biopsy(this, bf);
                biopsy.scanStructure();
                this.biopsies.add(biopsy);
            }
        }

        // A dataset is valid only with at least one biopsy; scanning is recursive, so an empty
        // glomerulus or biopsy anywhere already fails before this point.
        if(this.biopsies.isEmpty()){
            throw new BadFolderException("Did not find any valid biopsy folders in " + this.selectedFolder.getAbsolutePath());
        }
    }

    /**
     * Return the dataset structure the same that the server is using it.
     * It will be used to check the current structure on the server side,
     * and return an updated structure.
     *
     * @return the dataset structure
     */
    public JSONObject getStructure(){
        JSONObject structure = new JSONObject();
        for(Biopsy biopsy : this.biopsies){
            JSONObject biopsyStructure = biopsy.getStructure();
            // Folder names are the keys the server uses to send ids back; updateStructure looks
            // each biopsy up by the same name, so renaming folders between the two calls breaks
            // the lookup.
            String name = biopsy.path.getName();
            structure.put(name, biopsyStructure);
        }
        return structure;
    }

    /**
     * Update the structure-related only ids from a structure response from the server
     * @param datasetStructure the server returned structure
     */
    public void updateStructure(JSONObject datasetStructure){
        for(Biopsy biopsy : this.biopsies){
            // getJSONObject throws JSONException if the server omits a biopsy; this is caught in
            // createRemoteStructure and reported as a malformed structure.
            JSONObject jbiopsy = datasetStructure.getJSONObject(biopsy.path.getName());
            biopsy.updateStructure(jbiopsy);
        }
    }

    /**
     * Initiate and create the dataset on the server, using the dataset structure.
     * @return the server response from the structure creation
     */
    public JSONObject createRemoteStructure(){
        System.out.println("Constructing current structure...");
        JSONObject structure = this.getStructure();
        RequestBody body = RequestBody.create(structure.toString(), API.JSON);
        Request request = API.buildJWTRequest("/structure/" + this.getId())
                .post(body)
                .build();

        System.out.println("Posting structure to server");

        Response result = null;
        String errorResult = "";
        int errorCode = 200;
        try {
            // A dedicated client with long timeouts is used here because structure creation for
            // many items can be slow; the delete call uses the shared API client instead.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .callTimeout(12, TimeUnit.MINUTES)
                    .build();

            result = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            errorResult = e.getMessage();
            // errorCode only decides whether a failure line is printed; callers learn the outcome
            // from the returned object.
            errorCode = 0;
        }
        JSONObject parsedResult = new JSONObject();
        // A successful HTTP status with a body whose own status signals failure is returned as
        // parsed, without updating ids.
        if(result != null && result.isSuccessful()){
            parsedResult = API.parseBody(result.body());
            if(API.isBodySuccess(parsedResult)){
                System.out.println("Got the structure created");
                try {
                    System.out.println("Parsing structure");
                    this.updateStructure(parsedResult.getJSONObject("structure"));
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                    // The failure is reported by overwriting status and message in the returned
                    // object, so callers only need to check the returned status.
                    parsedResult.put("status", 500);
                    parsedResult.put("message", "Server responded with a malformed dataset structure response");
                    errorCode = 0;
                }
            }
        } else if(result == null) {
            // Failure during the request sending?
            parsedResult.put("status", 500);
            parsedResult.put("message", "Got an empty response from server: " + errorResult + ". Server possibly offline");
            errorCode = 0;
        } else {
            // Response has failed code
            parsedResult.put("status", result.code());
            parsedResult.put("message", result.message());
            result.close();
            errorCode = 0;
        }
        if(errorCode == 0){
            System.out.println("There was a failure...");
        }

        return parsedResult;
    }

    /**
     * Clean a previously created remote structure on the server fro this dataset
     * Useful for getting the server to a clean known state if something went wrong before.
     *
     * @return the server response from the structure removal
     */
    public JSONObject cleanRemoteStructure(){
        System.out.println("Cleaning remote structure...");

        Request request = API.buildJWTRequest("/structure/" + this.getId())
                .delete()
                .build();

        System.out.println("Deleting structure from server");

        Response result = null;
        String errorResult = "";
        int errorCode = 200;
        try {
            result = API.getClient().newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            errorResult = e.getMessage();
            errorCode = 0;
        }
        JSONObject parsedResult = new JSONObject();
        if(result != null && result.isSuccessful()){
            parsedResult = API.parseBody(result.body());
            if(API.isBodySuccess(parsedResult)){
                System.out.println("Got the structure deleted");
            }
        } else if(result == null) {
            // Failure during the request sending?
            parsedResult.put("status", 500);
            parsedResult.put("message", "Got an empty response from server: " + errorResult + ". Server possibly offline");
            errorCode = 0;
        } else {
            // Response has failed code
            parsedResult.put("status", result.code());
            parsedResult.put("message", result.message());
            result.close();
            errorCode = 0;
        }
        if(errorCode == 0){
            System.out.println("There was a failure...");
        }

        return parsedResult;
    }

    /**
     * Count how many files we have in total
     * @return the file count
     */
    public int countFiles(){
        int count = 0;
        for(Biopsy biopsy : this.biopsies){
            for(Glomerulus glomerulus : biopsy.gloms){
                for(Item item : glomerulus.items){
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Return a list of all items in this dataset, regardless of the biopsy.
     * Useful for creating a single upload for the dataset.
     *
     * @return list of all items in the dataset
     */
    public List<Item> getAllItems(){
        List<Item> items = new ArrayList<>();
        for(Biopsy biopsy : this.biopsies){
            for(Glomerulus glomerulus : biopsy.gloms){
                for(Item item : glomerulus.items){
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Represent a biopsy stored in the folder structure
     */
    public static class Biopsy {
        public Integer id;
        public List<Glomerulus> gloms = new ArrayList<>();
        public File path;

        public Dataset dataset;

        public Biopsy(Dataset dataset, File path){
            this.path = path;
            this.dataset = dataset;
        }

        public void addGlom(Glomerulus glom){
            this.gloms.add(glom);
        }

        public void scanStructure() throws BadFolderException, BadFileException {
            this.gloms = new ArrayList<>();
            for(File bf : this.path.listFiles()){
                System.out.println("Scanning gloms " + bf.getName());
                if(bf.isFile() && !bf.isHidden()){
                    throw new BadFolderException("Was expecting a glomerulus folder in biopsy folder " + this.path.getName() +
                            " instead found a non-hidden file " + bf.getName());
                }
                if(bf.isDirectory() && !bf.isHidden()){
                    Glomerulus glomerulus = new Glomerulus(this.dataset, this, bf);
                    glomerulus.scanStructure();
                    this.gloms.add(glomerulus);
                }
            }

            if(this.gloms.isEmpty()){
                throw new BadFolderException("The biopsy folder " + this.path.getAbsolutePath() + " is empty");
            }
        }

        /**
         * {
         *  biopsy: {
         *    glomerulus: {
         *      name1: { ... },
         *      name2: { ... },
         *    }
         *  }
         * }
         */
        public JSONObject getStructure(){
            JSONObject structure = new JSONObject();
            // Glomeruli are nested under the fixed key "glomerulus", which updateStructure reads
            // back with the same key.
            JSONObject glomeruli = new JSONObject();
            for(Glomerulus glomerulus : this.gloms){
                JSONObject gstr = glomerulus.getStructure();
                glomeruli.put(glomerulus.path.getName(), gstr);
            }
            structure.put("glomerulus", glomeruli);
            return structure;
        }

        /**
         * Update the structure-related only ids from a structure response from the server
         * @param data the part of the structure for this biopsy
         */
        public void updateStructure(JSONObject data){
            try {
                // A missing or non-integer id leaves this node with a null id instead of failing,
                // while missing child objects below still throw.
                this.id = data.getInt("id");
            } catch (org.json.JSONException e) {
                this.id = null;
            }

            JSONObject glomeruli = data.getJSONObject("glomerulus");
            for(Glomerulus glomerulus : this.gloms){
                glomerulus.updateStructure(glomeruli.getJSONObject(glomerulus.path.getName()));
            }
        }
    }

    /**
     * Represent a glomerulus stored in the folder structure
     */
    public static class Glomerulus {
        public Integer id;

        public List<Item> items = new ArrayList<>();
        public File path;

        public Dataset dataset;
        public Biopsy biopsy;

        public Glomerulus(Dataset dataset, Biopsy biopsy, File path){
            this.path = path;
            this.biopsy = biopsy;
            this.dataset = dataset;
        }

        public void addItem(Item item){
            this.items.add(item);
        }

        public void scanStructure() throws BadFolderException, BadFileException {
            this.items = new ArrayList<>();
            for(File bf : this.path.listFiles()){
                // Any visible subfolder inside a glomerulus folder fails the whole scan; hidden
                // subfolders fall through to the skip branch.
                if(bf.isDirectory() && !bf.isHidden()){
                    throw new BadFolderException("Was expecting an item in folder " + this.biopsy.path.getName() + "/" +
                            this.path.getName() + " instead found a non-hidden directory " + bf.getName());
                }
                // Files ending in ".lock" are skipped even when visible, as are hidden files, and
                // neither counts toward the non-empty rule below.
                if(bf.isFile() && !bf.isHidden() && !bf.getName().endsWith(".lock")){
                    Item item = new Item(dataset, biopsy, this, bf);
                    item.ensureFile();
                    this.items.add(item);
                } else {
                    System.out.println("Skipping hidden file " + bf.getName());
                }
            }

            if(this.items.isEmpty()){
                throw new BadFolderException("The glomerulus folder " + this.path.getAbsolutePath() + " is empty");
            }
        }

        /**
         * {
         *  glomeruli_name: {
         *    items: {
         *      image_path_name: { name: image_path_name },
         *      image2_path_name: { name: image2_path_name },
         *    }
         *  }
         * }
         */
        public JSONObject getStructure(){
            JSONObject structure = new JSONObject();
            JSONObject items = new JSONObject();
            for(Item item : this.items){
                JSONObject iobj = item.getStructure();
                String name = item.path.getName();
                items.put(name, iobj);
            }
            // Items are nested under the fixed key "items", the key updateStructure expects in the
            // response.
            structure.put("items", items);
            return structure;
        }

        /**
         * Update the structure-related only ids from a structure response from the server
         * @param data the json part corresponding to this glom
         */
        public void updateStructure(JSONObject data){
            try {
                this.id = data.getInt("id");
            } catch (org.json.JSONException e) {
                this.id = null;
            }

            JSONObject istructure = data.getJSONObject("items");

            for(Item item : this.items){
                item.updateStructure(istructure.getJSONObject(item.path.getName()));
            }
        }
    }

    /**
     * Represent an item (image file) stored in the folder structure
     */
    public static class Item {
        public Integer id;

        public File path;
        public Dataset dataset;
        public Biopsy biopsy;
        public Glomerulus glom;

        public Item(Dataset dataset, Biopsy biopsy, Glomerulus glom, File path){
            this.path = path;
            this.glom = glom;
            this.biopsy = biopsy;
            this.dataset = dataset;
        }

        public Dataset getDataset(){
            return dataset;
        }

        public Biopsy getBiopsy(){
            return biopsy;
        }

        public Glomerulus getGlomerulus(){
            return glom;
        }

        public File getPath(){
            return path;
        }

        public String getName(){
            return path.getName();
        }

        public String getAbsPath(){
            return path.getAbsolutePath();
        }

        /**
         * Add and prepare this item for archive upload
         *
         * @param acos the archive object to add to
         * @throws IOException if any file is bad
         */
        public void addToArchive(ArchiveOutputStream acos) throws IOException {
            // The entry name uses the id received from the server in updateStructure, so this must
            // run after createRemoteStructure succeeded; an id of null yields the entry name
            // "null/original".
            acos.putArchiveEntry(acos.createArchiveEntry(this.getPath(), this.id + "/original"));

            try (InputStream is = Files.newInputStream(this.getPath().toPath())) {
                IOUtils.copy(is, acos);
            }

            acos.closeArchiveEntry();
        }

        /**
         * Try to read the file as an image or throw an exception with the reader's error
         * @param image the image to read
         * @return buffered image of it
         */
        public static BufferedImage readImage(File image) throws BadFileException {
            // Readers are looked up by the file's own suffix, so each format gets its own readers.
            Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(
                    image.getName().substring(image.getName().lastIndexOf(".") + 1).toLowerCase().trim());
            Exception saved = null;
            byte[] data;
            try {
                // The whole file is read into memory once so that each reader attempt gets a fresh
                // stream over the same bytes; a stream consumed by a failed reader could not be
                // reused.
                data = Files.readAllBytes(image.toPath());
            } catch(IOException e) {
                throw new BadFileException("Failed to read image. " + e.getMessage());
            }

            String fileName = image.getName().toLowerCase().trim();
            boolean isTiff = fileName.endsWith(".tif") || fileName.endsWith(".tiff");
            while (readers.hasNext()) {
                ImageReader reader = readers.next();

                // TIFF files are only read with the TwelveMonkeys reader
                if (isTiff && !reader.toString().contains("twelve")) {
                    continue;
                }
                System.out.println("reader: " + reader);
                try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
                    reader.setInput(iis);
                    // Only the first image (index 0) is decoded; further pages of a multi-page
                    // file are ignored.
                    return reader.read(0);
                } catch(Exception e) {
                    // Only the last reader's failure is kept; when every reader fails, its message
                    // becomes the BadFileException text.
                    saved = e;
                    System.out.println("Failed with reader " + reader);
                } finally {
                    reader.dispose();
                }
            }
            if (saved != null) {
                throw new BadFileException(saved.getMessage());
            }
            else {
                throw new BadFileException("Could not find a valid reader for " + image.getAbsolutePath());
            }
        }

        /**
         * Create a thumbnail out of an existing image but limited at the given boundaries
         *
         * @param image     the image to import
         * @param maxWidth  the maximum allowed width
         * @param maxHeight the maximum allowed height
         * @return the scaled thumbnail image
         */
        public static BufferedImage createThumbnail(BufferedImage image, int maxWidth, int maxHeight) {

            // The short side is kept at least 1 px, as BufferedImage rejects a size of zero.
            double maxThumbRatio = (1.0 * maxWidth) / maxHeight;
            double thisImageRatio = (1.0 * image.getWidth()) / (image.getHeight());

            // When the image is relatively wider than the box, width is pinned to maxWidth and
            // height derived; otherwise height is pinned. Example with a 300x300 box: a 1200x600
            // image has ratio 2.0 > 1.0, so the thumbnail is 300x150; a 600x1200 image gives
            // 150x300.
            if (maxThumbRatio < thisImageRatio) {
                // The new height will be scaled with the proportion h' = (max_w / w_t) * h_t
                maxHeight = Math.max(1, (int) (maxWidth / thisImageRatio));
            }
            else {
                // The new width will be scaled with the proportion w' = (max_h / h_t) * w_t
                maxWidth = Math.max(1, (int) (maxHeight * thisImageRatio));
            }

            // Create buffered image that does not support transparency
            BufferedImage imageBuffer = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_RGB);

            // Create graphics which to draw into
            Graphics2D g2d = imageBuffer.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // Draw into buffered image
            g2d.drawImage(image, 0, 0, maxWidth, maxHeight, null);

            // Close graphics
            g2d.dispose();

            return imageBuffer;
        }

        /**
         * Create a preview for this thumbnail and add it ot the archive.
         * Note: THis method should only be called after Item::addToArchive, as
         * it is adding the thumbnail in the folder named by the id attribute,
         * which must be available.
         *
         * @param acos archive to add to
         * @throws IOException on IO errors with this file
         * @throws BadFileException if we cannot read this file or any of the others
         */
        public void addPreviewToArchive(ArchiveOutputStream acos) throws IOException, BadFileException {

            // Create thumbnail of the image
            BufferedImage preview = createThumbnail(Item.readImage(this.getPath()),
                    Dataset.PREVIEW_MAX_WIDTH, Dataset.PREVIEW_MAX_HEIGHT);
            // The temp file name includes the id only as a hint; createTempFile adds a unique
            // part, so items with equal or null ids do not collide.
            File previewFile = File.createTempFile("preview-" + this.id, ".jpg");

            // Create temporary preview file to make it an entry of the archive
            previewFile.deleteOnExit();
            // The JPG writer has no alpha channel, which is why createThumbnail draws into a
            // TYPE_INT_RGB buffer.
            ImageIO.write(preview, "JPG", previewFile);
            acos.putArchiveEntry(acos.createArchiveEntry(previewFile, this.id + "/preview"));

            try (InputStream is = Files.newInputStream(previewFile.toPath())) {
                IOUtils.copy(is, acos);
            }

            acos.closeArchiveEntry();
            // Delete the temporary file
            previewFile.delete();
        }

        /**
         * Add multiple items to the archive.
         * Throws BadFileException with a nice message if anything goes wrong,
         * to be shown in the GUI.
         *
         * @param acos the archive object to which to add
         * @param items list of items to add to the archive
         * @throws BadFileException in case anything in the above methods fails
         */
        public static void addItemsToArchive(ArchiveOutputStream acos, List<Item> items) throws BadFileException{
            for(Item item : items){
                try {
                    item.addToArchive(acos);
                    // The preview is added right after the original so both entries of one item
                    // share the same id folder; the first failure stops the loop and leaves
                    // earlier entries in the archive.
                    item.addPreviewToArchive(acos);
                } catch (IOException e) {
                    throw new BadFileException("Failed to add image " + item.getName() + " to the upload archive. " +
                            e.getMessage());
                } catch (BadFileException e) {
                    throw new BadFileException("Failed to add image " + item.getName() + " to the upload archive. " +
                            e.getMessage());
                }
            }
        }

        /**
         * Checks that we have a valid file here
         * @throws BadFileException if something is wrong
         */
        public void ensureFile() throws BadFileException {
            if(!path.canRead()){
                throw new BadFileException("Cannot read the file " + path.getAbsolutePath() +
                        " please check its permissions");
            }
            String fn = path.getName();
            // A name like "img." passes this check but yields an empty extension, which is then
            // rejected below.
            if(!fn.contains(".")) {
                throw new BadFileException("The file " + path.getAbsolutePath() +
                        " does not have any file extension. Image file extensions are required.");
            }
            // Only the text after the last dot counts, so "a.tif.png" is treated as png;
            // startsWith("tif") accepts both tif and tiff, but also other names beginning with
            // tif.
            String extension = fn.substring(fn.lastIndexOf(".") + 1).toLowerCase().replace(".", "");
            if(!extension.equals("jpg") && !extension.equals("jpeg") && !extension.startsWith("tif") && !extension.equals("png")){
                System.out.println("Bad extension of " + path.getAbsolutePath() + " with extension " + extension);
                throw new BadFileException("The file " + path.getAbsolutePath() +
                        " has an bad file extension. Supported are: jpg,jpeg,tif,tiff,png");
            }
        }

        /**
         * Return the structure of this item, i.e. only the file name
         * @return item structure JSON object
         */
        public JSONObject getStructure(){
            JSONObject res = new JSONObject();
            res.put("name", this.path.getName());
            return res;
        }

        /**
         * Update the structure-related only ids from a structure response from the server
         * @param data the json part of the response corresponding to this item
         */
        public void updateStructure(JSONObject data){
            try {
                this.id = data.getInt("id");
            } catch (org.json.JSONException e) {
                this.id = null;
            }
        }
    }

    public static class BadFolderException extends Exception {
        public BadFolderException(String message){
            super(message);
        }
    }

    public static class BadFileException extends Exception {
        public BadFileException(String message){
            super(message);
        }
    }

    public void setId(int id){
        // Valid only after init, which creates the property objects; set updates any bound UI.
        this.id.set(id);
    }

    public int getId(){
        return this.id.get();
    }

    public void setName(String name){
        this.name.set(name);
    }

    public String getName(){
        return this.name.get();
    }

    public void setDescription(String description){
        this.description.set(description);
    }

    public String getDescription(){
        return this.description.get();
    }

    public void setCreated(String created){
        this.created.set(created);
    }

    public String getCreated(){
        return this.created.get();
    }
}
