/*
 * Gives a RecyclerView item-level click and long-click callbacks without any adapter code. The
 * instance is stored as a tag on the RecyclerView, so of() hands back the same object on later
 * calls. The constructor registers a child-attach listener. As each child view attaches, that
 * listener installs the two shared View listeners, which look up the child's view holder and
 * forward its adapter position to the registered callbacks.
 */
package app.click;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.naa.songs.icon.group.R;

public class RecyclerItemClickSupport {
    public final RecyclerView recyclerView;
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;

    /**
     * The adapter position can be RecyclerView.NO_POSITION (-1) while an item is being removed,
     * and it is passed to the callback as-is.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }

        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Returning false lets the view fall back to its normal long-press handling.
            return false;
        }
    };

    public RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener(){
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Listeners are installed only if a callback is already set when the child attaches. A
            // callback set later reaches only children attached after that.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    public RecyclerItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }


    /**
     * Reusing the instance stored under item_click_support means a second call does not register
     * another attach listener.
     */
    public static RecyclerItemClickSupport of(RecyclerView recyclerView) {
        RecyclerItemClickSupport support = (RecyclerItemClickSupport)recyclerView.getTag(R.id.item_click_support);
        if (support == null) {
            support = new RecyclerItemClickSupport(recyclerView);
        }
        return support;
    }

    public RecyclerItemClickSupport setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    public RecyclerItemClickSupport setItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View view);
    }

}
