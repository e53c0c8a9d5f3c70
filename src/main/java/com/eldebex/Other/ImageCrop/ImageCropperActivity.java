/*
 * Starts the camera or the gallery as soon as it is created, then waits in onActivityResult for
 * the picture. The picture is decoded at a reduced size into a square-locked CropImageView, and on
 * OK the crop is written to a private file whose name goes to the shared callback. The camera path
 * needs cameraFile set in onCreate before the result arrives, because the camera writes there
 * instead of returning data. Any cancelled or failed step finishes the activity; only a failed
 * save reaches the callback's error.
 */
package com.eldebex.Other.ImageCrop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Gets a picture from the camera ("type" extra 789) or the gallery (790), lets the user crop a
 * square of it and hands the crop, saved as a file of the app, to the ImagePostCallback kept in
 * UniversalConstants, with the bitmap kept there as the preview. Cancelling anywhere hands nothing
 * on.
 */
public class ImageCropperActivity extends Activity {

    public static final int TYPE_CAMERA = 789;
    public static final int TYPE_GALLERY = 790;

    /**
     * The longest side a picture is decoded at; larger ones are sampled down.
     */
    private static final int MAX_SIDE = 1024;

    private UniversalConstants universalConstants;
    private CropImageView cropImageView;
    private File cameraFile;
    private int cropDim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.crop_image_screen);

        universalConstants = UniversalConstants.getInstance();
        // cropDim only goes into the saved file's name, and it is 0 when the caller passes none.
        cropDim = getIntent().getIntExtra("cropDim", 0);
        cropImageView = (CropImageView) findViewById(R.id.civ_crop_image_cropper);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAspectRatio(1, 1);

        TextView cancel = (TextView) findViewById(R.id.tv_crop_image_cancel);
        TextView ok = (TextView) findViewById(R.id.tv_crop_image_ok);
        cancel.setTypeface(universalConstants.roboto_regular);
        ok.setTypeface(universalConstants.roboto_medium);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handCropOn();
            }
        });

        int type = getIntent().getIntExtra("type", TYPE_GALLERY);
        if (type == TYPE_CAMERA) {
            File album = new PicturesAlbumDirFactory().getAlbumStorageDir(getString(R.string.app_name));
            album.mkdirs();
            // The timestamp keeps successive captures from overwriting one another in the album.
            cameraFile = new File(album, "IMG_" + System.currentTimeMillis() + ".jpg");
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera app writes the full picture to this file, so
            // onActivityResult reads the file instead of the returned intent.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(camera, TYPE_CAMERA);
        } else {
            Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            gallery.setType("image/*");
            startActivityForResult(gallery, TYPE_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        if (resultCode == RESULT_OK) {
            try {
                // A gallery result without an intent makes data.getData() throw; the catch below
                // takes it, and the activity then finishes.
                Uri uri = requestCode == TYPE_CAMERA ? Uri.fromFile(cameraFile) : data.getData();
                bitmap = decode(uri);
            } catch (Exception e) {
                Log.wtf("ImageCropper", "No se pudo leer la imagen: " + e);
            }
        }
        // A cancelled pick, an unreadable stream or an undecodable picture all leave bitmap null,
        // and the screen closes without calling the callback.
        if (bitmap == null) {
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);
    }

    private Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so a huge picture is never loaded in full.
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inSampleSize = 1;
        // Doubling keeps inSampleSize a power of two. For 4000x3000, 4000/1 and 4000/2 exceed 1024
        // but 4000/4 = 1000 does not, so the picture decodes at about 1000x750. If the bounds
        // could not be read, both sides are -1 and the size stays 1.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    private void handCropOn() {
        Bitmap cropped = cropImageView.getCroppedImage();
        String fileName = "cropped_" + cropDim + "_" + System.currentTimeMillis() + ".jpg";
        try {
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            universalConstants.getImagePostCallback().error("" + e.getMessage());
            finish();
            return;
        }
        // The preview is stored before done() runs, so the callback can already read it with
        // getCroppedImagePreview.
        universalConstants.setCroppedImagePreview(cropped);
        universalConstants.getImagePostCallback().done(fileName);
        finish();
    }
}
