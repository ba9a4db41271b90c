/*
 * Carries one hash to the reputation lookup and its answer back; fsoResult -1 marks it pending.
 */
package com.telteno.ufo.orsp;

public class OrspResultSet {
    public final String hash;
    public boolean detected;
    public int fsoResult;
    public String infName;
    public String certNotPerm;
    public OrspResultSet(String hash) {
        this.hash = hash;
        fsoResult = -1;
    }
}
