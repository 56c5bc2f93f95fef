// Plain stand-in for the Branch deep-link SDK, whose sessions need Branch's servers and an
// account key: only the members the CapacitorBranch plugins call.
package io.branch.referral;

/** An error that a session reports to its listener. */
public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
