package msg.zindagishayari.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import msg.zindagishayari.R;

/**
 * One card_other row of otheradapter: an app's title, description, package name and icon.
 */
public class View_Holder extends RecyclerView.ViewHolder {
    TextView titleText, descriptionText, packageText;
    ImageView imageView;

    View_Holder(View v) {
        super(v);
        titleText = v.findViewById(R.id.txtTitle);
        descriptionText = v.findViewById(R.id.txtdescription);
        packageText = v.findViewById(R.id.txtpackage);
        imageView = v.findViewById(R.id.list_image);
    }

    /**
     * Loads the icon at that URL, showing R.drawable.loading until it arrives.
     */
    void setImv(String icon) {
        Picasso.get().load(icon).placeholder(R.drawable.loading).into(imageView);
    }
}
