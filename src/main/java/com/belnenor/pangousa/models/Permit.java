/*
 * Serializable permit record with public fields and no methods: times are longs, flags are mostly
 * ints, and callers access fields directly.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

public class Permit implements Serializable {
    private static final long serialVersionUID = 1L;

    public long end_time;
    public long start_time;
    public int permit_id;
    public int authRenew;
    public boolean isReadOnly;
    public int isSupportAutoRenew;
    public String permit_name;
    public String content;
    public int permit_type;
}
