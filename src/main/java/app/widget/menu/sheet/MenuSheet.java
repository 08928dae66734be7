package app.widget.menu.sheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.naa.songs.icon.group.R;

import java.util.ArrayList;
import java.util.List;

import app.click.RecyclerItemClickSupport;

/**
 * Lists the visible items of a menu resource as icon and title rows; a picked row goes to the
 * OnMenuItemClickListener.
 */
public class MenuSheet extends RecyclerView {
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}

	public final List<MenuItem> items = new ArrayList<MenuItem>();
	public OnMenuItemClickListener listener;

	public MenuSheet(Context context, int menuResId) {
		super(context);
		Menu menu = new MenuBuilder(context);
		new MenuInflater(context).inflate(menuResId, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				items.add(menu.getItem(i));
			}
		}
		setLayoutManager(new LinearLayoutManager(context));
		setAdapter(new Adapter<ViewHolder>() {
			@Override
			public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_title_item, parent,
						false)) {
				};
			}

			@Override
			public void onBindViewHolder(ViewHolder holder, int position) {
				((ImageView) holder.itemView.findViewById(R.id.icon)).setImageDrawable(items.get(position).getIcon());
				((TextView) holder.itemView.findViewById(R.id.title)).setText(items.get(position).getTitle());
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		});
		RecyclerItemClickSupport.of(this).setItemClickListener(new RecyclerItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView parent, int position, View view) {
				if (listener != null && position != NO_POSITION) {
					listener.onMenuItemClick(items.get(position));
				}
			}
		});
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}
}
