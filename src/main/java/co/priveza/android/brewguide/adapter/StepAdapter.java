package co.priveza.android.brewguide.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.UnitTranslateUtil;

import com.daimajia.swipe.SwipeLayout;

import java.util.List;

/**
 * Brew steps in a single layout. Rows show weight, duration or both depending on step type, and
 * lists built as clickable add a swipe-to-delete action.
 */
public class StepAdapter extends RecyclerView.Adapter<StepAdapter.ViewHolder> {

    /**
     * Event codes passed to the listener: ITEM carries the Step, while DELETE carries null and
     * only the position.
     */
    public static final int ITEM = 0;
    public static final int DELETE = 1;

    private Activity activity;
    private Context context;
    private List<Step> steps;
    private boolean itemClickable;
    private boolean shouldSetBg;
    private OnContentClickedListener onContentClickedListener;


    /**
     * itemClickable is read as each holder is built, so it takes effect only through this
     * constructor. When shouldSetBg is true, every row is tinted light gray.
     */
    public StepAdapter (Activity activity, List<Step> steps, boolean shouldSetBg, boolean itemClickable) {
        this.activity = activity;
        this.steps = steps;
        this.shouldSetBg = shouldSetBg;
        this.itemClickable = itemClickable;
    }


    public void setOnContentClickedListener(OnContentClickedListener l) {
        this.onContentClickedListener = l;
    }

    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(ViewHolder, int, List)}. Since it will be reused to display
     * different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(ViewHolder, int)
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for resource lookups in onBindViewHolder, which runs only after a holder has been
        // created here.
        context = parent.getContext();

        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_step,
                parent,
                false));
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
     * position.
     * <p>
     * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()} which will
     * have the updated adapter position.
     * <p>
     * Override {@link #onBindViewHolder(ViewHolder, int, List)} instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null or empty list has nothing to bind.
        if (steps == null || steps.size() <= 0) return;

        if (steps.get(position) != null) {
            if (shouldSetBg) {
                holder.layout_item.setBackgroundColor(context.getResources()
                        .getColor(R.color.bg_lighter_gray, null));
            }

            holder.tv_title.setText(steps.get(position).getStepTitle());
            holder.tv_description.setText(steps.get(position).getDescription());
            // Amounts are held in grams. Only the exact preference string "Ounce (oz)" switches
            // the display to ounces; any other value shows grams.
            if (SPHelper.getUnitsWeighing(activity).equals("Ounce (oz)")) {
                holder.tv_weight.setText(UnitTranslateUtil
                        .gramToOunce(steps.get(position).getAmount()) + "oz");
            } else {
                holder.tv_weight.setText(steps.get(position).getAmount() + "g");
            }
            holder.tv_duration.setText(steps.get(position).getDuration() + "s");
            // Reset to the water icon on every bind so a row recycled from a coffee step doesn't
            // keep the bean icon. The AMOUNT case may replace it below.
            holder.imageView_weight.setImageDrawable(context.getResources()
                    .getDrawable(R.mipmap.icon_weight, null));

            // Both blocks start hidden on every bind; the step type only decides which are made
            // visible, since the text for both was already filled in above.
            holder.layout_weight.setVisibility(View.GONE);
            holder.layout_duration.setVisibility(View.GONE);
            switch (steps.get(position).getStepType()) {
                case AMOUNT:
                    holder.layout_weight.setVisibility(View.VISIBLE);

                    if (steps.get(position).getStepSubType() == Step.SubType.COFFEE) {
                        holder.imageView_weight.setImageDrawable(context.getResources()
                                .getDrawable(R.mipmap.icon_coffeebean, null));
                    } else if (steps.get(position).getStepSubType() == Step.SubType.WATER) {
                        holder.imageView_weight.setImageDrawable(context.getResources()
                                .getDrawable(R.mipmap.icon_weight, null));
                    }

                    break;
                case DURATION:
                    holder.layout_duration.setVisibility(View.VISIBLE);
                    break;
                case AMOUNT_DURATION:
                    holder.layout_weight.setVisibility(View.VISIBLE);
                    holder.layout_duration.setVisibility(View.VISIBLE);
                    break;
                // Flow-rate steps show the same weight and duration blocks as AMOUNT_DURATION.
                case FLOWRATE_INDICATOR:
                    holder.layout_weight.setVisibility(View.VISIBLE);
                    holder.layout_duration.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return steps.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SwipeLayout swipeLayout;
        TextView tv_title;
        TextView tv_description;
        TextView tv_weight;
        TextView tv_duration;
        LinearLayout layout_delete;
        LinearLayout layout_item;
        LinearLayout layout_duration;
        LinearLayout layout_weight;
        ImageView imageView_weight;

        ViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipeLayout);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_description = itemView.findViewById(R.id.tv_description);
            tv_duration = itemView.findViewById(R.id.tv_duration);
            tv_weight = itemView.findViewById(R.id.tv_weight);
            layout_delete = itemView.findViewById(R.id.layout_delete);
            layout_item = itemView.findViewById(R.id.layout_item);
            layout_duration = itemView.findViewById(R.id.layout_duration);
            layout_weight = itemView.findViewById(R.id.layout_weight);
            imageView_weight = itemView.findViewById(R.id.imageView_weight);

            // the right swipe item and click listener are only set up for clickable items
            if (!itemClickable) {
                swipeLayout.setRightSwipeEnabled(false);
                return;
            }

            layout_delete.setOnClickListener(this);
            // With PullOut, the delete panel slides in beside the surface as the row is dragged
            // from the right edge.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, layout_delete);
            swipeLayout.getSurfaceView().setOnClickListener(this);

            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {}

                @Override
                public void onOpen(SwipeLayout layout) {
                    // when delete button is open, then close the onClick listener for surfaceView to avoid
                    // the problem that when user taps the delete button, but onClick() is triggered at the same
                    // time
                    layout.getSurfaceView().setOnClickListener(null);
                }

                @Override
                public void onStartClose(SwipeLayout layout) {}

                @Override
                public void onClose(SwipeLayout layout) {
                    // when the delete button is closed, set back the onClick listener
                    layout.getSurfaceView().setOnClickListener(ViewHolder.this);
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {}

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}
            });
        }

        @Override
        public void onClick (View v) {
            // The position is read at tap time rather than fixed at bind, so it follows items that
            // moved since binding.
            int pos = getLayoutPosition();
            switch (v.getId()) {
                case R.id.layout_delete:
                    // The delete button only reports the position, and this adapter removes
                    // nothing from the list itself.
                    onContentClickedListener.onContentClicked(DELETE, null, pos);
                    break;
                // A tap is reported as ITEM only when the tapped view has this id. Any other id
                // falls through without an event.
                case R.id.layout_item:
                    onContentClickedListener.onContentClicked(ITEM, steps.get(pos), pos);
                    break;
            }
        }
    }
}
