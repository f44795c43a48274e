/*
 * Callback contract through which the reservation, assigned and available fragments each hand
 * their reservation lists to an implementing class.
 */
package velvilia.com.velvilia.activity;

import velvilia.com.velvilia.model.AcceptedReservationModel;

import java.util.ArrayList;

public interface getDataFromFragment
{
    public void fromReservationFragment(ArrayList<AcceptedReservationModel.AccReservation> tripList);

    public void fromAssignedFragment(ArrayList<AcceptedReservationModel.AccReservation> tripList);

    public void fromAvailableFragment(ArrayList<AcceptedReservationModel.AccReservation> tripList);
}
