/*
 * Lists device image folders as a grid of album cards, each showing up to four preview thumbnails,
 * a name and a picture count, and opens the folder's photo grid when a card is tapped. initViews
 * records the instance and wires the grid, then loadAlbums checks external storage and starts
 * AlbumScanTask. Off the UI thread, that task queries MediaStore for JPEG and PNG images and
 * groups them by parent folder into AlbumInfo entries in albums. When it finishes, it attaches an
 * AlbumAdapter that reads that list. PhotoAlbumActivity later finishes this screen through the
 * static instance.
 */
package cn.taldabex.framework.library.widget.PhotoAlbum.imageloader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.PhotoAlbum.model.AlbumInfo;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PhotoCeActivity extends BasicActivity {
    /**
     * Assigned in initViews. PhotoAlbumActivity's send button calls finish on it.
     */
    public static Activity instance;
    private final int requestCode = 101;
    private GridView gridView;
    /**
     * Folder path to its AlbumInfo. Used only during a scan to detect folders already seen, and
     * cleared when the scan ends.
     */
    private Map<String, AlbumInfo> albumsByFolder = new HashMap<String, AlbumInfo>();
    private AlbumAdapter adapter;
    /**
     * Sum of the on-disk image counts of every folder found by the scan.
     */
    int totalCount = 0;
    private HashSet<String> folderSet = new HashSet<String>();
    /**
     * Album cards in display order; AlbumAdapter reads this list directly.
     */
    private List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
    private List<String> paths = new ArrayList<String>();


    /**
     * Must assign gridView before the scan completes, because onAlbumsLoaded sets the adapter on
     * it.
     */
    private void onPost() {
        gridView = (GridView) activity.findViewById(R.id.photoce_id);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // folderPath is bound in getView. Passing it as "Path" is what makes
                // PhotoAlbumActivity scan that folder.
                AlbumHolder holder = (AlbumHolder) view.getTag();
                Intent intent = new Intent();
                intent.setClass(activity, PhotoAlbumActivity.class);
                intent.putExtra("Path", holder.folderPath);
                startActivity(intent);

            }
        });
    }


    class AlbumHolder {
        TextView nameView, countView;
        ImageView topLeftView, topRightView;
        ImageView bottomLeftView, bottomRightView;
        String folderPath;
    }

    class AlbumAdapter extends BaseAdapter {

        /**
         * This initializer reads activity when the adapter is constructed, which happens after the
         * scan has finished.
         */
        private ImageLoaderConfiguration loaderConfig = new ImageLoaderConfiguration.Builder(activity)
                .memoryCacheExtraOptions(480, 800) // max width, max height，即保存的每个缓存文件的最大长宽
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO) // 设置图片下载和显示的工作队列排序
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100) // 缓存的文件数量
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .build();
        /**
         * Unlike PhotoAlbumActivity's options, these enable memory caching only and not disc
         * caching.
         */
        private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_squre) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_squre) // 设置图片Uri为空的时候显示的图片
                .showImageOnFail(R.drawable.default_squre) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        private ImageLoader imageLoader;

        public AlbumAdapter() {
            imageLoader = ImageLoader.getInstance();
            // Reconfigures the shared ImageLoader singleton with this adapter's settings.
            imageLoader.init(loaderConfig);
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumHolder holder;
            if (convertView == null) {
                holder = new AlbumHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.photo_gridview_item, parent, false);
                holder.topLeftView = (ImageView) convertView.findViewById(R.id.photo_showTopL);
                holder.topRightView = (ImageView) convertView.findViewById(R.id.photo_showTopR);
                holder.bottomLeftView = (ImageView) convertView.findViewById(R.id.photo_showDonwL);
                holder.bottomRightView = (ImageView) convertView.findViewById(R.id.photo_showDonwR);
                holder.nameView = (TextView) convertView.findViewById(R.id.photo_showName);
                holder.countView = (TextView) convertView.findViewById(R.id.photo_showCount);
                convertView.setTag(holder);
            } else {
                holder = (AlbumHolder) convertView.getTag();
            }
            // Every field is rebound on each call, so a recycled card never keeps another album's
            // folder or images.
            AlbumInfo album = albums.get(position);
            holder.folderPath = album.getFolderPath();

            holder.nameView.setText(album.getFolderName());
            // The count comes from listing the folder on disk, not from the number of MediaStore
            // rows.
            holder.countView.setText(album.getCount() + "张");

            imageLoader.displayImage("file://" + album.getTopLeftImage(), holder.topLeftView, displayOptions);
            imageLoader.displayImage("file://" + album.getTopRightImage(), holder.topRightView, displayOptions);
            imageLoader.displayImage("file://" + album.getBottomLeftImage(), holder.bottomLeftView, displayOptions);
            imageLoader.displayImage("file://" + album.getBottomRightImage(), holder.bottomRightView, displayOptions);
            return convertView;
        }
    }

    private void loadAlbums() {
        // The scan runs only when external storage is MEDIA_MOUNTED. Otherwise a toast is shown,
        // the progress bar is never displayed and the grid stays empty.
        boolean sdExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (!sdExist) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
        } else {
            new AlbumScanTask().execute(new String[]{""});
        }
    }

    private class AlbumScanTask extends AsyncTask<Object, Integer, String> {

        /**
         * Shown in onPreExecute and hidden again in onAlbumsLoaded.
         */
        private ProgressBar progressBar;

        @Override
        protected String doInBackground(Object... params) {
            return queryAlbums((String[]) params);
        }

        @Override
        protected void onPostExecute(String result) {
            onAlbumsLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) activity.findViewById(R.id.proBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String queryAlbums(String... params) {
            Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = activity.getContentResolver();


            // Selects rows whose MIME type is image/jpeg or image/png. The sort gives no
            // direction, which SQL treats as ascending, so older images come first and the oldest
            // image in a folder becomes its top-left tile.
            Cursor cursor = resolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=?",new String[] { "image/jpeg", "image/png" },
                    MediaStore.Images.Media.DATE_MODIFIED);

            String firstImage = null;

            while (cursor.moveToNext()) {
                // The DATA column holds the image's file path.
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Skips any path containing one of these substrings; such images neither create an
                // album nor fill a tile.
                if (path.contains("/logo/") || path.contains("/Graphic/") || path.contains("/cache/")
                        || path.contains("drawable-xhdpi") || path.contains("drawable-xxhdpi")) {
                    continue;
                }
                if (firstImage == null) {
                    firstImage = path;
                }

                // A path with no parent directory cannot be grouped and is skipped.
                File parentFile = new File(path).getParentFile();
                if (parentFile == null) {
                    continue;
                }
                String dirPath = parentFile.getAbsolutePath();

                // Later images of a known folder fill the empty tiles in order. For cursor rows a,
                // b, c, d, e in one folder: a is top-left, b top-right, c bottom-left, d
                // bottom-right, and e fills nothing.
                if (albumsByFolder.containsKey(dirPath)) {
                    //如果有位置空出，则填充path，实现4张组合效果
                    AlbumInfo image = albumsByFolder.get(dirPath);
                    if (image.getTopRightImage() == null) {
                        image.setTopRightImage(path);
                    } else {
                        if (image.getBottomLeftImage() == null) {
                            image.setBottomLeftImage(path);
                        } else {
                            if (image.getBottomRightImage() == null) {
                                image.setBottomRightImage(path);
                            }
                        }
                    }
                    continue;
                }

                // First image seen for this folder: the folder becomes a new album, with this
                // image as its top-left tile.
                AlbumInfo album = new AlbumInfo();
                album.setFolderPath(dirPath);
                album.setTopLeftImage(path);
                albumsByFolder.put(dirPath, album);

                // Counts the folder's files by case-sensitive suffix, so the count can differ from
                // the number of MediaStore rows for that folder. A null listing counts as zero.
                String[] picNames = parentFile.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
                            return true;
                        return false;
                    }
                });
                int picSize;
                if (picNames != null) {
                    picSize = picNames.length;
                } else {
                    picSize = 0;
                }
                totalCount += picSize;

                album.setCount(picSize);

                // Camera goes first, Screenshots at the end
                if (album.getFolderName().equals("/Camera")) {
                    // Inserting at index 0 places this album ahead of every album added before it.
                    albums.add(0, album);
                } else {
                    if (album.getFolderName().equals("/Screenshots")) {
                        albums.add(albums.size(), album);
                    } else {
                        albums.add(album);
                    }
                }

            }
            cursor.close();
            // The grouping index is no longer needed; albums still holds the same AlbumInfo
            // objects.
            albumsByFolder.clear();

            return null;
        }

        protected void onAlbumsLoaded(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the view changes are made here rather than in queryAlbums.
            progressBar.setVisibility(View.GONE);
            adapter = new AlbumAdapter();
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.phote_album_ce;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(activity);
        topBar.setTitle("选择相册");
        topBar.hideEdit();
        return topBar;
    }

    @Override
    public boolean needsSession() {
        return false;
    }

    @Override
    public void onBeforeInit() {

    }

    @Override
    public void onAfterInit() {

    }

    @Override
    public void initViews() {
        // Order matters: instance is set first, onPost assigns gridView, and only then does
        // loadAlbums start the asynchronous scan that later uses gridView.
        instance = activity;
        this.onPost();
        this.loadAlbums();
        this.setProgressBarIndeterminateVisibility(true);
    }
}
