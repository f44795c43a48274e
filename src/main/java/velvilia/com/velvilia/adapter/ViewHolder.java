/*
 * Row holder contract: setUpViewHolder caches views once, and updateViewHolder binds each
 * reservation.
 */
package velvilia.com.velvilia.adapter;

import android.view.View;

import velvilia.com.velvilia.model.AcceptedReservationModel.AccReservation;

public interface ViewHolder {
	
	void setUpViewHolder(View view);
	
	void updateViewHolder(AccReservation tripDetails);
}
