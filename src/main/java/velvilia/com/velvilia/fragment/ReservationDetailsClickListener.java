/*
 * Passes a click on any view to the held fragment's goToReservationDetails, and is set as the
 * positive button handler of that fragment's reservation warning dialog.
 */
package velvilia.com.velvilia.fragment;

import android.view.View;

class ReservationDetailsClickListener implements View.OnClickListener {
    final ReservationFragment reservationFragment;

    ReservationDetailsClickListener(ReservationFragment fragment) {
        reservationFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        reservationFragment.goToReservationDetails();
    }
}
