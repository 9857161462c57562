package org.jalvirix.updatesys.transport.exchange;

/**
 * Constants go from least to most deduplication. get() relies on this order by taking the lower
 * ordinal.
 */
public enum DeduplicationMode {
    NONE,
    INTRA, //deduplication within one zipfile
    INTER; //deduplication for whole repository

    /**
     * returns the lower of this mode and value, or NONE if value is null.
     * 
     * @param value
     * @return
     */
    public DeduplicationMode get (DeduplicationMode value) {
        if (value == null) {
            return DeduplicationMode.NONE;
        }else{
            return DeduplicationMode.values()[Math.min(ordinal(), value.ordinal())];
        }       
    }
    /**
     * A null max or a null value both give NONE.
     */
    public static DeduplicationMode get(DeduplicationMode max,final DeduplicationMode value) {
        if (max == null) {
            return DeduplicationMode.NONE;
        }else{
            return max.get(value);
        }
        
    }
}
