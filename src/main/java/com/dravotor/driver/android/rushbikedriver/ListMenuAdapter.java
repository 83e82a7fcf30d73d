/*
 * Builds one list row per drop, showing a checkbox with the detail, menu and price text for that
 * position. All tick state lives in static fields of JobDetailActivity rather than in this
 * adapter. Tapping a row flips that position's menuCheck entry between "true" and "false" and
 * moves JobDetailActivity.checkBtn by one. It then redraws the shared JobDetailActivity.adapter
 * and enables leaveBtn only while checkBtn is non-zero.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListMenuAdapter extends BaseAdapter
{
    Context mContext;
    String[] dropDetail,dropMenu,dropPrice;
    /**
     * Sized from JobDetailActivity.checkBtn when the adapter object is created, so every position
     * passed to getView must stay below that size.
     */
    CheckBox[] dropsCheck = new CheckBox[JobDetailActivity.checkBtn];
    TextView dropsDetail,dropsMenu,dropsPrice;
    LinearLayout listdropMenu;
    View view;

    public ListMenuAdapter(Context mContext, String[] dropDetail, String[] dropMenu, String[] dropPrice) {
        this.mContext = mContext;
        this.dropDetail = dropDetail;
        this.dropMenu = dropMenu;
        this.dropPrice = dropPrice;
    }

    @Override
    public int getCount() {
        // The row count comes from dropPrice, but dropDetail and dropMenu are read at the same
        // position, so they must be at least as long.
        return dropPrice.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is never reused, so the null check
        // below only matters if inflate itself returns null.
        view = mInflater.inflate(R.layout.list_job_detail, parent, false);
        if (view == null) {
            view = mInflater.inflate(R.layout.list_job_detail, parent, false);
        }

        listdropMenu = (LinearLayout) view.findViewById(R.id.listdropMenu);
        // Row and checkbox ids are set to the position so the click listener can recover which
        // drop was tapped through v.getId().
        listdropMenu.setId(position);

        dropsCheck[position] = (CheckBox) view.findViewById(R.id.dropCheckBox);
        dropsCheck[position].setId(position);
        view.setId(position);

        // Only the exact string "true" shows as ticked; any other entry, including null, shows
        // unticked.
        if("true".equals(JobDetailActivity.menuCheck[position])){
            dropsCheck[position].setChecked(true);
        }else{
            dropsCheck[position].setChecked(false);
        }
        // The checkbox ignores taps, so the row listener below is what changes the tick state.
        dropsCheck[position].setClickable(false);

        listdropMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: menuCheck[2] is "true" and checkBtn is 0, so a tap sets it to "false"
                // and checkBtn to 1; a second tap restores "true" and 0.
                if("true".equals(JobDetailActivity.menuCheck[v.getId()])){
                    JobDetailActivity.checkBtn = JobDetailActivity.checkBtn + 1;
                    JobDetailActivity.menuCheck[v.getId()] = "false";
                }else{
                    JobDetailActivity.checkBtn = JobDetailActivity.checkBtn - 1;
                    JobDetailActivity.menuCheck[v.getId()] = "true";
                }
                // Redrawing makes getView run again, so each checkbox picks up the new menuCheck
                // value.
                JobDetailActivity.adapter.notifyDataSetChanged();

                // Example: checkBtn starts at 3 with three unticked rows; ticking all three brings
                // it to 0 and disables leaveBtn.
                if(JobDetailActivity.checkBtn == 0){
                    JobDetailActivity.leaveBtn.setEnabled(false);
                }else {
                    JobDetailActivity.leaveBtn.setEnabled(true);
                }
            }
        });

        dropsDetail = (TextView) view.findViewById(R.id.dropDetail);
        dropsMenu = (TextView) view.findViewById(R.id.dropMenu);
        dropsPrice = (TextView) view.findViewById(R.id.dropPrice);

        dropsDetail.setText("รายละเอียด : "+dropDetail[position]);
        dropsMenu.setText("เมนู : " + dropMenu[position]);
        dropsPrice.setText("ราคา "+dropPrice[position] + " บ.");

        return view;
    }
}
