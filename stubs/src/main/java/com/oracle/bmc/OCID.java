// Stand-in for the maker's cloud SDK type com.oracle.bmc.OCID.
package com.oracle.bmc;

import java.util.regex.Pattern;

/** Oracle Cloud identifiers: "ocid1.&lt;type&gt;.&lt;realm&gt;.[region][.future].&lt;unique id&gt;". */
public final class OCID {
    private static final Pattern OCID_PATTERN =
            Pattern.compile("^ocid1\\.[a-z0-9_-]+\\.[a-z0-9_-]+\\.[a-z0-9_-]*(\\.[a-z0-9_-]+)?\\.[a-z0-9_-]+$");

    private OCID() {
    }

    public static boolean isValid(String ocid) {
        return ocid != null && OCID_PATTERN.matcher(ocid.trim()).matches();
    }
}
