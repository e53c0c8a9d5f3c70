/*
 * Keeps one static instance built from the application context, which loads five Roboto fonts from
 * assets, opens the DataBase and records the screen width once. Session values (user id, REST
 * token, password, push registration id and distance unit) live in a private preferences file and
 * survive restarts. The chosen city, the event being shown, the image callback and the crop
 * preview are plain fields in memory: screens set them before starting the next screen, and they
 * are lost with the process.
 */
package com.eldebex.Other;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;

import com.eldebex.Event.EventListFragment;
import com.eldebex.Holders.CityDataHolder;
import com.eldebex.Holders.CommentsDataHolder;
import com.eldebex.Holders.EventFullDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.ImageCrop.ImagePostCallback;
import com.eldebex.REST_API.DataBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Process-wide state shared by the screens: fonts, the local DataBase, the session kept in
 * SharedPreferences and what one screen hands to the next. createInstance must run first (the
 * welcome and join screens do it); getInstance returns null until then.
 */
public class UniversalConstants {

    // Instance
    private static UniversalConstants ourInstance;

    // Distance metrics as stored in the settings
    public static final int DISTANCE_KILOMETERS = 12;
    public static final int DISTANCE_MILES = 13;

    private static final String PREFERENCES = "session";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_TOKEN = "restToken";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_DISTANCE = "distanceMetric";

    // Variables
    private Context context;
    private SharedPreferences preferences;

    /**
     * The fonts are loaded once in the constructor, and screens apply them with setTypeface.
     */
    public Typeface roboto_thin, roboto_light, roboto_regular, roboto_medium, roboto_bold;
    public DataBase DB;
    public int screenWidth;

    public MainActivity mainActivity;
    public boolean canChangeCity = true;
    public int otherProfileId;
    public CommentsDataHolder postToShare;

    private ArrayList<CityDataHolder> locationList = new ArrayList<CityDataHolder>();
    private CityDataHolder location;
    private Location geoLocation;
    private EventListFragment eventListFragment;
    private EventFullDataHolder eventFullDataHolder;
    /**
     * This must be set before ImageCropperActivity saves a crop, because handCropOn calls it with
     * no null check.
     */
    private ImagePostCallback imagePostCallback;
    private Bitmap croppedImagePreview;

    // Methods
    public static UniversalConstants createInstance(Context context) {
        // The application context is kept instead of the caller's, so the instance never holds a
        // finished activity alive. Calling createInstance again replaces the instance and reloads
        // the fonts and the DataBase.
        ourInstance = new UniversalConstants(context.getApplicationContext());
        return ourInstance;
    }

    public static UniversalConstants getInstance() {
        return ourInstance;
    }

    private UniversalConstants(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        roboto_thin = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
        roboto_light = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        roboto_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        roboto_medium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        roboto_bold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        DB = new DataBase(context);
        // screenWidth is read only here, so later rotations or configuration changes do not update
        // it.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /* SESSION */

    public boolean isLogged() {
        // Only the user id decides whether someone is logged in; a stored token alone does not
        // count.
        return preferences.contains(KEY_USER_ID);
    }

    public void logIn(String restToken, int userId, String password) {
        // commit writes synchronously, so the values are on disk before logIn returns.
        preferences.edit().putString(KEY_TOKEN, restToken).putInt(KEY_USER_ID, userId)
                .putString(KEY_PASSWORD, password).commit();
    }

    public void logOut() {
        // Clearing removes every key of the session file, including the push registration id and
        // the distance unit, which then fall back to "" and DISTANCE_KILOMETERS.
        preferences.edit().clear().commit();
    }

    /**
     * -1 when nobody is logged in.
     */
    public int getUserId() {
        return preferences.getInt(KEY_USER_ID, -1);
    }

    public String getRestToken() {
        // An empty string is returned when no token has been stored.
        return preferences.getString(KEY_TOKEN, "");
    }

    public void changeToken(String restToken) {
        preferences.edit().putString(KEY_TOKEN, restToken).commit();
    }

    /**
     * Empty until registerGCM has stored one.
     */
    public String getRegId() {
        return preferences.getString(KEY_REG_ID, "");
    }

    public void setRegId(String regId) {
        preferences.edit().putString(KEY_REG_ID, regId).commit();
    }

    public int getDistanceMetric() {
        return preferences.getInt(KEY_DISTANCE, DISTANCE_KILOMETERS);
    }

    public void changeDistanceMetric(int distanceMetric) {
        // Any int is stored as given; only the two DISTANCE constants above are defined.
        preferences.edit().putInt(KEY_DISTANCE, distanceMetric).commit();
    }

    /**
     * Deletes the databases, the downloaded and cropped files and the cache, then opens an empty
     * DataBase.
     */
    public void clearApplicationData() {
        // The open DataBase is closed before its files are deleted, and a new one is opened
        // afterwards so DB is usable again. The session preferences are left as they are.
        DB.close();
        for (String database : context.databaseList()) {
            context.deleteDatabase(database);
        }
        DB = new DataBase(context);
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
    }

    private void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and in that case nothing is
        // deleted.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied first, because File.delete fails on a non-empty
                    // directory.
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }

    /* SHARED SCREEN STATE */

    public ArrayList<CityDataHolder> getLocationList() {
        // The live list is returned, not a copy, so a caller's changes are seen by every other
        // screen.
        return locationList;
    }

    public void setLocationList(ArrayList<CityDataHolder> locationList) {
        this.locationList = locationList;
    }

    /**
     * The city chosen in the city selector or the location dialog.
     */
    public CityDataHolder getLocation() {
        return location;
    }

    public void setLocation(CityDataHolder location) {
        this.location = location;
    }

    /**
     * The last position the device reported, or null.
     */
    public Location getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(Location geoLocation) {
        this.geoLocation = geoLocation;
    }

    public EventListFragment getEventListFragment() {
        return eventListFragment;
    }

    public void setEventListFragment(EventListFragment eventListFragment) {
        this.eventListFragment = eventListFragment;
    }

    /**
     * The event the details screen shows.
     */
    public EventFullDataHolder getEventFullDataHolder() {
        return eventFullDataHolder;
    }

    public void setEventFullDataHolder(EventFullDataHolder eventFullDataHolder) {
        this.eventFullDataHolder = eventFullDataHolder;
    }

    /**
     * Where ImageCropperActivity hands its cropped file.
     */
    public ImagePostCallback getImagePostCallback() {
        return imagePostCallback;
    }

    public void setImagePostCallback(ImagePostCallback imagePostCallback) {
        this.imagePostCallback = imagePostCallback;
    }

    public Bitmap getCroppedImagePreview() {
        return croppedImagePreview;
    }

    public void setCroppedImagePreview(Bitmap croppedImagePreview) {
        this.croppedImagePreview = croppedImagePreview;
    }

    /* HELPERS */

    /**
     * The largest centred circle of the bitmap, transparent outside it.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap) {
        // The shorter side sets the output size, so the circle fits inside the picture.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was already painted, so
        // everything else stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // For a 300x200 bitmap, size is 200, left is 50 and top is 0, so the source square runs
        // from x 50 to 250 and fills the whole output.
        int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Now in GMT, in the form the server uses for dates, e.g. "2014-06-01T22:30:00+0000".
     */
    public String getCurrentGMTString() {
        // Building the formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, between threads. The Z pattern writes the GMT offset as +0000.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
