/*
 * Shows gift entries as cards with a title, serial number, table id and an image from the
 * backend's gifts image folder. Tapping a card opens GiftListActivity with that card's title,
 * table id and serial number as extras. GiftsActivity builds this adapter from four parallel lists
 * parsed from its JSON response.
 */
package msg.zindagishayari.Gifts.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import msg.zindagishayari.Gifts.GiftListActivity;
import msg.zindagishayari.R;

public class gifts_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * These are parallel lists indexed by row position. getItemCount uses the size of title, so
     * the rest must be at least as long.
     */
    private List<String> title;
    private List<String> tableid;
    private List<String> img;
    private List<String> sno;
    Context context;
    int count = 0;

    public gifts_adapter(Context context, List<String> sno, List<String> title, List<String> tableids, List<String> images) {
        this.context = context;
        this.sno = sno;
        this.title = title;
        this.tableid = tableids;
        this.img = images;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_gift_cat, parent, false);
            return new View_Holder_Other(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns View_Holder_Other.
        View_Holder_Other viewHolder = (View_Holder_Other) holder;
        viewHolder.titleView.setText(title.get(position));
        viewHolder.snoView.setText(sno.get(position));
        viewHolder.tableIdView.setText(tableid.get(position));
        // The image value is a file name appended to the folder path: b.png gives a URL ending in
        // /img/gifts/b.png.
        String imageUrl = "http://giftsbackend.example/img/gifts/"+img.get(position);
        Picasso.get().load(imageUrl).placeholder(R.drawable.loading).into(viewHolder.imageView);
    }

    @Override
    public int getItemCount() {
        // A null title list shows no cards.
        return (null != title ? title.size() : 0);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null);
    }

    class View_Holder_Other extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView tableIdView;
        TextView snoView;
        ImageView imageView;


        /**
         * The click listener is set once per holder and reads the TextViews at click time, so it
         * follows whichever row is bound after recycling.
         */
        View_Holder_Other(View v) {
            super(v);
            titleView = v.findViewById(R.id.txtTitle);
            tableIdView = v.findViewById(R.id.txttableid);
            snoView = v.findViewById(R.id.txtsno);
            imageView = v.findViewById(R.id.list_image);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, GiftListActivity.class);
                    // GiftsActivity passes its application context here, and starting an activity
                    // from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", titleView.getText().toString());
                    intent.putExtra("table", tableIdView.getText().toString());
                    intent.putExtra("sno", snoView.getText().toString());
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public void onClick(View v) {


        }
    }
}
