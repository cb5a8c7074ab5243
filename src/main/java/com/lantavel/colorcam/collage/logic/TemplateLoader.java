/*
 * Loads the collage layout templates of one page on a background thread and delivers them to a
 * listener through AsyncTask's main-thread callback. It also builds the paths that templates use.
 * A page is scanned for up to ten layouts named by page and index. Each layout is parsed from a
 * bundled JSON asset and kept only if it has shapes. JSON paths are relative asset paths, while
 * thumbnail PNGs sit in a subfolder of the app's private files directory.
 */
package com.lantavel.colorcam.collage.logic;

import android.os.AsyncTask;

import com.lantavel.colorcam.collage.model.Template;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateLoader {

    /**
     * The same folder name serves as the asset prefix for JSON files and as the thumbnail
     * subfolder under the files directory.
     */
    private static String templateDir = "collageTemplates";
    private LoadTask loadTask;
    private TemplateLoadListener listener;

    public interface TemplateLoadListener {
        void onTemplatesLoaded(List<Template> templates);
    }

    /**
     * The earlier task is cancelled before the listener is replaced. A cancelled AsyncTask skips
     * onPostExecute, so a slower previous page can't reach the new listener, which
     * deliverTemplates reads from this shared field.
     */
    public void loadTemplates(int pageNumber, TemplateLoadListener loadListener) {
        cancelLoading();
        listener = loadListener;
        loadTask = new LoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageNumber);
    }

    public static String getPicturePath(String templateName) {
        String picturePath = "";

        File pictureDir = new File(getFilesDirPath(), templateDir);
        // The directory is created on demand. If it can't be created, the empty path is returned,
        // and ThumbnailLoader then does nothing for that template.
        if (pictureDir.exists() || pictureDir.mkdirs()) {
            picturePath = pictureDir.getAbsolutePath() + "/" + templateName + ".png";
        } else {
            com.tormerio.commons.utils.Logger.error("Make template picture dirs failed");
        }

        return picturePath;
    }

    private static String getFilesDirPath() {
        return com.tormerio.app.framework.AppContext.getContext().getFilesDir().getAbsolutePath();
    }

    public static String getJsonPath(String templateName) {
        return templateDir + "/" + templateName + ".json";
    }

    private static String buildLayoutName(int page, int index) {
        // The index is zero-padded to three digits: page 2, index 3 gives "layout_p2_003", and
        // index 10 gives "layout_p2_010".
        return "layout_p" + page + "_" + (index < 10 ? "00" + index : "0" + index);
    }

    public void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private class LoadTask extends AsyncTask<Integer, Void, List<Template>> {

        @Override
        protected List<Template> doInBackground(Integer... param) {
            return loadTemplatesInBackground(param);
        }

        @Override
        protected void onPostExecute(List<Template> templateList) {
            deliverTemplates(templateList);
        }

        protected List<Template> loadTemplatesInBackground(Integer... param) {
            List<Template> templateList = new ArrayList<>();

            int pageNumber = param[0];
            // Indexes 1 to 10 are tried. Assets that are missing or can't be opened give empty
            // templates, which are skipped, so a page can hold fewer than ten.
            for (int i = 1; i <= 10; i++) {
                String templateName = buildLayoutName(pageNumber, i);
                Template templateItem = new Template(templateName);
                if (!templateItem.isEmpty()) {
                    templateList.add(templateItem);
                }
            }

            return templateList;
        }

        /**
         * Runs on the main thread from onPostExecute; a null listener silently drops the result.
         */
        protected void deliverTemplates(List<Template> templateList) {
            if (listener != null) {
                listener.onTemplatesLoaded(templateList);
            }
        }
    }
}
