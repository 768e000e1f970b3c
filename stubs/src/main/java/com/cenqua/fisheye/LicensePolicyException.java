// Stand-in for the code-review host's licence-policy refusal (the stand-in host never raises it).
package com.cenqua.fisheye;

public class LicensePolicyException extends Exception {
    public LicensePolicyException(String message) {
        super(message);
    }
}
