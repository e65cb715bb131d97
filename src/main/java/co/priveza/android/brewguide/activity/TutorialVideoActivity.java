/*
 * Shows a list of tutorial videos grouped under category headers and opens the chosen one in
 * PlayVideoActivity. In the CN flavor the list comes from string array resources. Otherwise it
 * comes from Realm, which is filled from a Parse "Tutorial" query when it is empty, or is
 * refreshed through VedioSyncHelper, after which a SyncVideoEvent reloads the list. Each Realm
 * load appends to datas, regroups it in createSections and notifies the adapter, then asks the
 * YouTube Data API for each video's duration and thumbnail, writing them to the list and to Realm.
 * The realm and the request queue live until onDestroy.
 */
package co.priveza.android.brewguide.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.VideoAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.VideoDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.event.SyncVideoEvent;
import co.priveza.android.brewguide.model.Video;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.Util;
import co.priveza.android.brewguide.util.VedioSyncHelper;
import co.priveza.communications.scaleService.gatt.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NewApi", "FieldCanBeLocal"})
public class TutorialVideoActivity extends BasicActivity implements View.OnClickListener, OnContentClickedListener {

    // The one list handed to VideoAdapter; it holds both videos and section header Videos, and
    // changes made after iniView are announced with notify calls.
    private List<Video> datas = new ArrayList<>();
    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;

