/*
 * Sends server requests by building one task object per call from the caller's arguments and the
 * activity given to createInstance, then calling its execute method. createInstance must run
 * before getInstance, which otherwise returns null. Each later createInstance replaces the shared
 * instance and its context. Where a method takes a callback, the task is handed that callback
 * along with the arguments. addOpening, addJoin, deleteJoin, addLike and deleteLike take none, so
 * the caller receives no result from them.
 */
package com.eldebex.REST_API;

import android.app.Activity;
import android.content.Context;

import com.eldebex.PushGCM.RegisterGCMAT;
import com.eldebex.PushGCM.RegisterGCMCallback;
import com.eldebex.REST_API.AsyncTasks.AddInstallationAT;
import com.eldebex.REST_API.AsyncTasks.AddJoinAT;
import com.eldebex.REST_API.AsyncTasks.AddLikeAT;
import com.eldebex.REST_API.AsyncTasks.AddOpeningAT;
import com.eldebex.REST_API.AsyncTasks.AddPostAT;
import com.eldebex.REST_API.AsyncTasks.ChangeDatasAT;
import com.eldebex.REST_API.AsyncTasks.ChangeProfileDataAT;
import com.eldebex.REST_API.AsyncTasks.DeleteJoinAT;
import com.eldebex.REST_API.AsyncTasks.DeleteLikeAT;
import com.eldebex.REST_API.AsyncTasks.DeletePostAT;
import com.eldebex.REST_API.AsyncTasks.ForgotPasswordAT;
import com.eldebex.REST_API.AsyncTasks.GetCitiesAT;
import com.eldebex.REST_API.AsyncTasks.GetEventCommentsAT;
import com.eldebex.REST_API.AsyncTasks.GetEventDetailsAT;
import com.eldebex.REST_API.AsyncTasks.GetEventsAT;
import com.eldebex.REST_API.AsyncTasks.GetProfileAT;
import com.eldebex.REST_API.AsyncTasks.JoinAT;
import com.eldebex.REST_API.AsyncTasks.LoginAT;
import com.eldebex.REST_API.AsyncTasks.ReportPostAT;
import com.eldebex.REST_API.AsyncTasks.SetUsernameAT;
import com.eldebex.REST_API.AsyncTasks.UploadImageAT;
import com.eldebex.REST_API.CallBacks.AddInstallationCallback;
import com.eldebex.REST_API.CallBacks.AddPostCallback;
import com.eldebex.REST_API.CallBacks.ChangeDatasCallback;
import com.eldebex.REST_API.CallBacks.ChangeProfileDataCallback;
import com.eldebex.REST_API.CallBacks.DeletePostCallback;
import com.eldebex.REST_API.CallBacks.ForgotPasswordCallback;
import com.eldebex.REST_API.CallBacks.GetCitiesCallback;
import com.eldebex.REST_API.CallBacks.GetEventCommentsCallback;
import com.eldebex.REST_API.CallBacks.GetEventDetailsCallback;
import com.eldebex.REST_API.CallBacks.GetEventsCallback;
import com.eldebex.REST_API.CallBacks.GetProfileCallback;
import com.eldebex.REST_API.CallBacks.JoinCallback;
import com.eldebex.REST_API.CallBacks.LoginCallback;
import com.eldebex.REST_API.CallBacks.ReportPostCallback;
import com.eldebex.REST_API.CallBacks.SetUsernameCallback;
import com.eldebex.REST_API.CallBacks.UploadImageCallback;

/**
 * Holds no per-request state, only the context, so one instance serves every call.
 */
public class REST {

    // Instance
    private static REST ourInstance;

    // Variables
    Context context;

    // Methods
    public static REST createInstance(Activity activity) {
        // Replaces any earlier instance; callers that kept the old reference go on using the old
        // activity.
        ourInstance = new REST(activity);
        return ourInstance;
    }

    public static REST getInstance() {
        // Returns null until createInstance has run.
        return ourInstance;
    }

    private REST(Activity activity) {
        // The stored activity is passed to every task constructor below.
        context = activity;
    }

    public void join(String email, String username, String name, int gender, String birthdate,
                     String fbId, String password, JoinCallback callback) {

        // gender travels as an int and birthdate as a string, both forwarded unchanged.
        JoinAT join = new JoinAT(email, username, name, gender, birthdate,
                fbId, password, callback, context);
        // A new task object is built for each call and executed once.
        join.execute();
    }

    public void login(String email, String password, LoginCallback callback) {
        LoginAT login = new LoginAT(email, password, callback, context);
        login.execute();
    }

    public void forgotPassword(String email, ForgotPasswordCallback callback) {
        ForgotPasswordAT forgotPasswordAT = new ForgotPasswordAT(email, callback, context);
        forgotPasswordAT.execute();
    }

    public void addInstallation(String deviceToken, int userId, AddInstallationCallback callback) {
        AddInstallationAT addInstallation = new AddInstallationAT(deviceToken, userId, callback, context);
        addInstallation.execute();
    }

    public void addOpening(int userId, String authToken) {
        AddOpeningAT addOpening = new AddOpeningAT(userId, authToken, context);
        addOpening.execute();
    }

