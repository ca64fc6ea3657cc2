// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MaxSegment {
    private final int key;
    private final List<Integer> values;

    public MaxSegment(int key, List<Integer> values) {
        this.key = key;
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public int getKey() {
        return key;
    }

    public List<Integer> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return key + "=" + values;
    }
}
