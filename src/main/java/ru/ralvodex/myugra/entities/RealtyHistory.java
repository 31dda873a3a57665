/*
 * Collects one batch of realty changes: listings that are active and ids of listings that were
 * deleted, tagged with a revision number and a flag for a full database update. The two lists are
 * private and only grow through the add methods. Readers use the size and index accessors or take
 * copies, so no caller gets a reference to the internal lists. equals and hashCode cover all four
 * parts.
 */
package ru.ralvodex.myugra.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of changes of realty data: active realties and ids of deleted realties.
 */
public final class RealtyHistory {

    private final List<RealEstateInfo> mActiveRealties;
    private final List<String> mDeletedRealtyIds;

    /**
     * The revision number of this update.
     */
    public long revision;

    /**
     * Whether the database must be fully updated.
     */
    public boolean fullUpdateDb;

    public RealtyHistory() {
        mActiveRealties = new ArrayList<RealEstateInfo>();
        mDeletedRealtyIds = new ArrayList<String>();
    }

    public void addActiveRealty(RealEstateInfo info) {
        mActiveRealties.add(info);
    }

    /**
     * addAll copies the elements of infos into the history, so later changes to the passed list do
     * not reach it.
     */
    public void addActiveRealties(List<RealEstateInfo> infos) {
        mActiveRealties.addAll(infos);
    }

    public int getActiveRealtiesSize() {
        return mActiveRealties.size();
    }

    public RealEstateInfo getActiveRealtyAt(int pos) {
        return mActiveRealties.get(pos);
    }

    /**
     * Returns a new ArrayList with the same elements, so the caller may change the list freely;
     * the RealEstateInfo objects themselves are shared.
     */
    public List<RealEstateInfo> copyActiveRealties() {
        return new ArrayList<RealEstateInfo>(mActiveRealties);
    }

    public void addDeletedRealtyId(String id) {
        mDeletedRealtyIds.add(id);
    }

    public void addDeletedRealtyIds(List<String> ids) {
        mDeletedRealtyIds.addAll(ids);
    }

    public int getDeletedRealtyIdsSize() {
        return mDeletedRealtyIds.size();
    }

    public String getDeletedRealtyIdAt(int pos) {
        return mDeletedRealtyIds.get(pos);
    }

    public List<String> copyDeletedRealtyIds() {
        return new ArrayList<String>(mDeletedRealtyIds);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = prime + mActiveRealties.hashCode();
        result = prime * result + mDeletedRealtyIds.hashCode();
        // Folds the long revision into an int the way Long.hashCode does, and uses Boolean's 1231
        // and 1237 for the flag.
        result = prime * result + (int) (revision ^ (revision >>> 32));
        result = prime * result + (fullUpdateDb ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if ((obj == null) || !(obj instanceof RealtyHistory)) {
            result = false;
        } else {
            RealtyHistory other = (RealtyHistory) obj;
            result = mActiveRealties.equals(other.mActiveRealties);
            // Non-short-circuit & evaluates every comparison, but the result is the same as with
            // &&.
            result = result & mDeletedRealtyIds.equals(other.mDeletedRealtyIds);
            result = result & (revision == other.revision);
            result = result & (fullUpdateDb == other.fullUpdateDb);
        }
        return result;
    }

    @Override
    public String toString() {
        // Labels the active list as mUpdatedRealties and the flag as updateDb.
        return this.getClass().getSimpleName() + " [mUpdatedRealties=" + mActiveRealties + ", mDeletedRealtyIds=" + mDeletedRealtyIds + ", revision=" + revision + ", updateDb=" + fullUpdateDb + "]";
    }

}
