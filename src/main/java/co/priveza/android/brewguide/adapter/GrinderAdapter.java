/*
 * Shows grinder choices as one checkbox row each, taking the label from the grinder's name and the
 * ticked state from its selected flag. A tap on a row passes code 0, that grinder's name and its
 * position to the listener given through setOnContentClickedListener, which must be set before any
 * row is tapped.
 */
package co.priveza.android.brewguide.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.SelectGrinderActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;

import java.util.List;

public class GrinderAdapter extends RecyclerView.Adapter<GrinderAdapter.ItemHolder> {

    private List<SelectGrinderActivity.Grinder> datas;

    private OnContentClickedListener onContentClickedListener;

    public void setOnContentClickedListener (OnContentClickedListener l) {
        this.onContentClickedListener = l;
    }

    public GrinderAdapter (List<SelectGrinderActivity.Grinder> datas) {
        this.datas = datas;
    }

    @Override
    public ItemHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grinder_item, parent, false));
    }

    @Override
    public void onBindViewHolder (ItemHolder holder, final int position) {
        holder.checkBox.setText(datas.get(position).getName());
        // Set on every bind, since a recycled row would otherwise keep the tick of the grinder it
        // showed before.
        holder.checkBox.setChecked(datas.get(position).isSelected());

        // The position is fixed when the row is bound, so the list must be rebound after it
        // changes.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                onContentClickedListener.onContentClicked(0, datas.get(position).getName(), position);
            }
        });
    }


    @Override
    public int getItemCount () {
        return datas == null ? 0 : datas.size();
    }



    class ItemHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public ItemHolder (View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }
}