    private LoadingDialog loadingDialog;
    // Opened in onCreate and closed last in onDestroy; every VideoDao here and every network
    // callback uses it.
    private Realm realm;
    /**
     * One queue for the screen's life. onDestroy cancels the detail requests still under way, so
     * no late answer writes into the closed realm, and stops its threads.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video);
        // Registered before prepareVideos, which may start a sync, so a SyncVideoEvent posted
        // afterwards reaches onSyncVideoEvent.
        EventBus.getDefault().register(this);
        realm = RealmUtil.getRealm();
        iniLodingDialog();
        // prepareVideos runs before iniView, so its synchronous paths (CN resources, or cached
        // data while offline) fill datas before the adapter exists and need no notify.
        prepareVideos();
        setTitle();
        iniView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncVideoEvent(SyncVideoEvent syncVideoEvent) {
        // prepareData appends every stored video to datas, and then the whole range from 0 is
        // reported as inserted.
        prepareData();
        videoAdapter.notifyItemRangeInserted(0, datas.size());
        setYoutubeVideosInfo();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and set to null first, so the Parse callback, which checks for
        // null, no longer touches it.
        releaseDialog();
        EventBus.getDefault().unregister(this);
        if (queue != null) {
            queue.cancelAll(this);
            queue.stop();
        }
        super.onDestroy();
        RealmUtil.closeRealm(realm);
    }

    private void iniLodingDialog() {
        loadingDialog = new LoadingDialog(this);
    }

    private void releaseDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        loadingDialog = null;
    }

    // Offered both when offline with nothing stored and when the Parse query fails; the button
    // simply reruns requestVideos.
    private void tryRequestAgainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.network_state_err));
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestVideos();
            }
        });
        builder.show();
    }

    private void prepareVideos() {
        if(Util.isFlavorCN()){
            getVideos();
        }else{
            requestVideos();
        }

    }

    // Pairs the two resource arrays by index, so the title array must be at least as long as the
    // URL array. createSections is not run on this path, so no headers are added.
    private void getVideos() {
        String[] url_array = getResources().getStringArray(R.array.tutorial_video_urls);
        String[] title_array = getResources().getStringArray(R.array.tutorial_video_titles);

        for (int i = 0; i < url_array.length; i++) {
            Video video = new Video();
            video.setTitle(title_array[i]);
            video.setUrl(url_array[i]);
            datas.add(video);
        }
    }

    private void requestVideos() {

        // The Realm store acts as the cache: Parse is queried only when it holds no videos.
        List<Video> videos = new VideoDao(realm).getAll();

        if (videos.size() <= 0) {
            if (!NetWorkUtil.isNetworkAvailable(this)) {
                tryRequestAgainDialog();
                return;
            }

            if (!isFinishing()) {
                loadingDialog.show();
            }
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Tutorial");
            query.orderByAscending("order");

            // Two done overloads are overridden. The List one only dismisses the dialog, while the
            // Object/Throwable one stores the results and also dismisses it.
            query.findInBackground(new FindCallback() {
                @Override
                public void done(List objects, ParseException e) {
                    if (!isFinishing() && loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void done(Object object, Throwable e) {

                    if (e == null) {

                        // Each result is saved through VideoDao, and the list is then rebuilt from
                        // Realm rather than from these objects.
                        ArrayList<ParseObject> parseObjects = (ArrayList<ParseObject>) object;
                        for (ParseObject parseObject : parseObjects) {
                            Video video = new Video(parseObject);
                            new VideoDao(realm).insert(video);
                        }
                        prepareData();
                        videoAdapter.notifyItemRangeInserted(0, datas.size());
                        setYoutubeVideosInfo();
                    } else if (!isFinishing()) {
                        // The same offer to try again as when offline.
                        tryRequestAgainDialog();
                    }
                    if (!isFinishing() && loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
        } else {
            // With cached videos, an offline device shows the cache at once. Online, datas is left
            // empty here, syncDB is called, and the list is filled when onSyncVideoEvent runs.
            if (!NetWorkUtil.isNetworkAvailable(this)) {
                prepareData();
            } else {
                VedioSyncHelper.syncDB(this);
            }
        }

    }

    private void prepareData() {

        // addAll appends without clearing datas, so items already in it stay.
        datas.addAll(new VideoDao(realm).getAll());

        createSections();
    }

    private void createSections() {

        // One header Video per distinct non-empty category, in order of first appearance; videos
        // without a category get no header and stay at the front.
        List<Video> sections = new ArrayList<>();
        List<String> tags = new ArrayList<>();

        for (Video video : datas) {
            if (!StringUtil.isNullOrEmpty(video.getCategory()) && !tags.contains(video.getCategory())) {
                tags.add(video.getCategory());
                Video section = new Video();
                section.setSection(true);
                section.setTitle(video.getCategory());
                sections.add(section);
            }
        }

        if (sections.size() > 0) {

            List<Integer> positions = new ArrayList<>();

            for (Video section : sections) {
                // The header goes at the end, then each matching original video is appended after
                // it and its old position is recorded for removal.
                datas.add(datas.size(), section);
                // only the original videos before the first section are grouped
                for (int i = 0; i < datas.size(); i++) {
                    Video video = datas.get(i);

                    if (video.isSection()) {
                        break;
                    }

                    if (section.getTitle().equals(video.getCategory())) {
                        positions.add(i);
                        datas.add(datas.size(), video);
                    }
                }
            }

            // Removing from the highest position down keeps the lower recorded positions valid.
            // For example, [A(X), B(Y), C(X)] grows to [A,B,C,hX,A,C,hY,B] with positions 0,2,1;
            // removing 2,1,0 leaves [hX,A,C,hY,B].
            Collections.sort(positions);
            Collections.reverse(positions);


            for (int i = 0; i < positions.size(); i++) {
                // The int cast selects remove(int index) rather than remove(Object).
                datas.remove((int) positions.get(i));
            }

        }

    }

    // Does nothing when the list is empty or the device is offline. The queue is created once and
    // reused by later calls.
    private void setYoutubeVideosInfo() {
        final String apiKey = getString(R.string.youtube_api_key);
        String videoId = "";

        if (datas.size() > 0) {
            if (NetWorkUtil.isNetworkAvailable(this)) {
                if (queue == null) {
                    queue = Volley.newRequestQueue(this);
                }
                for (int i = 0; i < datas.size(); i++) {
                    // index and video are captured for the callback, so the row refreshed and the
                    // object saved are the ones at the time the request was made.
                    final int index = i;
                    final Video video = datas.get(i);
                    if (video.isSection()) {
                        continue;
                    } else {
                        if (video.getContentType().equals(CONTENT_TYPE.video_youtube.name())) {

                            videoId = getYoutubeVideoId(video.getUrl());
                            // Asks the videos endpoint about one id; only items[0]'s
                            // contentDetails.duration and snippet.thumbnails.standard.url are read
                            // below.
                            String uri = getString(R.string.youtube_data_api_url) + "videos?id=" + videoId + "&key=" + apiKey
                                    + "&part=snippet,contentDetails,statistics,status";
                            StringRequest getRequest = new StringRequest(Request.Method.GET, uri
                                    , new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.i("Youtube getVideosInfo()", "response:" + response);
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        JSONArray array = jsonObject.getJSONArray("items");

                                        JSONObject details = (JSONObject) array.get(0);
                                        details = details.getJSONObject("contentDetails");
                                        String duration = details.getString("duration");
                                        // The duration is stored as the raw string from the
                                        // response.
                                        video.setDuration(duration);

                                        JSONObject thumbnail = (JSONObject) array.get(0);
                                        thumbnail = thumbnail.getJSONObject("snippet");
                                        thumbnail = thumbnail.getJSONObject("thumbnails");
                                        thumbnail = thumbnail.getJSONObject("standard");
                                        String thumbnailUrl = thumbnail.getString("url");
                                        video.setThumbnail(thumbnailUrl);
                                        // The row is redrawn before the Realm update, using the
                                        // position captured when the request was built.
                                        videoAdapter.notifyItemChanged(index);

                                        //realm write
                                        VideoDao videoDao = new VideoDao(realm);
                                        videoDao.update(video);

                                    } catch (JSONException e) {
                                        // A missing key, such as no standard thumbnail, is only
                                        // printed. Anything already set stays on the in-memory
                                        // video but is not written to Realm.
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("Youtube getVideosInfo()", "error:" + error.getMessage());
                                }
                            });
                            // Tagged with the activity so that cancelAll(this) in onDestroy drops
                            // it.
                            getRequest.setTag(this);
                            queue.add(getRequest);
                        }
                    }
                }
            }
        }
    }

    // The action bar title is blanked so tv_title shows the label; the back button finishes the
    // screen through onClick.
    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getText(R.string.tutorial));
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {
        recyclerView = findViewById(R.id.recyclerView);
        videoAdapter = new VideoAdapter(datas);
        videoAdapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(videoAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Adds a divider decoration between rows, coloured with bg_section.
        recyclerView.addItemDecoration(new RecyclerViewColorDivider(this, getResources(), R.color.bg_section, 1, 0, 0, 0, 0, 1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    // Takes the text after the last '/', so "a/b/abc" gives "abc". split drops trailing empty
    // parts, so "a/b/" gives "b"; a null or empty url gives "".
    private String getYoutubeVideoId(String url) {
        String id = "";
        if (url != null && !TextUtils.isEmpty(url)) {
            String[] strings = url.split("/");
            if (strings[strings.length - 1] != null && !TextUtils.isEmpty(strings[strings.length - 1])) {
                id = strings[strings.length - 1];
            }
        }
        return id;
    }

    @Override
    public void onContentClicked(int id, Object data, int position) {
        Intent intent = new Intent(this, PlayVideoActivity.class);

        if(Util.isFlavorCN()){
            intent.putExtra("url", ((Video) data).getUrl());
        }else{
            Video video = (Video) data;
            // valueOf accepts only names declared in CONTENT_TYPE, so stored content types must
            // match them exactly.
            CONTENT_TYPE contentType = CONTENT_TYPE.valueOf(video.getContentType());

            switch (contentType) {
                case video_youtube:
                    // PlayVideoActivity receives the type name and the id cut from the URL, not
                    // the URL itself.
                    intent.putExtra("type", PlayVideoActivity.Type.YOUTUBE.name());
                    intent.putExtra("video_id", getYoutubeVideoId(video.getUrl()));
                    break;
                default:
                    break;
            }
        }

        startActivity(intent);
        overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
    }

    // Its constant names are compared with Video.getContentType strings, both in
    // setYoutubeVideosInfo and in onContentClicked.
    public enum CONTENT_TYPE {
        video_youtube
    }

}
