/*
 * Keeps the user's fellow-travel entries in two separate ordered lists, proposals and requests,
 * each with add, indexed get and count methods. editTravelDescriptor and deleteTravelDescriptor
 * choose one list by a boolean flag and find the entry by its id. So it is the id, not object
 * equality, that ties an edited or deleted descriptor to its stored copy. Both lists are final and
 * owned by the instance, and equality, hashing and parceling cover both of them, proposals first.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Список моих предложений и запросов попутчиков, разделённых на предложения
 * и запросы.
 */
public final class MyFellowTravelsList implements Parcelable {

    private final List<FellowTravelDescriptor> mProposals = new ArrayList<FellowTravelDescriptor>();
    private final List<FellowTravelDescriptor> mRequests = new ArrayList<FellowTravelDescriptor>();

    public MyFellowTravelsList() {
        // empty
    }

    public void addTravelProposal(FellowTravelDescriptor fellowTravelDescriptor) {
        this.mProposals.add(fellowTravelDescriptor);
    }

    public void addTravelProposals(List<FellowTravelDescriptor> fellowTravelDescriptors) {
        this.mProposals.addAll(fellowTravelDescriptors);
    }

    public FellowTravelDescriptor getTravelProposalAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getTravelProposalCount()
        // minus one, as the List contract requires.
        return this.mProposals.get(index);
    }

    public int getTravelProposalCount() {
        return this.mProposals.size();
    }

    public void addTravelRequest(FellowTravelDescriptor fellowTravelRequest) {
        this.mRequests.add(fellowTravelRequest);
    }

    public void addTravelRequests(List<FellowTravelDescriptor> fellowTravelRequests) {
        this.mRequests.addAll(fellowTravelRequests);
    }

    public FellowTravelDescriptor getTravelRequestAt(int index) {
        return this.mRequests.get(index);
    }

    public int getTravelRequestCount() {
        return this.mRequests.size();
    }

    /**
     * The flag selects the list: true means proposals and false means requests. Only the first
     * entry whose id equals the edited descriptor's id is replaced, in place, so it keeps its
     * position. With no match, the list is left unchanged.
     */
    public void editTravelDescriptor(boolean proposal, FellowTravelDescriptor editedDescriptor) {
        final List<FellowTravelDescriptor> list;
        if (proposal) {
            list = this.mProposals;
        }
        else {
            list = this.mRequests;
        }

        final int size = list.size();
        for (int i = 0; i < size; i++) {
            final FellowTravelDescriptor descriptor = list.get(i);
            if (descriptor.id.equals(editedDescriptor.id)) {
                list.set(i, editedDescriptor);
                break;
            }
        }
    }

    public void deleteTravelDescriptor(boolean proposal, FellowTravelDescriptor deletedDescriptor) {
        final List<FellowTravelDescriptor> list;
        if (proposal) {
            list = this.mProposals;
        }
        else {
            list = this.mRequests;
        }

        final int size = list.size();
        // size is read once before the loop, so the break after remove is required. Continuing
        // would run the index past the end of the shortened list.
        for (int i = 0; i < size; i++) {
            final FellowTravelDescriptor descriptor = list.get(i);
            if (descriptor.id.equals(deletedDescriptor.id)) {
                // Removes by index, so when several entries share one id, only the first is
                // removed.
                list.remove(i);
                break;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // List hashCode depends on element order, so the same entries in a different order
        // normally hash differently, consistent with List.equals.
        result = prime * result + this.mProposals.hashCode();
        result = prime * result + this.mRequests.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;

        if (this == obj) {
            equals = true;
        }
        else if (obj == null) {
            equals = false;
        }
        else if (!(obj instanceof MyFellowTravelsList)) {
            equals = false;
        }
        else {
            final MyFellowTravelsList other = (MyFellowTravelsList) obj;
            equals = this.mProposals.equals(other.mProposals);
            equals = equals && this.mRequests.equals(other.mRequests);
        }

        return equals;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [mProposals=" + this.mProposals + ", mRequests="
                + this.mRequests + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Proposals are written before requests, and createFromParcel reads them back in that same
        // order.
        dest.writeList(this.mProposals);
        dest.writeList(this.mRequests);
    }

    public static final Parcelable.Creator<MyFellowTravelsList> CREATOR = new MyFellowTravelsListParcelableCreator();

    private static class MyFellowTravelsListParcelableCreator implements
            Parcelable.Creator<MyFellowTravelsList> {

        @Override
        public MyFellowTravelsList createFromParcel(Parcel source) {
            MyFellowTravelsList myFellowTravelsList = new MyFellowTravelsList();

            final ClassLoader classLoader = getClass().getClassLoader();

            // The lists are restored into the final fields with addAll, because those fields
            // cannot be reassigned.
            myFellowTravelsList.mProposals.addAll(source.readArrayList(classLoader));
            myFellowTravelsList.mRequests.addAll(source.readArrayList(classLoader));

            return myFellowTravelsList;
        }

        @Override
        public MyFellowTravelsList[] newArray(int size) {
            return new MyFellowTravelsList[size];
        }

    }
}
