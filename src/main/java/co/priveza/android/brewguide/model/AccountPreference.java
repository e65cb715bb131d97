/*
 * Keeps the signed-in account's profile in the app's default SharedPreferences as string values
 * under fixed keys, and caches the profile icon and photo as local image files. save fills every
 * profile key from a login JSON response in one editor, updateProfile overwrites only fields that
 * arrive non-empty, and clear blanks them again, so isLoggedIn only has to check whether the login
 * type is set. Tribes and bought products are stored as comma-joined strings and parsed back on
 * each read. updateImages downloads both pictures through Picasso, and its ImageTarget scales each
 * bitmap, writes it on a background thread and posts a ProfileImageUpdatedEvent on the EventBus.
 */
package co.priveza.android.brewguide.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import co.priveza.android.brewguide.util.PictureHelper;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AccountPreference {

    private static final String TAG = "AccountPreference";
    /**
     * Prepended to the stored icon and photo values in updateImages, so those preferences hold a
     * host and path without a scheme.
     */
    private static final String protocol = "http://";
    private Context mContext;
    /**
     * The one list that getTribes reuses; it is allocated only when the constructor found
     * preferences.
     */
    ArrayList<Integer> tribeArray;

    /**
     * Kept in fields because Picasso holds targets only by weak reference, and a target referenced
     * nowhere else could be collected before its bitmap arrives.
     */
    ImageTarget mIconTarget;
    ImageTarget mPhotoTarget;
    public static final String TYPE_EMAIL = "type_email";
    private static final  String TYPE= "type";
    private static final String ICON = "icon";
    private static final String USERID = "userid";
    private static final String EMAIL = "email";
    private static final String AWARD = "award";
    private static final String NAME = "name";
    private static final String PHOTO = "photo";
    private static final String COVER = "cover";
    private static final String LOCATION ="location";
    private static final String WEBSITE = "website";
    private static final String JOB = "job";
    private static final String ADVENTURER = "adventurer";
    private static final String BREWGUIDECREATOR = "brewguidecreator";
    private static final String EXPERIENCE ="experience";
    private static final String CERTIFICATION = "certification";
    private static final String REPLICATION_CODE = "replication_code";
    private static final String USR_TOKEN = "usrtoken";
    private static final String MASTER = "master";
    private static final String TRIBES = "tribes";
    public static final String FEATURES= "features";

    private SharedPreferences settings;
    /**
     * Only the final branch sets mContext, settings and tribeArray; for a null context or missing
     * preferences the constructor just logs and leaves them null.
     */
    public AccountPreference(Context context) {
        if (context == null){
            Log.e(TAG,"ctx null");
        }
        else if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()) == null){
            Log.e(TAG,"Preference get default share null");
        }
        else {
            mContext = context.getApplicationContext();
            settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            tribeArray = new ArrayList();
        }
    }

    /**
     * The login type doubles as the login flag: save writes it and clear blanks it, so any
     * non-empty value counts as logged in.
     */
    public boolean isLoggedIn() {
        if (TextUtils.isEmpty(get(TYPE))) {
            return false;
        }
        else
            return true;
    }



    public String getName() {
        return get(NAME);
    }

    public String getUserId() {
        return get(USERID);
    }

    public String getToken() {
        return get(USR_TOKEN);
    }

    /**
     * commit writes synchronously, unlike the apply calls used by most other setters.
     */
    public void setLocation(String location) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LOCATION,location);
        editor.commit();

    }

    public String getLoginType() {
        return get(TYPE);
    }

    public String getLocation() {
        return settings.getString(LOCATION,"");
    }

    /**
     * Clears and refills the same tribeArray object on each call, so every caller gets that shared
     * list. Tribe 17 is dropped on read as it is in setTribes; for example a stored "3,17,5"
     * yields [3, 5]. An empty string gives an empty list, and a non-numeric entry makes parseInt
     * throw NumberFormatException.
     */
    public ArrayList<Integer> getTribes() {
        ArrayList<Integer> tribes = tribeArray;
        tribes.clear();
        String mString = get(TRIBES);
        if (!mString.isEmpty()) {
            String[] tribeString = mString.split(",");
            for (String e : tribeString) {
                int  k = Integer.parseInt(e);
                Log.e(TAG, "tribeNum: " + k);
                if (k != 17)
                    tribes.add(k);
            }
        }
        return tribes;
    }

    /**
     * Missing keys read as an empty string rather than null, which the isEmpty checks throughout
     * the class rely on.
     */
    public String get(String key) {
        return settings.getString(key, "");
    }

    /**
     * Only queues the value on the given editor; when the flag is true it also calls apply,
     * otherwise the caller must apply the editor after batching all its puts.
     */
    private  void set(SharedPreferences.Editor e, String key, String value, boolean commit) {
        e.putString(key, value);

        if (commit)
            e.apply();
    }

    public void setTribes(ArrayList<Integer> tribes){

        // Removes the first 17 from the caller's own list; the break is needed because continuing
        // the for-each after remove would throw ConcurrentModificationException. remove receives
        // an Integer here, so it removes by value, not by index.
        for (Integer i : tribes) {
            if (i == 17) {
                tribes.remove(i);
                break;
            }
        }

        // Builds a comma-joined string with no trailing comma, e.g. [3, 5] becomes "3,5"; an empty
        // list stores "".
        String mString = "";
        for (int i = 0; i < tribes.size(); i++) {
            if (i != 0) {
                mString = mString.concat(",");
            }
            mString = mString.concat(tribes.get(i).toString());
        }
        Log.d("TAG", "setTribes: " + mString);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TRIBES,mString);
        editor.commit();
    }

    public void setName(String name) {
        SharedPreferences.Editor e = settings.edit();
        set(e,NAME,name,false);
        e.apply();
    }


    public void setEmail(String email) {
        SharedPreferences.Editor e = settings.edit();
        set(e, EMAIL,email,false);
        e.apply();
    }

    public void setBrewGuideCreator(String isCreator) {
        SharedPreferences.Editor e = settings.edit();
        set(e, BREWGUIDECREATOR,isCreator,false);
        e.apply();
    }


    /**
     * All puts go into one editor applied at the end, so the profile changes as a whole. optString
     * yields "" for absent JSON keys, so missing fields overwrite old values with empty strings.
     * Tribes are reset to empty and the creator flag to "0" whatever the response holds;
     * REPLICATION_CODE and FEATURES are left untouched.
     */
    public void save(JSONObject data,  String type) {
        SharedPreferences.Editor e = settings.edit();

        set(e,TYPE,type,false);
        set(e, USERID ,data.optString(USERID),false);
        set(e, NAME,data.optString(NAME),false);
        set(e, EMAIL,data.optString(EMAIL),false);
        set(e, PHOTO,data.optString(PHOTO),false);
        set(e,ICON,data.optString(ICON),false);
        set(e,COVER, data.optString(COVER),false);
        set(e,LOCATION,data.optString(LOCATION),false);
        set(e, WEBSITE,data.optString(WEBSITE),false);
        set(e,JOB,data.optString(JOB),false);
        set(e,ADVENTURER,data.optString(ADVENTURER),false);
        set(e,AWARD,data.optString(AWARD),false);
        set(e,EXPERIENCE,data.optString(EXPERIENCE),false);
        set(e, CERTIFICATION,data.optString(CERTIFICATION),false);
        set(e, USR_TOKEN,data.optString(USR_TOKEN),false);
        set(e, MASTER,data.optString(MASTER),false);
        set(e, TRIBES,"",false);
        set(e, BREWGUIDECREATOR,"0",false);

        e.apply();
    }

    /**
     * Only photo, icon and location are considered, and each is written only when non-empty, so a
     * partial response never blanks an existing value.
     */
    public void updateProfile(JSONObject data) {
        SharedPreferences.Editor e = settings.edit();
if (!data.optString(PHOTO,"").isEmpty()) {
    set(e, PHOTO, data.optString(PHOTO), false);
}
        if (!data.optString(ICON,"").isEmpty()) {
            set(e, ICON, data.optString(ICON), false);
        }

       if (!data.optString(LOCATION,"").isEmpty()) {
           set(e, LOCATION, data.optString(LOCATION), false);
           // Posted only when a new location arrives; photo or icon changes post nothing here.
           EventBus.getDefault().post(new ProfileCountryUpdateEvent());
       }

        e.apply();
    }

    public void clear() {

        // Must run before the preferences are blanked, since the icon file name is derived from
        // the still-stored user id.
        File file = PictureHelper.createImageFile(mContext, PictureHelper.getProfileIconName(getUserId()), ".jpg");
        if (file.isFile()) {
            if (!file.delete())
                Log.e(TAG, "failed to delete remote scale background image");
        }


        // Blanks every key that save writes plus REPLICATION_CODE; FEATURES, the bought-product
        // list, is kept.
        SharedPreferences.Editor e = settings.edit();
        set(e,TYPE,"",false);
        set(e, USERID ,"",false);
        set(e, NAME,"",false);
        set(e, EMAIL,"",false);
        set(e, PHOTO,"",false);
        set(e, ICON,"",false);
        set(e, COVER,"",false);
        set(e,LOCATION,"",false);
        set(e,WEBSITE,"",false);
        set(e,JOB,"",false);
        set(e,ADVENTURER,"",false);
        set(e,AWARD,"",false);
        set(e,EXPERIENCE,"",false);
        set(e,CERTIFICATION,"",false);
        set(e,USR_TOKEN,"",false);
        set(e,TRIBES,"",false);
        set(e,MASTER,"",false);
        set(e,REPLICATION_CODE,"",false);
        set(e,BREWGUIDECREATOR,"",false);
        e.apply();
    }

    public void printData(){
        Log.e(TAG,"===" + TAG +" Data info ===");
        Log.e(TAG,"type " + get(TYPE));
        Log.e(TAG,"userid " + get(USERID));
        Log.e(TAG,"name " + get(NAME));
        Log.e(TAG,"email " + get(EMAIL));
        Log.e(TAG,"photo " + get(PHOTO));
        Log.e(TAG,"icon " + get(ICON));
        Log.e(TAG,"cover " + get(COVER));
        Log.e(TAG,"location " + get(LOCATION));
        Log.e(TAG,"website " + get(WEBSITE));
        Log.e(TAG,"job " + get(JOB));
        Log.e(TAG,"adventurer " + get(ADVENTURER));
        Log.e(TAG,"experience " + get(EXPERIENCE));
        Log.e(TAG,"certification " + get(CERTIFICATION));
        // the token itself is never written to the log
        Log.e(TAG,"usrtoken " + (TextUtils.isEmpty(get(USR_TOKEN)) ? "" : "***"));
        Log.e(TAG,"tribes " + get(TRIBES));
        Log.e(TAG,"master " + get(MASTER));
        Log.e(TAG,"award " + get(AWARD));
        Log.e(TAG,"==================================");
    }

    /**
     * Does nothing beyond logging unless WRITE_EXTERNAL_STORAGE is granted. Each download needs a
     * stored user id, because the target file names are built from it. Memory and network caching
     * are disabled so the server image is fetched again instead of a cached copy.
     */
    public void updateImages(Context context){

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG,"沒有權限");
        }
        else {
            Log.d(TAG,"updateImage :" + get(ICON));
            if (!getUserId().isEmpty()) {
                //load the icon image
                mIconTarget = new ImageTarget(0);
               String url = protocol + get(ICON);
                Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(mIconTarget);
            }
            Log.d(TAG,"updateImage :" + get(PHOTO));
            if (!getUserId().isEmpty()) {
                //load  the photo image
                mPhotoTarget = new ImageTarget(1);
                String url = protocol + get(PHOTO);
                Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(mPhotoTarget);
            }
        }
    }

    public void setReplicationCode(String s) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(REPLICATION_CODE,s);
        editor.commit();
    }

    public String getReplicationCode() {
        return get(REPLICATION_CODE);
    }


    /**
     * Appends to the comma-joined FEATURES string, e.g. adding "a" then "b" gives "a,b"; there is
     * no duplicate check, so adding "a" again gives "a,b,a". The true flag makes set call apply.
     */
    public void addBoughtProduct(String s) {
        String text = settings.getString(FEATURES,"");

        SharedPreferences.Editor editor = settings.edit();
        if (text.isEmpty())
            set(editor,FEATURES,s,true);
        else
            set(editor,FEATURES,text + "," + s,true);
    }

    /**
     * Splits FEATURES on commas and needs an exact entry match, so "a" is not found in "ab,c".
     */
    public boolean hasBoughtProduct(String s) {
        String text = settings.getString(FEATURES,"");
        List<String> list = Arrays.asList(text.split(","));
        if (list.contains(s))
            return true;

        return false;
    }

    public String getEmail() {
        return get(EMAIL);
    }

    /**
     * Only the exact string "1" counts; save stores "0" and clear stores "", both of which read as
     * false.
     */
    public boolean isBrewGuideCreator(){
        String mString = get(BREWGUIDECREATOR);
        if ("1".equals(mString)) {
            return true;
        }
        else
            return false;
    }





    /**
     * Receives one Picasso download and stores it as the cached icon (type 0) or photo (type 1).
     * The file path is fixed at construction from the user id stored at that moment; any other
     * type leaves mImageFile null.
     */
    private class ImageTarget implements Target{

        private String mImageFile;
        private int mType;
        public ImageTarget(int type) {//type 0 is the profile icon, type 1 the profile photo
            mType = type;

            switch (mType) {
                case 0:
                    mImageFile = PictureHelper.createImageFile(mContext, PictureHelper.getProfileIconName(get(USERID)), ".jpg").getPath();
                    Log.e(TAG, mImageFile);
                    break;
                case 1:
                    mImageFile = PictureHelper.createImageFile(mContext, PictureHelper.getProfilePhotoName(get(USERID)), ".jpg").getPath();
                    Log.e(TAG, mImageFile);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBitmapLoaded(final Bitmap b, Picasso.LoadedFrom from) {
            // Picasso delivers targets on the main thread, so compressing and writing the file run
            // on a new thread to keep disk work off it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(mImageFile);
                    PictureHelper.checkFileExsistAndCreate(file);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);

                        int originW = b.getWidth();
                        int targetW = originW;
                        int targetH;
                        Bitmap bitmap = null;

                        // Icons are capped at 120 px wide and photos at 320 px; other types keep
                        // the original width.
                        switch (mType){
                            case 0:
                                targetW = 120;
                                break;
                            case 1:
                                targetW = 320;
                                break;
                        }


                        // Only shrinks: a bitmap narrower than the target is written unscaled. A
                        // scaled result is square, targetW by targetW, whatever the source aspect
                        // ratio; for example a 640x480 photo becomes 320x320, while a 100 px wide
                        // icon stays as it is.
                        if (originW >= targetW){
                            targetH = targetW;
                            bitmap = Bitmap.createScaledBitmap(b, targetW, targetH, false);
                        }

                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        if (bitmap != null)
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        else
                            b.compress(Bitmap.CompressFormat.PNG, 100, fos);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos == null){
                                Log.e(TAG,"fos is null!!!");
                            }else {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG,"post: " + mType);
                        // Posted from the finally block, so subscribers hear about this image type
                        // even when writing the file failed; the post happens on this background
                        // thread.
                        EventBus.getDefault().post(new ProfileImageUpdatedEvent(mType));
                    }
                }
            });
            thread.start();
        }

        /**
         * A failed download writes nothing and posts no event.
         */
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }
}
