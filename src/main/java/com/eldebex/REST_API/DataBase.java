/*
 * Keeps a local SQLite cache of users, event summaries, full event details and event comments, all
 * held in one database file opened through the helper. The add methods turn holder objects into
 * ContentValues and insert them with replace-by-id. The get methods read rows back by column
 * position into new holders, and the update methods change one or two columns of a row picked by
 * id. List fields with no column type of their own (services, prices, tags) pass through the
 * string writers and readers at the end of the class, so each writer and its reader must keep the
 * same bracket, comma and semicolon layout.
 */
package com.eldebex.REST_API;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldebex.Holders.CommentsDataHolder;
import com.eldebex.Holders.EventFullDataHolder;
import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Holders.PriceHolder;
import com.eldebex.Holders.TagHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.UniversalConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class DataBase extends SQLiteOpenHelper {

    private String TAG =DataBase.class.getSimpleName();

    /**
     * Both handles are opened once in the constructor and reused by every method below; no method
     * opens or closes the database itself.
     */
    private SQLiteDatabase dbWriteable;
    private SQLiteDatabase dbReadable;
    private Context context;
    private static final String DATABASE_NAME = "UnightDB.db"; // файл БД
    /**
     * Passed to the helper; an installed file with a lower version is sent to onUpgrade rather
     * than onCreate.
     */
    private static final int DATABASE_VERSION = 1; //  версия БД

    // описание таблицы user
    private final String TABLE_USER = "user";
    public final String TABLE_EVENT = "event";
    private final String TABLE_EVENT_FULL = "event_full";
    private final String TABLE_EVENT_COMMENT = "event_comment";

    private final String USER_ID = "id";
    private final String USER_NAME = "name";
    private final String USER_GENDER = "gender";
    private final String USER_BIRTHDAY = "birthday";
    private final String USER_IMAGE_URL = "image";
    private final String USER_IMAGE_SAVED = "image_saved";
    private final String USER_BIG_IMAGE_SAVED = "big_image";
    private final String USER_USERNAME = "username";
    private final String USER_MAIL = "mail";



    /**
     * Column order here fixes the positions getProfile reads: 0 id, 1 name, 2 gender, 3 birthday,
     * 4 image, 5 image_saved, 6 big_image, 7 username, 8 mail. Both flag columns hold 0 or 1.
     */
    private final String CREATE_USER = "create table "+ TABLE_USER +"("
            + USER_ID +" integer primary key, "
            + USER_NAME +" text, "
            + USER_GENDER+" integer, "
            + USER_BIRTHDAY+" text, "
            + USER_IMAGE_URL+" text, "
            + USER_IMAGE_SAVED+" integer, "
            + USER_BIG_IMAGE_SAVED+" integer, "
            + USER_USERNAME +" text, "
            + USER_MAIL+" text"+
            ");";
    private final String DROP_USER = "drop table if exists "+TABLE_USER+";";

    // описание таблицы event
    private final String EVENT_ID = "id";
    private final String EVENT_IMAGE_URL = "image_url";
    private final String EVENT_IMAGE_SAVED = "image_saved";
    private final String EVENT_NAME = "name";
    private final String EVENT_VENUE = "venue";
    private final String EVENT_PLANNER = "planner";
    private final String EVENT_JOIN_COUNT = "join_count";
    private final String EVENT_iJOIN = "ijoin";
    private final String EVENT_START = "start";
    private final String EVENT_END = "end";
    private final String EVENT_LATITUDE = "latitude";
    private final String EVENT_LONGITUDE = "longitude";
    private final String EVENT_MIN_PRICE = "min_price";
    private final String EVENT_MAX_PRICE = "max_price";
    private final String EVENT_LIVE = "live";

    /**
     * getEvents reads this table by position, so adding or moving a column shifts every index
     * there. Latitude and longitude are declared integer, but SQLite integer affinity keeps a
     * value with a fractional part as a real, which getDouble then reads back.
     */
    private final String CREATE_EVENT = "create table "+ TABLE_EVENT +"("
            + EVENT_ID +" integer primary key, "
            + EVENT_IMAGE_URL +" text, "
            + EVENT_IMAGE_SAVED+" integer, "
            + EVENT_NAME +" text, "
            + EVENT_VENUE+" text, "
            + EVENT_PLANNER+" text, "
            + EVENT_JOIN_COUNT +" integer, "
            + EVENT_iJOIN+" integer, "
            + EVENT_START+" text, "
            + EVENT_END+" text, "
            + EVENT_LATITUDE+" integer, "
            + EVENT_LONGITUDE+" integer, "
            + EVENT_MIN_PRICE+" integer, "
            + EVENT_MAX_PRICE+" integer, "
            + EVENT_LIVE+" integer"+
            ");";
    private final String DROP_EVENT = "drop table if exists "+TABLE_EVENT+";";

    // описание таблицы event_full
    private final String EVENT_FULL_ID = "id";
    private final String EVENT_FULL_DESCRIPTION = "description";
    private final String EVENT_FULL_ADDRESS = "address";
    private final String EVENT_FULL_DJS = "djs";
    private final String EVENT_FULL_GENRES = "genres";
    private final String EVENT_FULL_DRESS_CODE = "dress_code";
    private final String EVENT_FULL_SERVICE_EMAIL = "service_email";
    private final String EVENT_FULL_SERVICES = "services";
    private final String EVENT_FULL_MEN_PRICES = "men_prices";
    private final String EVENT_FULL_WOMEN_PRICES = "women_prices";
    private final String EVENT_FULL_MALES_AGES = "males_ages";
    private final String EVENT_FULL_FEMALES_AGES = "female_ages";
    private final String EVENT_FULL_PROMOTION = "promotion";
    private final String EVENT_FULL_STREAMING_URL = "streaming_url";

    /**
     * A row here shares its id with the matching event row, and getFullEvent reads columns 1 to 13
     * in this order. The services, men_prices and women_prices columns hold bracketed text from
     * the string writers below.
     */
    private final String CREATE_EVENT_FULL = "create table "+ TABLE_EVENT_FULL +"("
            + EVENT_FULL_ID +" integer primary key, "
            + EVENT_FULL_DESCRIPTION +" text, "
            + EVENT_FULL_ADDRESS +" text, "
            + EVENT_FULL_DJS +" text, "
            + EVENT_FULL_GENRES+" text, "
            + EVENT_FULL_DRESS_CODE+" text, "
            + EVENT_FULL_SERVICE_EMAIL +" text, "
            + EVENT_FULL_SERVICES+" text, "
            + EVENT_FULL_MEN_PRICES+" text, "
            + EVENT_FULL_WOMEN_PRICES+" text, "
            + EVENT_FULL_MALES_AGES+" integer, "
            + EVENT_FULL_FEMALES_AGES+" integer, "
            + EVENT_FULL_PROMOTION+" text, "
            + EVENT_FULL_STREAMING_URL+" text"+
            ");";
    private final String DROP_EVENT_FULL = "drop table if exists "+TABLE_EVENT_FULL+";";

    //описание таблицы комментов
    private final String EVENT_COMMENT_ID = "id";
    private final String EVENT_COMMENT_EVENT_ID = "event_id";
    private final String EVENT_COMMENT_TAGS = "tags";
    private final String EVENT_COMMENT_BODY = "body";
    private final String EVENT_COMMENT_IMAGE_URL = "image_url";
    private final String EVENT_COMMENT_IMAGE_SAVED = "image_saved";
    private final String EVENT_COMMENT_iLIKE = "ilike";
    private final String EVENT_COMMENT_DATE = "date";
    private final String EVENT_COMMENT_LIKES_COUNT = "likes_count";
    private final String EVENT_COMMENT_PROFILE_ID = "profile_id";

    /**
     * event_id ties a comment to an event and profile_id ties it to a user row. getEventComments
     * joins on profile_id, so a comment is read back only while its author has a row in the user
     * table.
     */
    private final String CREATE_EVENT_COMMENT = "create table "+ TABLE_EVENT_COMMENT +"("
            + EVENT_COMMENT_ID +" integer primary key, "
            + EVENT_COMMENT_EVENT_ID +" integer, "
            + EVENT_COMMENT_TAGS+" text, "
            + EVENT_COMMENT_BODY+" text, "
            + EVENT_COMMENT_IMAGE_URL+" text, "
            + EVENT_COMMENT_IMAGE_SAVED+" integer, "
            + EVENT_COMMENT_iLIKE +" integer, "
            + EVENT_COMMENT_DATE+" text, "
            + EVENT_COMMENT_LIKES_COUNT+" integer, "
            + EVENT_COMMENT_PROFILE_ID+" integer"+
            ");";
    private final String DROP_EVENT_COMMENT = "drop table if exists "+TABLE_EVENT_COMMENT+";";

    public DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        // Opening the handles here runs onCreate on first launch, so the tables exist before any
        // other method of this object runs.
        dbWriteable = this.getWritableDatabase();
        dbReadable = this.getReadableDatabase();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The helper calls this only when the database file is first created, so all four tables
        // appear together.
        db.execSQL(CREATE_USER);
        db.execSQL(CREATE_EVENT);
        db.execSQL(CREATE_EVENT_FULL);
        db.execSQL(CREATE_EVENT_COMMENT);
    }

    /**
     * Reached only when DATABASE_VERSION is raised above the installed one, so any schema change
     * for an existing file has to be made in this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Builds one user row from the holder and writes it under its id. Booleans become 0 or 1
     * because the columns are integers, and getProfile turns only 1 back into true.
     */
    public void addUser(UserDataHolder udh) {

        ContentValues user = new ContentValues();

        user.put(USER_ID,udh.id);
        user.put(USER_NAME,udh.name);
        user.put(USER_IMAGE_URL,udh.imageUrl);

        if(udh.isImageSaved){
            user.put(USER_IMAGE_SAVED,1);
        }else{
            user.put(USER_IMAGE_SAVED,0);
        }

        try{
            user.put(USER_GENDER,udh.gender);
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            user.put(USER_BIRTHDAY,udh.birthDay);
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if(udh.isBigImageSaved){
                user.put(USER_BIG_IMAGE_SAVED,1);
            }else{
                user.put(USER_BIG_IMAGE_SAVED,0);
            }
        }catch(Exception e){
            user.put(USER_BIG_IMAGE_SAVED,0);
            e.printStackTrace();
        }
        user.put(USER_USERNAME,udh.username);
        user.put(USER_MAIL,udh.mail);

        // CONFLICT_REPLACE deletes any row with the same primary key before inserting. A second
        // call for id 7 therefore leaves one row for 7 holding only the new values, and any column
        // not put into the values would end up NULL.
        dbWriteable.insertWithOnConflict(TABLE_USER, null, user, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same replace-by-id rule as addUser.
     */
    public void addEvent(EventsDataHolder edh) {
        ContentValues event = new ContentValues();
        event.put(EVENT_ID,edh.id);

        // Each flag is stored as 0 or 1. getEvents reads this one from column 2, ijoin from column
        // 7 and live from column 14.
        if(edh.isFileSave){
            event.put(EVENT_IMAGE_SAVED,1);
        }else{
            event.put(EVENT_IMAGE_SAVED,0);
        }

        if(edh.iJoin){
            event.put(EVENT_iJOIN,1);
        }else{
            event.put(EVENT_iJOIN,0);
        }

        event.put(EVENT_IMAGE_URL,edh.imageUrl);
        event.put(EVENT_NAME,edh.name);
        event.put(EVENT_VENUE,edh.venue);
        event.put(EVENT_PLANNER,edh.planner);
        event.put(EVENT_MAX_PRICE,edh.maxPrice);
        event.put(EVENT_MIN_PRICE,edh.minPrice);
        event.put(EVENT_JOIN_COUNT,edh.joinCount);
        event.put(EVENT_START,edh.startDate);
        event.put(EVENT_END,edh.endDate);
        event.put(EVENT_LATITUDE,edh.latitude);
        event.put(EVENT_LONGITUDE,edh.longitude);

        if(edh.live){
            event.put(EVENT_LIVE,1);
        }else{
            event.put(EVENT_LIVE,0);
        }
        dbWriteable.insertWithOnConflict(TABLE_EVENT, null, event, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keyed by the id of the wrapped summary, so one detail row pairs with one event row and
     * cleanDB can delete both by the same id.
     */
    public void addFullEvent(EventFullDataHolder efdh) {
        ContentValues fullEvent = new ContentValues();
        fullEvent.put(EVENT_FULL_ID,efdh.edh.id);
        fullEvent.put(EVENT_FULL_DESCRIPTION,efdh.description);
        fullEvent.put(EVENT_FULL_ADDRESS,efdh.address);
        fullEvent.put(EVENT_FULL_DJS,efdh.djs);
        fullEvent.put(EVENT_FULL_GENRES,efdh.genres);
        fullEvent.put(EVENT_FULL_DRESS_CODE,efdh.dressCode);
        fullEvent.put(EVENT_FULL_SERVICE_EMAIL,efdh.serviceEmail);
        // Lists are flattened by the writers below: services 4 and 9 become "[4,9]" and an empty
        // list becomes "]". getFullEvent reverses this with the matching readers.
        fullEvent.put(EVENT_FULL_SERVICES,getStringFromIntArray(efdh.services));
        fullEvent.put(EVENT_FULL_MEN_PRICES,getStringFromPriceHolderArray(efdh.menPrices));
        fullEvent.put(EVENT_FULL_WOMEN_PRICES,getStringFromPriceHolderArray(efdh.womenPrices));
        fullEvent.put(EVENT_FULL_MALES_AGES,efdh.malesAges);
        fullEvent.put(EVENT_FULL_FEMALES_AGES,efdh.femalesAges);
        fullEvent.put(EVENT_FULL_PROMOTION,efdh.promotion);
        fullEvent.put(EVENT_FULL_STREAMING_URL,efdh.streamingUrl);

        dbWriteable.insertWithOnConflict(TABLE_EVENT_FULL, null, fullEvent, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addEventComment(CommentsDataHolder cdh) {
        ContentValues comment = new ContentValues();
        comment.put(EVENT_COMMENT_ID,cdh.id);
        comment.put(EVENT_COMMENT_EVENT_ID,cdh.eventId);

        // Both branches store the tag writer's output, which is an empty string when there are no
        // tags. A null tags list throws NullPointerException here, before anything is written.
        if(cdh.tags.size()!=0){
            comment.put(EVENT_COMMENT_TAGS,getStringFromTagHolderArray(cdh.tags));
        }else{
            comment.put(EVENT_COMMENT_TAGS,getStringFromTagHolderArray(new ArrayList<TagHolder>()));
        }
        comment.put(EVENT_COMMENT_BODY,cdh.body);
        comment.put(EVENT_COMMENT_IMAGE_URL,cdh.imageUrl);

        if(cdh.isImageFileSave){
            comment.put(EVENT_COMMENT_IMAGE_SAVED,1);
        }else{
            comment.put(EVENT_COMMENT_IMAGE_SAVED,0);
        }

        if(cdh.iLike){
            comment.put(EVENT_COMMENT_iLIKE,1);
        }else{
            comment.put(EVENT_COMMENT_iLIKE,0);
        }

        comment.put(EVENT_COMMENT_DATE,cdh.createdDate);
        comment.put(EVENT_COMMENT_LIKES_COUNT,cdh.likesCount);
        comment.put(EVENT_COMMENT_PROFILE_ID,cdh.profileId);
        // A comment whose id is already stored replaces the old row, including its like count and
        // ilike flag.
        dbWriteable.insertWithOnConflict(TABLE_EVENT_COMMENT, null, comment, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when the query throws or no row has this id. Because id is the primary key, at
     * most one row matches. The loop builds a fresh holder for each row, so the last row read is
     * returned. A failure while reading columns is caught, and the holder keeps whatever fields
     * were set before it.
     */
    public UserDataHolder getProfile(int id) {
        UserDataHolder udh = null;
        Cursor cursor ;
        try{
            cursor = dbReadable.rawQuery("select * from "+TABLE_USER+" where "+USER_ID+" = "+id,null);
        }catch(Exception e){
            return udh;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try{
                        udh = new UserDataHolder();
                        udh.id = id;
                        udh.name = cursor.getString(1);
                        udh.gender = cursor.getInt(2);
                        udh.birthDay = cursor.getString(3);
                        udh.imageUrl = cursor.getString(4);
                        boolean isImageSaved = false;
                        boolean isBigImageSaved = false;
                        if(cursor.getInt(5)==1){
                            isImageSaved=true;
                        }
                        if(cursor.getInt(6)==1){
                            isBigImageSaved=true;
                        }
                        udh.isImageSaved = isImageSaved;
                        udh.isBigImageSaved = isBigImageSaved;
                        udh.username = cursor.getString(7);
                        udh.mail = cursor.getString(8);

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return udh;
    }

    /**
     * Returns every stored event in the order SQLite yields them, or an empty list if the query
     * throws. A row whose columns cannot be read is skipped, and the other rows are still
     * returned.
     */
    public ArrayList<EventsDataHolder> getEvents() {
        ArrayList<EventsDataHolder> array = new ArrayList<EventsDataHolder>();
        Cursor cursor ;
        try{
            cursor = dbReadable.rawQuery("select * from "+TABLE_EVENT,null);
        }catch(Exception e){
            return array;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try{
                        boolean iJoin = false;
                        boolean isFileSave = false;
                        boolean live = false;
                        if(cursor.getInt(7)==1){
                            iJoin=true;
                        }
                        if(cursor.getInt(2)==1){
                            isFileSave=true;
                        }
                        if(cursor.getInt(14)==1){
                            live=true;
                        }

                        // Arguments are taken by table position, not in table order: 0 id, 1
                        // image_url, 3 name, 4 venue, 5 planner, 12 min_price, 13 max_price, then
                        // the join flag, 6 join_count, 8 start, 9 end, 10 latitude, 11 longitude
                        // and the live flag.
                        EventsDataHolder edh = new EventsDataHolder(
                                cursor.getInt(0),
                                cursor.getString(1),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                                cursor.getInt(12),
                                cursor.getInt(13),
                                iJoin,
                                cursor.getInt(6),
                                cursor.getString(8),
                                cursor.getString(9),
                                cursor.getDouble(10),
                                cursor.getDouble(11),
                                live
                        );

                        // image_saved is not a constructor argument, so it is set after
                        // construction.
                        edh.isFileSave=isFileSave;
                        array.add(edh);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return array;
    }

    /**
     * Wraps the given summary and fills the detail fields from the row with the same id. Returns
     * null if the query throws. If no row exists, it returns the wrapper with only what its
     * constructor set. A failure in any read, including a list reader throwing on malformed or
     * null text, is caught and leaves the later fields unset.
     */
    public EventFullDataHolder getFullEvent(EventsDataHolder edh) {
        EventFullDataHolder fullEvent = new EventFullDataHolder(edh);
        Cursor cursor ;
        try{
            cursor = dbReadable.rawQuery("select * from "+TABLE_EVENT_FULL+" where "+EVENT_FULL_ID+" = "+edh.id,null);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try{
                        fullEvent.description = cursor.getString(1);
                        fullEvent.address = cursor.getString(2);
                        fullEvent.djs = cursor.getString(3);
                        fullEvent.genres = cursor.getString(4);
                        fullEvent.dressCode = cursor.getString(5);
                        fullEvent.serviceEmail = cursor.getString(6);
                        fullEvent.services = getIntArrayFromString(cursor.getString(7));
                        fullEvent.menPrices = getPriceHolderArrayFromString(cursor.getString(8));
                        fullEvent.womenPrices = getPriceHolderArrayFromString(cursor.getString(9));
                        fullEvent.malesAges = cursor.getInt(10);
                        fullEvent.femalesAges = cursor.getInt(11);
                        fullEvent.promotion = cursor.getString(12);
                        fullEvent.streamingUrl = cursor.getString(13);

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return fullEvent;
    }

    /**
     * Returns the comments of one event with the author name and image taken from the joined user
     * row. The inner join drops comments whose profile_id has no user row. Sorting is on the
     * stored date text, so comments come out newest first only if every date shares one
     * fixed-width format. This query is not wrapped in a try, so a failure reaches the caller.
     */
    public ArrayList<CommentsDataHolder> getEventComments(int event_id) {
        ArrayList<CommentsDataHolder> array = new ArrayList<CommentsDataHolder>();
        Cursor cursor = dbReadable.rawQuery("select event_comment.id, event_comment.tags, event_comment.body, event_comment.image_url," +
                " event_comment.image_saved, event_comment.ilike, event_comment.date, event_comment.likes_count," +
                " event_comment.profile_id, user.name, user.image, user.image_saved" +
                " from event_comment" +
                " join user on event_comment.profile_id = user.id" +
                " where event_comment.event_id = "+event_id+ " order by date desc",null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try{
                        CommentsDataHolder cdh = new CommentsDataHolder();
                        // Positions refer to the select list, not the table: 0 id, 1 tags, 2 body,
                        // 3 image_url, 4 image_saved, 5 ilike, 6 date, 7 likes_count, 8
                        // profile_id, 9 name, 10 user image, 11 user image_saved.
                        cdh.id = cursor.getInt(0);
                        cdh.eventId = event_id;
                        // The tag reader expects the empty-string form for no tags, which is what
                        // addEventComment stores.
                        cdh.tags = getTagHolderArrayFromString(cursor.getString(1));
                        cdh.body = cursor.getString(2);
                        cdh.profileImageUrl = cursor.getString(10);
                        cdh.imageUrl = cursor.getString(3);
                        cdh.createdDate = cursor.getString(6);
                        cdh.likesCount = cursor.getInt(7);
                        cdh.profileName = cursor.getString(9);
                        cdh.profileId = cursor.getInt(8);
                        cdh.isProfileImageFileSave = false;
                        if(cursor.getInt(11)==1){
                            cdh.isProfileImageFileSave = true;
                        }
                        cdh.isImageFileSave = false;
                        if(cursor.getInt(4)==1){
                            cdh.isImageFileSave = true;
                        }
                        cdh.iLike = false;
                        if(cursor.getInt(5)==1){
                            cdh.iLike = true;
                        }
                        array.add(cdh);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return array;
    }

    /**
     * Changes only the image_saved flag of one event. The id is written back to itself, so the key
     * does not change, and no row is touched if the id is absent.
     */
    public void updateEventImageFile(boolean isSaved,int id){
        ContentValues event = new ContentValues();
        event.put(EVENT_ID,id);
        if(isSaved){
            event.put(EVENT_IMAGE_SAVED,1);
        }else{
            event.put(EVENT_IMAGE_SAVED,0);
        }
        dbWriteable.updateWithOnConflict(
                TABLE_EVENT,
                event,
                EVENT_ID + " = " + id,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same pattern for a comment's image flag: the key is rewritten unchanged and only image_saved
     * changes.
     */
    public void updateCommentImageFile(boolean isSaved,int id){
        ContentValues comment = new ContentValues();
        comment.put(EVENT_COMMENT_ID,id);
        if(isSaved){
            comment.put(EVENT_COMMENT_IMAGE_SAVED,1);
        }else{
            comment.put(EVENT_COMMENT_IMAGE_SAVED,0);
        }
        dbWriteable.updateWithOnConflict(
                TABLE_EVENT_COMMENT,
                comment,
                EVENT_COMMENT_ID + " = " + id,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same pattern for a user's small-image flag; the big-image flag and other columns stay as
     * stored.
     */
    public void updateUserImageFile(boolean isSaved,int id){
        ContentValues user = new ContentValues();
        user.put(USER_ID,id);
        if(isSaved){
            user.put(USER_IMAGE_SAVED,1);
        }else{
            user.put(USER_IMAGE_SAVED,0);
        }
        dbWriteable.updateWithOnConflict(
                TABLE_USER,
                user,
                USER_ID + " = " + id,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Clears the stored image URL of one user and leaves its image_saved flag as it was.
     */
    public void updateUserImageDoesNotExists(int id){
        ContentValues user = new ContentValues();
        user.put(USER_ID,id);
        user.put(USER_IMAGE_URL,"");
        dbWriteable.updateWithOnConflict(
                TABLE_USER,
                user,
                USER_ID + " = " + id,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The id is quoted in this where clause, but SQLite applies the id column's integer affinity
     * to the text, so '5' compares equal to 5 and the same row matches as in the unquoted form.
     */
    public void updateUserBigImageFile(boolean isSaved,int id){
        ContentValues user = new ContentValues();
        user.put(USER_ID,id);
        if(isSaved){
            user.put(USER_BIG_IMAGE_SAVED,1);
        }else{
            user.put(USER_BIG_IMAGE_SAVED,0);
        }
        dbWriteable.updateWithOnConflict(
                TABLE_USER,
                user,
                USER_ID+"='"+id+"'",
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores the given count as is; it does not add to the old value.
     */
    public void updateEventCommentLikes(int likesCount,int commentId){
        ContentValues comment = new ContentValues();
        comment.put(EVENT_COMMENT_ID,commentId);
        comment.put(EVENT_COMMENT_LIKES_COUNT,likesCount);
        dbWriteable.updateWithOnConflict(
                TABLE_EVENT_COMMENT,
                comment,
                EVENT_COMMENT_ID + " = " + commentId,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only the ilike flag of one comment changes; the like count is updated separately through
     * updateEventCommentLikes.
     */
    public void updateEventCommentIlike(boolean iLike,int commentId){
        ContentValues comment = new ContentValues();
        comment.put(EVENT_COMMENT_ID,commentId);

        if(iLike){
            comment.put(EVENT_COMMENT_iLIKE,1);
        }else{
            comment.put(EVENT_COMMENT_iLIKE,0);
        }

        dbWriteable.updateWithOnConflict(
                TABLE_EVENT_COMMENT,
                comment,
                EVENT_COMMENT_ID + " = " + commentId,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The join flag and the join count are written in one update statement for the same event row.
     */
    public void updateEventIJoin(boolean iJoin,int eventId,int joinCount){
        ContentValues event = new ContentValues();
        event.put(EVENT_ID,eventId);

        if(iJoin){
            event.put(EVENT_iJOIN,1);
        }else{
            event.put(EVENT_iJOIN,0);
        }

        event.put(EVENT_JOIN_COUNT,joinCount);
        dbWriteable.updateWithOnConflict(
                TABLE_EVENT,
                event,
                EVENT_ID + " = " + eventId,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Unlike the image updates, the user-field setters put no id into the values, so only the
     * named column changes. An unknown userId updates nothing.
     */
    public void updateEmail(int userId,String email){
        ContentValues user = new ContentValues();
        user.put(USER_MAIL,email);
        dbWriteable.updateWithOnConflict(
                TABLE_USER,
                user,
                USER_ID + " = " + userId,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);

    }

    public void updateUserName(int userId,String name){
        ContentValues user = new ContentValues();
        user.put(USER_NAME,name);
        dbWriteable.updateWithOnConflict(
                TABLE_USER,
                user,
                USER_ID + " = " + userId,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUserUsername(int userId,String username){
        ContentValues user = new ContentValues();
        user.put(USER_USERNAME,username);
        dbWriteable.updateWithOnConflict(
                TABLE_USER,
                user,
                USER_ID + " = " + userId,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUserBirthDate(int userId,String birthdate){
        ContentValues user = new ContentValues();
        user.put(USER_BIRTHDAY,birthdate);
        dbWriteable.updateWithOnConflict(
                TABLE_USER,
                user,
                USER_ID + " = " + userId,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUserGender(int userId,int gender){
        ContentValues user = new ContentValues();
        user.put(USER_GENDER,gender);
        dbWriteable.updateWithOnConflict(
                TABLE_USER,
                user,
                USER_ID + " = " + userId,
                null,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes one comment by id; the event and user rows it points to stay.
     */
    public void deletePost(int id){
        dbWriteable.delete(TABLE_EVENT_COMMENT,EVENT_COMMENT_ID + " = " + id, null);
    }

    /**
     * Removes every row of the named table but keeps the table. Any exception is caught and
     * dropped, so an unknown table name has no visible effect. The name is placed straight into
     * SQL text and must be one of the table names above.
     */
    public void deleteAllFromTable(String table_name){
        String deleteQuery = "delete from "+table_name;
        try{
            dbWriteable.delete(table_name,null,null);
            dbWriteable.execSQL(deleteQuery);
        }catch(Exception e){
        }
    }

    /**
     * Removes every event whose end time is before now, together with its detail row. It then
     * empties the comment table and deletes every user except the one whose id UniversalConstants
     * reports. End texts must match yyyy-MM-dd'T'HH:mm:ssZ, where Z takes an offset such as +0300;
     * a row whose end fails to parse is kept.
     */
    public void cleanDB() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Cursor cursor = null;
        try{
            // If this query throws, cursor stays null and the loop is skipped, but the comment and
            // user deletes below still run.
            cursor = dbReadable.rawQuery("select "+TABLE_EVENT+"."+EVENT_ID+", "+TABLE_EVENT+"."+EVENT_END+" from "+TABLE_EVENT,null);
        }catch(Exception e){

        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try{
                        DateTime end = new DateTime(formatter.parse(cursor.getString(1)));
                        int id = cursor.getInt(0);
                        DateTime now = new DateTime(new Date());

                        if(end.isBefore(now)){
                            String queryDeleteEvent = "delete from "+TABLE_EVENT+" where "+EVENT_ID+"='"+id+"'";
                            String queryDeleteFullEvent = "delete from "+TABLE_EVENT_FULL+" where "+EVENT_FULL_ID+"='"+id+"'";
                            dbWriteable.execSQL(queryDeleteEvent);
                            dbWriteable.execSQL(queryDeleteFullEvent);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        deleteAllFromTable(TABLE_EVENT_COMMENT);
        // The id is quoted as in updateUserBigImageFile and matches under the same affinity rule.
        String query = "delete from "+TABLE_USER+" where "+USER_ID+"!='"+UniversalConstants.getInstance().getUserId() +"'";
        dbWriteable.execSQL(query);
    }

    /**
     * Joins the values between brackets with commas, so 4, 9 and 15 give "[4,9,15]". With no
     * values the opening bracket is never written. A null list throws NullPointerException.
     */
    public  String getStringFromIntArray(ArrayList<Integer> array){
        String arrayInString = "";
        for(int i=0;i<array.size();i++){
            if(i==0){
                arrayInString = "["+String.valueOf(array.get(0));
            }else{
                arrayInString = arrayInString+","+String.valueOf(array.get(i));
            }
        }
        arrayInString=arrayInString+"]";
        return arrayInString;
    }

    /**
     * Undoes getStringFromIntArray by deleting every bracket and splitting on commas, so "[4,9]"
     * gives 4 and 9. A null argument throws NullPointerException at the first replaceAll.
     */
    public ArrayList<Integer> getIntArrayFromString(String array_in_string){
        ArrayList<Integer> array = new ArrayList<Integer>();
        array_in_string=array_in_string.replaceAll("\\[","");
        array_in_string=array_in_string.replaceAll("\\]","");
        // an empty list is stored as "]"
        if(array_in_string.length()==0){
            return array;
        }
        String[] itemsString =array_in_string.split(",");
        int[] items = new int[itemsString.length];
        for(int i=0;i<itemsString.length;i++){
            try{
                // An entry that does not parse, such as "x" in "[4,x]", is left at the int array
                // default, so the result is 4 and 0 rather than a shorter list.
                items[i] = Integer.parseInt(itemsString[i]);
            }catch (NumberFormatException nfe){

            }
        }
        for(int j=0;j<items.length;j++){
            array.add(items[j]);
        }
        return array;
    }

    /**
     * Each entry is written as date;price and entries are joined by commas, so date "A" with price
     * 500 and "B" with 800 give "[A;500,B;800]". The date text must not contain , ; [ or ],
     * because the reader splits on them and strips every bracket.
     */
    public String getStringFromPriceHolderArray(ArrayList<PriceHolder> array){
        String arrayInString = "";
        for(int i=0;i<array.size();i++){
            if(i==0){
                arrayInString = "["+array.get(0).date+";"+array.get(0).price;
            }else{
                arrayInString = arrayInString+","+array.get(i).date+";"+array.get(i).price;
            }
        }
        arrayInString=arrayInString+"]";
        return arrayInString;
    }

    /**
     * Reverses getStringFromPriceHolderArray. "[A;500,B;800]" loses its brackets and splits into
     * "A;500" and "B;800". Each part then splits at its first semicolon, giving date A with price
     * 500 and date B with price 800.
     */
    public ArrayList<PriceHolder> getPriceHolderArrayFromString(String array_in_string){
        ArrayList<PriceHolder> array = new ArrayList<PriceHolder>();
        array_in_string=array_in_string.replaceAll("\\[","");
        array_in_string=array_in_string.replaceAll("\\]","");
        // an empty list is stored as "]"
        if(array_in_string.length()==0){
            return array;
        }
        String[] itemsString =array_in_string.split(",");
        String[] items = new String[itemsString.length];
        for(int i=0;i<itemsString.length;i++){
            try{
                items[i] = itemsString[i];
            }catch (NumberFormatException nfe){

            }
        }
        for(int j=0;j<items.length;j++){

            // An entry with no semicolon makes indexOf return -1 and substring throw, and a
            // non-numeric price throws NumberFormatException. Neither is caught here, so
            // getFullEvent's catch stops filling fields.
            int separator = items[j].indexOf(";");
            String date = items[j].substring(0,separator);
            String price_text = items[j].substring(separator+1);
            int price = Integer.parseInt(price_text);
            PriceHolder priceHolder = new PriceHolder(date,price);
            array.add(priceHolder);
        }
        return array;
    }

    /**
     * Same text;id layout as the price lists, for example "[x;12,y;7]". An empty list gives "",
     * not "]".
     */
    public String getStringFromTagHolderArray(ArrayList<TagHolder> array){
        String arrayInString = "";
        // Only a non-empty list gets brackets, and the tag reader's length check depends on this.
        if(array.size()!=0){
            for(int i=0;i<array.size();i++){
                if(i==0){
                    arrayInString = "["+array.get(0).username+";"+array.get(0).id;
                }else{
                    arrayInString = arrayInString+","+array.get(i).username+";"+array.get(i).id;
                }
            }
            arrayInString=arrayInString+"]";
        }

        return arrayInString;
    }

    /**
     * Reads the tag writer's text back: an empty string gives an empty list, and "[x;12,y;7]"
     * gives x with id 12 and y with id 7. The length check matters because an empty list written
     * as "]" would strip to an empty string, split into one empty entry and throw at substring.
     */
    public ArrayList<TagHolder> getTagHolderArrayFromString(String array_in_string){
        ArrayList<TagHolder> array = new ArrayList<TagHolder>();
        if(array_in_string.length()!=0){
            array_in_string=array_in_string.replaceAll("\\[","");
            array_in_string=array_in_string.replaceAll("\\]","");
            String[] itemsString =array_in_string.split(",");
            String[] items = new String[itemsString.length];
            for(int i=0;i<itemsString.length;i++){
                try{
                    items[i] = itemsString[i];
                }catch (NumberFormatException nfe){

                }
            }
            for(int j=0;j<items.length;j++){

                // Splits at the first semicolon, so a username may contain neither a semicolon nor
                // a comma. The id must be all digits, or parseInt throws to the caller; in
                // getEventComments that skips the whole comment.
                int separator = items[j].indexOf(";");
                String username = items[j].substring(0,separator);
                String id_text = items[j].substring(separator+1);
                int id = Integer.parseInt(id_text);
                TagHolder tag = new TagHolder(username,id);
                array.add(tag);
            }
        }

        return array;
    }
}
