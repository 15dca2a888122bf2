/*
 * Feeds a RecyclerView from five parallel string lists. Each row is inflated from the card_other
 * layout. The title, description and package name at the row's position go to the holder's text
 * views, and the icon string goes to the holder's setImv. The lists are held by reference as
 * given, so they must stay index-aligned and be at least as long as title.
 */
package msg.zindagishayari.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import msg.zindagishayari.R;

public class otheradapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    int pendingCount = 0;
    private List<String> sno = null;
    private List<String> title = null, packagename = null;
    private List<String> icon = null, description = null;
    Context context;

    public otheradapter(Context context,List<String> sno, List<String> title, List<String> packagename, List<String> icon, List<String> description) {
        this.context = context;
        this.sno = sno;
        this.title = title;
        this.packagename = packagename;
        this.icon = icon;
        this.description = description;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_other, parent, false);

        return new View_Holder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        View_Holder vholder = (View_Holder) holder;

        vholder.titleText.setText(title.get(position));
        vholder.descriptionText.setText(description.get(position));
        vholder.packageText.setText(packagename.get(position));
        vholder.setImv(icon.get(position));
    }

    @Override
    public int getItemCount() {
        // Row count follows the title list alone; a null title list gives zero rows.
        return (title == null) ? 0 : title.size();
    }

}
