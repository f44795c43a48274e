/*
 * Adapter for a profile list with exactly one row, built from a layout with name, mobile, email,
 * working city and change-password labels. Each time getView runs, it binds a click listener to
 * the change-password label. That listener opens showChangePasswordDialog, a dialog with current,
 * new and repeat password fields and Cancel and Change buttons, both of which dismiss it.
 */
package velvilia.com.velvilia.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.velvilia.driver.R;

public class ProfileAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private Holder holder;
    private String isStoreFavourite;

    private int fragment;

    public ProfileAdapter(Context activity) {
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = activity;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {

        // A fixed count of one means the list always shows a single profile row; getItem has no
        // backing item and returns null.
        return 1;
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        holder = new Holder();

        // Views are looked up only when a row is inflated; a recycled row reuses the Holder stored
        // in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.inflator_profile, parent, false);
            holder.tvMobile = (TextView) view.findViewById(R.id.tvMobileProfile);
            holder.tvName = (TextView) view.findViewById(R.id.tvNameProfile);
            holder.tvEmail = (TextView) view.findViewById(R.id.tvEmailProfile);
            holder.tvWorkingCity = (TextView) view.findViewById(R.id.tvWorkingCityProfile);
            holder.tvChangePasssword = (TextView) view.findViewById(R.id.tvChangePasswordProfile);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // The listener is set on every bind, so a recycled row still opens the dialog.
        holder.tvChangePasssword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        return view;
    }

    class Holder {

        TextView tvName, tvMobile, tvEmail, tvWorkingCity, tvChangePasssword;

    }

    /**
     * Convert degrees to radians and back by multiplying by pi over 180 or by its inverse.
     */
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    private void showChangePasswordDialog() {
        try {

            // The dialog is built on mContext, which must be able to host a window, such as an
            // Activity context; any exception while building or showing the dialog is only
            // printed, and no dialog appears.
            final Dialog changePasswordDialog = new Dialog(mContext);
            changePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            changePasswordDialog.setContentView(R.layout.dialog_change_password);
            // A fully transparent window background lets the layout's own background set the
            // dialog's visible shape.
            changePasswordDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor("#00000000")));

            final EditText currentPassword = (EditText) changePasswordDialog.findViewById(R.id.etCurrentPassword);
            final EditText newPassword = (EditText) changePasswordDialog.findViewById(R.id.etNewPassword);
            final EditText repeatNewPassword = (EditText) changePasswordDialog.findViewById(R.id.etRepeatNewPassword);

            changePasswordDialog.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePasswordDialog.dismiss();
                }
            });

            changePasswordDialog.findViewById(R.id.btChange).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    changePasswordDialog.dismiss();
                }
            });

            changePasswordDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
