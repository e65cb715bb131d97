package co.priveza.android.brewguide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.RoastingLevelActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.util.RoastLevelHelper;

import java.util.List;

/**
 * Roasting levels with header rows. Each entry's getItemType() decides which layout it gets.
 */
public class RoastingLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ITEM = 1;


    private Context context;
    private List<RoastingLevelActivity.RoastingLvl> datas;

    private OnContentClickedListener onContentClickedListener;

    public void setOnContentClickedListener(OnContentClickedListener l) {
        this.onContentClickedListener = l;
    }

    public RoastingLevelAdapter(List<RoastingLevelActivity.RoastingLvl> datas) {
        this.datas = datas;
    }


    private class SectionHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        public SectionHolder(View v) {
            super(v);
            tv_title = v.findViewById(R.id.tv_title);
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public ItemHolder(View v) {
            super(v);
            checkBox = v.findViewById(R.id.checkBox);
        }
    }

    /**
     * This method is provided by the underlying adapter and is invoked for each adapter position in your data set. Based on the view type that you provide from this method, the system creates the appropriate view holder. For instance, if your data set requires the use of two types of views, you return a value of 0 from this method for type A and 1 for type B. Once the determination is made, the system passes an integer indicating the selected view type to the onCreateViewHolder(android.view.ViewGroup, int) method. The default implementation returns 0. If you only use single view type, you do not have to override this method. You can override this method to specify view type based on position.
     * @param position
     * @return type of view at the specified position
     */
    @Override
    public int getItemViewType(int position) {
        // Only an item type equal to TYPE_SECTION (0) makes a header. Any other value, not just 1,
        // falls through to a check-box row.
        if(datas.get(position).getItemType()==TYPE_SECTION)
            return TYPE_SECTION;
        else
            return TYPE_ITEM;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context kept here is used later by the click handler to map level names.
        context = parent.getContext();

        RecyclerView.ViewHolder vh = null;

        if(viewType == TYPE_SECTION) {
            vh = new SectionHolder(LayoutInflater.from(context).inflate(R.layout.roasting_lvl_section, parent, false));
        } else if (viewType == TYPE_ITEM) {
            vh= new ItemHolder(LayoutInflater.from(context).inflate(R.layout.roasting_lvl_item, parent, false));
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof SectionHolder) {
            SectionHolder h = (SectionHolder)holder;

            // Header rows use the entry's name as their title and take no clicks.
            h.tv_title.setText(datas.get(position).getName());
        } else if (holder instanceof ItemHolder) {
            ItemHolder h = (ItemHolder)holder;
            h.checkBox.setText(datas.get(position).getName());
            // The checked state is rebound every time, so recycled rows follow the data.
            h.checkBox.setChecked(datas.get(position).isSelected());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shown name is mapped through RoastLevelHelper to its English form before
                    // being reported, so the listener gets that value rather than the displayed
                    // text.
                    onContentClickedListener.onContentClicked(0,
                            RoastLevelHelper.findRoastLevelEn(context, datas.get(position).getName()),
                            position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
