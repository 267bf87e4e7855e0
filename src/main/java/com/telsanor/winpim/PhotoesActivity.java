/*
 * Shows a grid of photo paths passed in as the comma-separated "photo" extra, lets the user add,
 * reorder, delete and open photos, and hands the edited list back as a comma-separated string. The
 * adapter's list is kept so that its last entry is the add-photo placeholder tile: onCreate
 * appends it, new photos are inserted just before it, and the menu never offers delete or reorder
 * on that tile. Camera and gallery picks both finish in onActivityResult, which resizes the image
 * and adds it. Permission requests come back through onRequestPermissionsResult, which re-runs the
 * method that asked.
 */
package com.telsanor.winpim;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import unnamed.PermissionHelper;
import unnamed.AppUtils;

public class PhotoesActivity extends BaseActivity {
    public GridView photoGrid;
    public PopupMenu photoMenu;
    public Menu menu;
    /**
     * Grid position whose popup menu was opened last; the menu click listener reads this field,
     * not its own parameter.
     */
    public int menuPosition;
    /**
     * Filled in onCreate before initImageLoader, because the disk cache directory is built from
     * this value.
     */
    public static String cacheDir = "";
    /**
     * Placeholder tile URI; it stays the final list entry and saveResult leaves it out.
     */
    public String addPhotoUrl = "assets://addphoto.png";
    public AppUtils imageUtils = new AppUtils();
    /**
     * Set only by takePhoto and cleared after every result, so being non-null tells
     * onActivityResult the result came from the camera.
     */
    public Uri cameraImageUri = null;
    public boolean photosChanged = false;

    /**
     * Returns a result only after an edit; otherwise the activity finishes without setting one.
     */
    public void Back(View v) {
        if (photosChanged)
            saveResult();
        else
            finish();
    }

