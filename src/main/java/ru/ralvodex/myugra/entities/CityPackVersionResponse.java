/*
 * Carries a server answer: whether the city pack needs updating and which version applies, with
 * equality based on both fields.
 */
package ru.ralvodex.myugra.entities;

public final class CityPackVersionResponse {
    public boolean needUpdate;
    public String version;
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the flag
        // hashes as a Boolean would. version is hashed and compared without a null check, so it
        // must be set before hashCode or equals is called.
        result = prime * result + (needUpdate ? 1231 : 1237);
        result = prime * result + version.hashCode();
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CityPackVersionResponse))
            return false;
        CityPackVersionResponse other = (CityPackVersionResponse) obj;
        boolean result = true;
        result = result && (this.needUpdate == other.needUpdate);
        result = result && (this.version.equals(other.version));
        
        return result;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [needUpdate=" + needUpdate + ", version="
                + version + "]";
    }

}
