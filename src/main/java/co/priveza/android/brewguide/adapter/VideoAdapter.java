package co.priveza.android.brewguide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.TutorialVideoActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.model.Video;
import co.priveza.android.brewguide.object.CircleCornerForm;
import co.priveza.android.brewguide.util.StringUtil;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Tutorial videos with section headers. Each entry's isSection() picks its layout.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ITEM = 1;

    private Context context;
    private List<Video> datas;

    private OnContentClickedListener onContentClickedListener;

    public void setOnContentClickedListener(OnContentClickedListener l) {
        this.onContentClickedListener = l;
    }

    public VideoAdapter(List<Video> datas) {
        this.datas = datas;
    }

    private class SectionHolder extends RecyclerView.ViewHolder {
        TextView tv_title;

        public SectionHolder(View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        ImageView imageView_thumbnail;
        TextView tv_title;
        TextView tv_subtitle;
        TextView tv_duration;


        public ItemHolder(View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            tv_subtitle = itemView.findViewById(R.id.tv_subtitle);
            tv_duration = itemView.findViewById(R.id.tv_duration);
            imageView_thumbnail = itemView.findViewById(R.id.imageView_thumbnail);
        }
    }

    /**
     * This method is provided by the underlying adapter and is invoked for each adapter position in your data set. Based on the view type that you provide from this method, the system creates the appropriate view holder. For instance, if your data set requires the use of two types of views, you return a value of 0 from this method for type A and 1 for type B. Once the determination is made, the system passes an integer indicating the selected view type to the onCreateViewHolder(android.view.ViewGroup, int) method. The default implementation returns 0. If you only use single view type, you do not have to override this method. You can override this method to specify view type based on position.
     * @param position
     * @return type of view at the specified position
     */
    @Override
    public int getItemViewType(int position) {
        // Any non-section entry, whatever its content type, becomes a video row.
        if(datas.get(position).isSection())
            return TYPE_SECTION;
        else
            return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        RecyclerView.ViewHolder vh = null;

        if (viewType == TYPE_SECTION) {
            vh = new VideoAdapter.SectionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_video_section,
                    parent,
                    false));
        } else if (viewType == TYPE_ITEM) {
            vh = new VideoAdapter.ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_video_item,
                    parent,
                    false));
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SectionHolder) {
            SectionHolder h = (SectionHolder)holder;
            h.tv_title.setText(datas.get(position).getTitle());
        } else if (holder instanceof ItemHolder) {

            // Null entries leave the row unbound.
            if (datas.get(position) == null) return;

            ItemHolder h = (ItemHolder)holder;

            // The thumbnail is resized to 640 x 640 before centerCrop, which Picasso requires,
            // then rounded by CircleCornerForm. The app icon covers loading and errors.
            Picasso.get()
                    .load(datas.get(position).getThumbnail())
                    .resize(640, 640)
                    .transform(new CircleCornerForm())
                    .placeholder(R.mipmap.app_icon)
                    .error(R.mipmap.app_icon)
                    .centerCrop()
                    .into(h.imageView_thumbnail);
            h.tv_title.setText(datas.get(position).getTitle());
            if (!StringUtil.isNullOrEmpty(datas.get(position).getSubtitle())) {
                h.tv_subtitle.setText(datas.get(position).getSubtitle());
            } else {
                // Cleared explicitly so a recycled row doesn't keep showing the previous video's
                // subtitle.
                h.tv_subtitle.setText("");
            }

            // Only YouTube content gets a formatted duration, and other types hide the field. The
            // null-or-empty test runs first so equals is never called on null.
            if (!StringUtil.isNullOrEmpty(datas.get(position).getContentType()) &&
                    datas.get(position).getContentType().equals(TutorialVideoActivity.CONTENT_TYPE.video_youtube.name())) {
                h.tv_duration.setText(getYoutubeVideoDuration(datas.get(position)));
                // Shown again on a row that last held another content type.
                h.tv_duration.setVisibility(View.VISIBLE);
            } else {
                h.tv_duration.setVisibility(View.GONE);
            }

            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports event type 0 with the Video as payload.
                    onContentClickedListener.onContentClicked(0, datas.get(position), position);
                }
            });
        }
    }

    @Override
    public int getItemCount() { return datas.size(); }

    /**
     * Turns an ISO 8601 duration into m:ss. For example, "PT4M13S" gives "4:13", "PT45S" gives
     * "0:45", and a missing duration gives "0:00". Minutes are not padded, and hours count as
     * minutes, so "PT1H2M3S" gives "62:03".
     */
    private String getYoutubeVideoDuration(Video video) {
        String min;
        String sec;
        if (!StringUtil.isNullOrEmpty(video.getDuration())) {
            String d = video.getDuration()
                    .replace("PT", "");
            int hours = d.contains("H") ? Integer.parseInt(d.substring(0, d.indexOf("H"))) : 0;
            d = d.substring(d.indexOf("H") + 1);

            if (d.contains("M")) {
                // String.split drops trailing empty strings, so "5M" yields a single part, and
                // parts.length decides whether there is a seconds part, giving "5:00".
                String[] parts = d.split("M");
                min = String.valueOf(hours * 60 + Integer.parseInt(parts[0]));
                // a whole-minute duration such as "5M" has no seconds part
                sec = parts.length > 1 ? parts[1].replace("S", "") : "00";

                // Single-digit seconds are padded, so "PT4M5S" gives "4:05".
                if (sec.length() == 1) {
                    sec = "0" + sec;
                }

            } else {
                // No minute marker means the value is seconds only, so "PT7S" gives "0:07".
                min = String.valueOf(hours * 60);
                sec = d.replace("S", "");

                // A whole-hour duration such as "PT1H" has no seconds part.
                while (sec.length() < 2) {
                    sec = "0" + sec;
                }
            }

        } else {
            min = "0";
            sec = "00";
        }

        return min + ":" + sec;
    }
}
