/*
 * Shows the image files of one folder as a tappable grid and hands the picked paths back to the
 * posting screen. onCreate reads the folder from the "Path" extra and, when it is present, starts
 * ImageScanTask, which lists jpg, png and jpeg names off the UI thread into imagePaths. When the
 * scan finishes, a GridAdapter is built over that list and attached to the grid. Taps toggle full
 * file paths in the static selectedPaths list, which getView also reads so that recycled cells
 * redraw their mark. The send button passes selectedPaths to BBSPostingActivity.instance and
 * closes this screen and the album chooser.
 */
package cn.taldabex.framework.library.widget.PhotoAlbum.imageloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.taldabex.activity.bbs.BBSPostingActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.library.AppUtils;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoAlbumActivity extends Activity {
    public Activity activity;
    private GridView gridView;
    public GridAdapter adapter;
    private List<String> imagePaths = new ArrayList<String>();
    /**
     * Folder taken from the "Path" extra; ImageScanTask lists it and GridAdapter prefixes it to
     * each file name.
     */
    String path;
    /**
     * Static, so picks made in one folder stay in the list when another folder is opened and after
     * this activity finishes. Entries are full paths such as "dir/name.jpg", the same form getView
     * builds.
     */
    public static List<String> selectedPaths = new LinkedList<String>();
    /**
     * Holds the most recently created instance; it is set in onCreate.
     */
    public static PhotoAlbumActivity instance;
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.photo_album_activity);
        activity = PhotoAlbumActivity.this;
        instance = this;

        gridView = (GridView) activity.findViewById(R.id.id_gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.showToast(activity, position+"");
                ItemHolder holder = (ItemHolder) view.getTag();
                String choicePhotoPath = holder.path;
                if (selectedPaths.contains(choicePhotoPath)){
                    selectedPaths.remove(choicePhotoPath);
                    holder.selectMark.setImageResource(R.drawable.picture_unselected);
                    holder.image.setColorFilter(null);
                }else {
                    selectedPaths.add(choicePhotoPath);
                    holder.selectMark.setImageResource(R.drawable.pictures_selected);
                    holder.image.setColorFilter(Color.parseColor("#77000000"));
                }
            }
        });

        // Only a non-null folder starts a scan; without one the grid never gets an adapter and
        // stays empty.
        Intent intent = getIntent();
        path = intent.getStringExtra("Path");
        if (path != null) {

            // The String[] itself becomes the varargs array, so the (String[]) cast in
            // doInBackground succeeds even though Params is Object.
            new ImageScanTask().execute(new String[]{""});
        }

        ((Button)findViewById(R.id.button_go_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is handed over only when a posting screen exists, but this activity
                // finishes in either case.
                if (BBSPostingActivity.instance != null) {
                    // Passes the static selectedPaths list object to the posting screen.
                    BBSPostingActivity.instance.setImageList(selectedPaths);
                    // Also finishes the album chooser, so both picker screens close together.
                    PhotoCeActivity.instance.finish();
                }
                activity.finish();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ItemHolder attached in getView. Its path is the full path bound
                // to this cell, so a second tap on the same cell finds it in selectedPaths and
                // undoes the pick.
                ItemHolder holder = (ItemHolder) view.getTag();
                String choicePhotoPath = holder.path;
                if (selectedPaths.contains(choicePhotoPath)){
                    selectedPaths.remove(choicePhotoPath);
                    holder.selectMark.setImageResource(R.drawable.picture_unselected);
                    holder.image.setColorFilter(null);
                }else {
                    selectedPaths.add(choicePhotoPath);
                    holder.selectMark.setImageResource(R.drawable.pictures_selected);
                    holder.image.setColorFilter(Color.parseColor("#77000000"));
                }
            }
        });
    }

    /**
     * Caches a grid cell's views together with the full path currently bound to that cell.
     */
    class ItemHolder {
        ImageView image;
        ImageView selectMark;
        String path;
    }

    public class GridAdapter extends BaseAdapter {
        private List<String> imagePaths;
        private Context context;
        private String directory;
        private ImageLoader imageLoader;
        private DisplayImageOptions displayOptions;
        private ImageLoaderConfiguration loaderConfig;

        public GridAdapter(Context context, List<String> imgPaths, int resId, String path) {
            this.directory = path;
            this.imagePaths = imgPaths;
            this.context = context;
            // ImageLoader is a process-wide singleton; this adapter configures it with
            // loaderConfig below.
            imageLoader = ImageLoader.getInstance();

            // RGB_565 uses two bytes per pixel. Power-of-two subsampling decodes each thumbnail at
            // 1/2, 1/4 and so on of its size, which keeps grid memory low.
            displayOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_squre) // 设置图片下载期间显示的图片
                    .showImageForEmptyUri(R.drawable.default_squre) // 设置图片Uri为空的时候显示的图片
                    .showImageOnFail(R.drawable.default_squre) // 设置图片加载或解码过程中发生错误显示的图片
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();

            // 2 * 1024 * 1024 = 2,097,152 bytes of LRU memory cache, and a disk cache of 50 MB
            // capped at 100 files. Three loader threads run below normal priority and take work in
            // FIFO order.
            loaderConfig = new ImageLoaderConfiguration.Builder(activity).memoryCacheExtraOptions(480, 800)
                    .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2).tasksProcessingOrder(QueueProcessingType.FIFO)
                    .denyCacheImageMultipleSizesInMemory().memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024)
                    .memoryCacheSizePercentage(13).diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100).build();

            imageLoader.init(loaderConfig);

        }

        @Override
        public int getCount() {

            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {

            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemHolder holder = null;
            // imagePaths holds bare file names, so the full path is rebuilt here. For example,
            // directory "/sdcard/DCIM/Camera" and name "a.jpg" give "/sdcard/DCIM/Camera/a.jpg".
            String path = directory + "/" + imagePaths.get(position);
            // A recycled cell already carries its ItemHolder in its tag; only a new cell is
            // inflated and tagged.
            if (view == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.photo_album_grid_item, parent, false);
                holder = new ItemHolder();
                holder.image=(ImageView) convertView.findViewById(R.id.id_item_image);
                holder.selectMark = (ImageView) convertView.findViewById(R.id.id_item_select);
                convertView.setTag(holder);
            }else {
                holder= (ItemHolder) convertView.getTag();
            }

            imageLoader.displayImage("file://" + path, holder.image, displayOptions);
            holder.path = path;
            // Mark and filter are set on every bind, because a recycled cell still shows the state
            // of whatever path it displayed before.
            if (!selectedPaths.contains(path)){
                holder.selectMark.setImageResource(R.drawable.picture_unselected);
                holder.image.setColorFilter(null);
            }else {
                holder.selectMark.setImageResource(R.drawable.pictures_selected);
                holder.image.setColorFilter(Color.parseColor("#77000000"));
            }
            return convertView;
        }

    }

    class ImageScanTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected String doInBackground(Object... params) {

            // params arrives as the String[] passed to execute, so the cast holds at runtime.
            return collectImages((String[]) params);
        }

        @Override
        protected void onPostExecute(String result) {

            onImagesLoaded(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        protected String collectImages(String... params) {

            // Matches on case-sensitive suffixes, so a name ending in ".JPG" is not listed.
            File file = new File(path);
            String[] arr = file.list(new FilenameFilter() {
                public boolean accept(File file, String filename) {
                    if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
                        return true;
                    return false;
                }
            });

            // File.list returns null when the path is not a readable directory; imagePaths then
            // stays empty and the grid shows nothing.
            if (arr == null) {
                return null;
            }
            // Adds names in the reverse of the order File.list returned them.
            for (int i = arr.length - 1; i >= 0; i--) {
                imagePaths.add(arr[i]);

            }

            // The result is always null; onImagesLoaded does not use it.
            return null;
        }

        protected void onImagesLoaded(String result) {

            super.onPostExecute(result);
            // Runs on the UI thread after the scan. The adapter gets the same imagePaths list
            // together with the folder, which it uses to rebuild full paths.
            adapter = new GridAdapter(getApplicationContext(), imagePaths, R.layout.photo_album_grid_item, path);
            gridView.setAdapter(adapter);

        }
    }
}
