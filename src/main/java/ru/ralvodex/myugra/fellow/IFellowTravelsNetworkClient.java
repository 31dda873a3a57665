/*
 * Network-level counterpart of the manager's operations. Each call takes a token and returns the
 * server's response as a raw String, and it throws checked exceptions when the network is
 * unavailable or the connection is poor, so every caller must handle both.
 */
package ru.ralvodex.myugra.fellow;

import hirondelle.date4j.DateTime;

import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IFellowTravelsNetworkClient {

    /**
     * The proposal flag selects proposals or requests, as it does in the manager calls.
     */
    public String getFellowTravels(boolean proposal, int skip, String token)
            throws NetworkUnavailableException, LowConnectionException;
    public String getMyFellowTravels(String token)
            throws NetworkUnavailableException, LowConnectionException;
    public String getFilteredFellowTravels(boolean proposal, String startPoint, String destination, DateTime departureDate, String token)
            throws NetworkUnavailableException, LowConnectionException;
    public String addFellowTravel(boolean proposal, FellowTravelDescriptor descriptor, String token)
            throws NetworkUnavailableException, LowConnectionException;
    public String editFellowTravel(boolean proposal, FellowTravelDescriptor descriptor, String token)
            throws NetworkUnavailableException, LowConnectionException;
    public String deleteFellowTravel(boolean proposal, FellowTravelDescriptor descriptor, String token)
            throws NetworkUnavailableException, LowConnectionException;
}
