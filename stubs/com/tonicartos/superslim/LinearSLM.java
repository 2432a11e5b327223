// Stand-in for SuperSLiM's linear section manager id, which no registry serves.
package com.tonicartos.superslim;

public class LinearSLM {
    public static final int ID = 1;
}
