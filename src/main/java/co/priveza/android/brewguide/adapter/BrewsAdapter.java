package co.priveza.android.brewguide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.object.CircleCornerForm;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists brews as one flat sequence in which section header rows and brew rows share a single list.
 * Each entry's isSection() picks its row layout.
 */
public class BrewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view-type codes are returned by getItemViewType and matched in onCreateViewHolder, so
     * the two values must stay distinct.
     */
    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ITEM = 1;

    private Context context;
    private List<Brew> datas;

    private OnContentClickedListener onContentClickedListener;

    public void setOnContentClickedListener (OnContentClickedListener l) {
        this.onContentClickedListener = l;
    }

    public BrewsAdapter (List<Brew> datas) {
        this.datas = datas;
    }


    /**
     * This method is provided by the underlying adapter and is invoked for each adapter position in your data set. Based on the view type that you provide from this method, the system creates the appropriate view holder. For instance, if your data set requires the use of two types of views, you return a value of 0 from this method for type A and 1 for type B. Once the determination is made, the system passes an integer indicating the selected view type to the onCreateViewHolder(android.view.ViewGroup, int) method. The default implementation returns 0. If you only use single view type, you do not have to override this method. You can override this method to specify view type based on position.
     *
     * @param position
     * @return type of view at the specified position
     */
    @Override
    public int getItemViewType (int position) {
        // A section entry gets the header layout. Every other entry, whatever it holds (a null
        // one too), is drawn as a brew row.
        if (datas.get(position) != null && datas.get(position).isSection()) {
            return TYPE_SECTION;
        }

        return TYPE_ITEM;
    }

    private class SectionHolder extends RecyclerView.ViewHolder {
        TextView tv_title;

        public SectionHolder (View v) {
            super(v);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView tv_roastery;
        TextView tv_coffee_name;
        TextView tv_brewer;

        public ItemHolder (View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            tv_roastery = (TextView) v.findViewById(R.id.tv_roastery);
            tv_coffee_name = (TextView) v.findViewById(R.id.tv_coffee_name);
            tv_brewer = (TextView) v.findViewById(R.id.tv_brewer);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        context = parent.getContext();

        RecyclerView.ViewHolder vh = null;

        if (viewType == TYPE_SECTION) {
            vh = new BrewsAdapter.SectionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.brew_section,
                    parent, false));
        } else if (viewType == TYPE_ITEM) {
            vh = new BrewsAdapter.ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.brew_item,
                    parent, false));
        }

        return vh;
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof BrewsAdapter.SectionHolder) {
            BrewsAdapter.SectionHolder h = (BrewsAdapter.SectionHolder) holder;

            // Section rows show only the title and get no click listener.
            h.tv_title.setText(datas.get(position).getTitle());
        } else if (holder instanceof BrewsAdapter.ItemHolder) {

            // Null entries leave the row's views unbound.
            if (datas.size() > 0 && datas.get(position) != null) {
                BrewsAdapter.ItemHolder h = (BrewsAdapter.ItemHolder) holder;

                // Picasso needs a target size before centerCrop, so the cover is scaled to 1000 x
                // 1000, cropped, then shaped by CircleCornerForm. The app icon shows while loading
                // and when loading fails.
                Picasso.get()
                        .load(datas.get(position).getPhoto1Url())
                        .resize(1000, 1000)
                        .transform(new CircleCornerForm())
                        .placeholder(R.mipmap.app_icon)
                        .error(R.mipmap.app_icon)
                        .centerCrop()
                        .into(h.imageView);
                h.tv_roastery.setText(datas.get(position).getRoastery());
                h.tv_coffee_name.setText(datas.get(position).getCoffeeName());
                h.tv_brewer.setText(datas.get(position).getBrewer());

                // Reports event type 0 with the Brew itself as payload, so the listener has to be
                // set before the first tap.
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        onContentClickedListener.onContentClicked(0, datas.get(position), position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount () {
        return datas.size();
    }
}