    public void registerGCM(RegisterGCMCallback callback) {
        // Unlike the other tasks, RegisterGCMAT takes the context first and the callback second.
        RegisterGCMAT registerGCMAT = new RegisterGCMAT(context, callback);
        registerGCMAT.execute();
    }

    public void getProfile(int profileUserId, GetProfileCallback callback) {
        GetProfileAT getProfile = new GetProfileAT(profileUserId, callback, context);
        getProfile.execute();
    }

    /**
     * Coordinates, excluded event ids and dates all travel as strings, and same-typed parameters
     * sit side by side. A swapped argument still compiles, so the order must match the task
     * constructor.
     */
    public void getEvents(String latitude, String longitude, String excludedEventIds, String startingDate,
                          String endingDate, int option, int radius, boolean saveInDB,
                          GetEventsCallback callback) {

        GetEventsAT getEventsAT = new GetEventsAT(latitude, longitude, excludedEventIds,
                startingDate, endingDate, option, radius, saveInDB, callback, context);
        getEventsAT.execute();
    }

    public void getEventDetails(int eventId, GetEventDetailsCallback callback) {
        GetEventDetailsAT getEventDetailsAT = new GetEventDetailsAT(eventId, callback, context);
        getEventDetailsAT.execute();
    }

    public void getEventComments(int eventId, String date, int whichGet, int amountToGet,
                                 GetEventCommentsCallback callback) {

        // whichGet and amountToGet are forwarded unchanged; the task decides what they select.
        GetEventCommentsAT getEventCommentsAT = new GetEventCommentsAT(eventId, date, whichGet,
                amountToGet, callback, context);
        getEventCommentsAT.execute();
    }

    public void changeDatas(String oldMail, String password, String authToken, String newMail, String newPassword,
                            ChangeDatasCallback callback) {
        // Both the current password and the auth token are forwarded alongside the old and new
        // mail.
        ChangeDatasAT changeDatasAT = new ChangeDatasAT(oldMail, password, authToken, newMail,
                newPassword, callback, context);
        changeDatasAT.execute();
    }

    public void changeProfileDatas(String userMail, String authToken, String newName, int newIsFemale,
                                   String newBirthdate, ChangeProfileDataCallback callback) {
        // newIsFemale is an int flag, forwarded as is.
        ChangeProfileDataAT changeProfileDataAT = new ChangeProfileDataAT(userMail, authToken, newName,
                newIsFemale, newBirthdate, callback, context);
        changeProfileDataAT.execute();
    }

    public void setUsername(String authToken, int userId, String username, SetUsernameCallback callback) {
        SetUsernameAT setUsernameAT = new SetUsernameAT(authToken, userId, username, callback, context);
        setUsernameAT.execute();
    }

    public void addJoin(int userId, int eventId, String authToken) {
        // Without a callback, the caller is not told whether the join was stored.
        AddJoinAT addJoinAT = new AddJoinAT(userId, eventId, authToken, context);
        addJoinAT.execute();
    }

    public void deleteJoin(int userId, int eventId, String authToken) {
        DeleteJoinAT deleteJoinAT = new DeleteJoinAT(userId, eventId, authToken, context);
        deleteJoinAT.execute();
    }

    public void addPost(int userId, int eventId, String postString, AddPostCallback callback,
                        String authToken) {
        // The callback comes before authToken in this method's parameters but after it in the task
        // constructor; the arguments are reordered here.
        AddPostAT addPostAT = new AddPostAT(userId, eventId, postString, authToken, callback, context);
        addPostAT.execute();
    }

    public void addLike(int userId, int postId, String authToken) {
        // Like addJoin, this reports no result to the caller.
        AddLikeAT addLikeAT = new AddLikeAT(userId, postId, authToken, context);
        addLikeAT.execute();
    }

    public void deleteLike(int userId, int postId, String authToken) {
        DeleteLikeAT deleteLikeAT = new DeleteLikeAT(userId, postId, authToken, context);
        deleteLikeAT.execute();
    }

    public void reportPost(int userId, int postId, int reason, ReportPostCallback callback,
                           String authToken) {
        // Same reordering as addPost: authToken is passed to the task before the callback.
        ReportPostAT reportPostAT = new ReportPostAT(userId, postId, reason, authToken, callback, context);
        reportPostAT.execute();
    }

    public void deletePost(int userId, int postId, DeletePostCallback callback, String authToken) {
        DeletePostAT deletePostAT = new DeletePostAT(userId, postId, authToken, callback, context);
        deletePostAT.execute();
    }

    public void uploadImage(int userId, int postId, int type, String imageFile,
                            UploadImageCallback callback, String authToken) {
        // Here the task constructor takes the callback before authToken, unlike AddPostAT and
        // ReportPostAT.
        UploadImageAT uploadImageAT = new UploadImageAT(userId, postId, type, imageFile,
                callback, authToken, context);
        uploadImageAT.execute();
    }

    public void getCities(GetCitiesCallback callback) {
        // Takes only a callback; the task gets no request arguments.
        GetCitiesAT getCitiesAT = new GetCitiesAT(callback, context);
        getCitiesAT.execute();
    }
}