    /**
     * Builds the menu by position: the last (placeholder) tile gets take and select (ids 2, 3),
     * and other tiles get delete (5) plus set-head (4) unless already first. Callers must call
     * show() afterwards.
     */
    public final void showPhotoMenu(View v, final int position) {
        photoMenu = new PopupMenu(this, v);
        menu = photoMenu.getMenu();
        if (position == photoGrid.getCount() - 1){
            menu.add(0, 2, 1, getString(R.string.takephoto));
            menu.add(0, 3, 2, getString(R.string.selectphoto));
        }else{
            if (position > 0) {
                menu.add(0, 4, 3, getString(R.string.sethead));
            }
            menu.add(0, 5, 4, getString(R.string.delete));
        }

        menuPosition = position;

        photoMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == 2) {        //拍照
                    takePhoto();
                    return true;
                } else if (id == 3) {    //相册
                    pickPhoto();
                    return true;
                }else if(id == 4 || id == 5){
                    PhotoAdapter adapter = (PhotoAdapter)photoGrid.getAdapter();

                    if (id == 4) {
                        // Moves the chosen photo to the front and keeps the order of the rest,
                        // e.g. [a,b,c,+] with menuPosition 2 becomes [c,a,b,+]; the placeholder
                        // stays last because it is never menuPosition here.
                        List<String> newPhotos = new ArrayList<String>();
                        newPhotos.add(adapter.getPhotos().get(menuPosition));  //头像

                        int i = 0;
                        for (i = 0; i < adapter.getPhotos().size(); i++){       //其它照片
                            if (i != menuPosition)
                                newPhotos.add(adapter.getPhotos().get(i));
                        }

                        photosChanged = true;
                        adapter.setPhotos(newPhotos);
                        adapter.notifyDataSetChanged();
                    }

                    if (id == 5) {
                        // Removes by index; the placeholder is untouched since delete is not
                        // offered on the last tile.
                        adapter.getPhotos().remove(menuPosition);
                        photosChanged = true;
                        adapter.notifyDataSetChanged();
                    }
                }
                // Reached for ids 4 and 5 too, so those handled items also report false.
                return false;
            }
        });
    }

    public void saveResult(){
        Intent data = new Intent();

        String photos = "";
        PhotoAdapter adapter = (PhotoAdapter)this.photoGrid.getAdapter();
        for(int i=0;i<adapter.getPhotos().size()-1;i++){
            if (photos.length() > 0)
                photos += ",";
            photos+=adapter.getPhotos().get(i).replace("file://","");
        }

        data.putExtra("photo", photos);
        setResult(RESULT_OK, data);
        finish();
    }

    public static DisplayImageOptions displayOptions;

    /**
     * Backs the grid with a list of image URIs; the activity edits that list in place or swaps it
     * via setPhotos, then calls notifyDataSetChanged.
     */
    public class PhotoAdapter extends BaseAdapter {
        public List<String> photos;

        public PhotoAdapter(List<String> photos) {
            this.photos = photos;
        }

        public List<String> getPhotos() {
            return photos;
        }

        public void setPhotos(List<String> photos) {
            this.photos = photos;
        }

        public int getCount() {
            return photos.size();
        }

        /**
         * Returns the position, not the URI; callers read entries through getPhotos.
         */
        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Builds a fresh square, center-cropped view each call and leaves decoding and caching to
         * the ImageLoader set up in onCreate.
         */
        public View getView(int i, View view, ViewGroup viewgroup) {
            ImageView imageView = new SquareCenterImageView(PhotoesActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(photos.get(i),imageView);
            return imageView;
        }

    }

    /**
     * On API 23 to 28 without write-storage permission it asks and returns; a grant with request
     * code 1 re-enters this method. From API 29 the check is skipped, and below 23 a missing
     * permission only shows a toast.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void pickPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Starts at PERMISSION_GRANTED and adds the check result, so it equals GRANTED only
            // when the check itself returned GRANTED.
            int permissionCheck = PackageManager.PERMISSION_GRANTED;
            permissionCheck += checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && permissionCheck != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                PermissionHelper.requestPermissions(this, permissions, 1);
                return;
            }
        }else{
            if (!AppUtils.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent intent= new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Uses request code 1, the same as the camera; onActivityResult tells them apart by
        // cameraImageUri.
        startActivityForResult(intent, 1);
    }


    /**
     * Asks for storage (before API 29) and then camera permission one at a time with code 2, so
     * granting the first re-enters here and asks for the second.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void takePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = PackageManager.PERMISSION_GRANTED;
            permissionCheck += checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && permissionCheck != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                PermissionHelper.requestPermissions(this, permissions, 2);
                return;
            }

            permissionCheck = PackageManager.PERMISSION_GRANTED;
            permissionCheck += checkSelfPermission("android.permission.CAMERA");
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{"android.permission.CAMERA"};
                PermissionHelper.requestPermissions(this, permissions, 2);
                return;
            }
        }else{
            if (!AppUtils.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // When no app handles the capture intent, nothing happens and no MediaStore row is
        // created.
        if (intent.resolveActivity(getPackageManager()) != null) {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "winpim_"+System.currentTimeMillis()+".jpg");
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            // Inserts a MediaStore row named with the current time; the camera writes its picture
            // to this Uri through EXTRA_OUTPUT.
            cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // A camera result reads the stored output Uri; a gallery result takes the Uri from the
            // returned intent.
            Uri imgUri = cameraImageUri == null ? data.getData() : cameraImageUri;
            String imgPath = AppUtils.getPathFromUri(this, imgUri);

            Display display = getWindowManager().getDefaultDisplay();

            String newImgPath = this.imageUtils.resizeImage(imgPath, display, this, 0);

            PhotoAdapter adapter = (PhotoAdapter)this.photoGrid.getAdapter();
            // Drops the placeholder, appends the new photo, then re-appends the placeholder, e.g.
            // [a,+] becomes [a,new,+].
            adapter.getPhotos().remove(adapter.getPhotos().size() - 1);
            adapter.getPhotos().add("file://" + newImgPath);
            adapter.getPhotos().add(this.addPhotoUrl);
            adapter.notifyDataSetChanged();
            photosChanged = true;
        }

        // Cleared on every result, including cancel, so a later gallery pick is not read as a
        // camera shot.
        cameraImageUri = null;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraImageUri", cameraImageUri);
        outState.putStringArrayList("photos", new ArrayList<String>(((PhotoAdapter) photoGrid.getAdapter()).getPhotos()));
        outState.putBoolean("photosChanged", photosChanged);
    }

    public final void initImageLoader(Context context) {
        // A fifth of the maximum heap, e.g. 256 MB gives about 51 MB for decoded bitmaps.
        final int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 5);

        MemoryCache memoryCache;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            memoryCache = new LruMemoryCache(memoryCacheSize);
        } else {
            memoryCache = new UsingFreqLimitedMemoryCache(memoryCacheSize);
        }

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory at the cost of
        // alpha.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);

        displayOptions = builder.build();

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
        configBuilder.defaultDisplayImageOptions(displayOptions);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCache(new UnlimitedDiskCache(new File(cacheDir)));
        configBuilder.memoryCache(memoryCache);
        // LIFO loads the most recently requested images first, which favors tiles that have just
        // been laid out.
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        configBuilder.threadPriority(3);
        configBuilder.threadPoolSize(3);

        ImageLoaderConfiguration config = configBuilder.build();

        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                pickPhoto();
            } else if(requestCode == 2){
                takePhoto();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoes);
        cacheDir = imageUtils.getCacheDirPath(this);
        initImageLoader(this);

        photoGrid = (GridView) findViewById(R.id.multi_photo_grid);

        List<String> photos = new ArrayList<String>();

        String strPhoto = getIntent().getExtras().getString("photo");
        if (strPhoto.length() > 0) {
            String[] arrPhoto = strPhoto.split(",");
            for (int i = 0; i < arrPhoto.length; i++) {
                photos.add("file://" + arrPhoto[i]);
            }
        }
        photos.add(addPhotoUrl);
        // After the system recreated this screen, say while the camera app was open, the shot's
        // Uri and the edited list come back from onSaveInstanceState.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
            photos = savedInstanceState.getStringArrayList("photos");
            photosChanged = savedInstanceState.getBoolean("photosChanged");
        }
        photoGrid.setAdapter(new PhotoAdapter(photos));

        // A long press opens the menu on any tile, including the placeholder.
        photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                showPhotoMenu(view, position);
                photoMenu.show();

                return true;
            }
        });

        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                List<String> photoes = ((PhotoAdapter)photoGrid.getAdapter()).getPhotos();
                // Entries are matched against the placeholder with endsWith; any other tile opens
                // the detail screen with the full list, the tapped position, and the tile's screen
                // position and size.
                if (photoes.get(position).endsWith(addPhotoUrl)) {
                    showPhotoMenu(view, position);
                    photoMenu.show();
                }else {
                    Intent intent = new Intent(PhotoesActivity.this, SpaceImageDetailActivity.class);
                    intent.putExtra("images", (ArrayList<String>) photoes);
                    intent.putExtra("position", position);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    intent.putExtra("locationX", location[0]);
                    intent.putExtra("locationY", location[1]);

                    intent.putExtra("width", view.getWidth());
                    intent.putExtra("height", view.getHeight());
                    startActivity(intent);
                    // Passing 0 for both animations suppresses the default window transition.
                    overridePendingTransition(0, 0);
                }
            }
        });
    }
}
